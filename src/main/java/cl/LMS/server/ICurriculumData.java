/*
 * Read-side access to curriculum content: curricula, units, sections, problem sets, problems,
 * skills, tools and executables, plus the system paths and the server version. Almost every method
 * takes an ILMS_Transaction, which callers start before the call and release afterwards, as
 * GetUnitIntroductionSummary does with a read transaction. Content lookups report failure as
 * LMS_BadCurriculum, while the version lookup uses LMS_NoDataAvailable or LMS_DataError.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.common.CL_Curriculum;
import cl.common.CL_Problem;
import cl.common.CL_ProblemSet;
import cl.common.CL_Section;
import cl.common.CL_Skill;
import cl.common.CL_Unit;
import cl.common.PlatformType;

import java.util.List;

/** This interface describes the operations which
 *  We need to retrieve information about the curriculum.
 */
public interface ICurriculumData
{
    CL_Curriculum loadCurriculum(ILMS_Transaction trans, String curriculumID) 
	throws LMS_BadCurriculum;
    /**
     * Takes a transaction like the loaders but declares no checked exception.
     */
    void deleteCustomCurriculum(ILMS_Transaction trans, CL_Curriculum curr);    

    /**
     * Returns nothing, so whatever it loads can only reach the caller through the curriculum
     * passed in.
     */
    void loadAllUnits(ILMS_Transaction trans, CL_Curriculum curriculum)
	throws LMS_BadCurriculum;
    CL_Unit loadUnit(ILMS_Transaction trans, String unitID)
	throws LMS_BadCurriculum;
    /**
     * GetUnitIntroductionSummary calls this, and loadUnitSummary below, only when the
     * curriculum-unit link has no text, and treats a null result as no text.
     */
    String loadUnitIntroduction(ILMS_Transaction trans,
	    CL_Curriculum curriculum, CL_Unit unit) throws LMS_BadCurriculum;
    String loadUnitSummary(ILMS_Transaction trans,
	    CL_Curriculum curriculum, CL_Unit unit) throws LMS_BadCurriculum;

    CL_Section loadSection(ILMS_Transaction trans, String sectionID) 
	throws LMS_BadCurriculum;
    CL_ProblemSet loadSectionProblemSet(ILMS_Transaction trans, CL_Section section)
	throws LMS_BadCurriculum;    
    CL_ProblemSet loadProblemSet(ILMS_Transaction trans, String problemSetID)
	throws LMS_BadCurriculum;

    CL_Problem loadProblem(ILMS_Transaction trans, String problemID)
	throws LMS_BadCurriculum;
    /**
     * Overload that is given a problem object instead of an id.
     */
    CL_Problem loadProblem(ILMS_Transaction trans, 
				CL_Problem problem)
	throws LMS_BadCurriculum;
    String loadProblemSolution(ILMS_Transaction trans, CL_Problem problem) 
			    throws LMS_BadCurriculum;
    /**
     * Returns a raw List, so the element type is fixed by the implementation, not by this
     * interface.
     */
    List loadSectionTools(ILMS_Transaction trans, CL_Section section)
			    throws LMS_BadCurriculum;
    void loadSectionSkills(ILMS_Transaction trans, CL_Section section)
			    throws LMS_BadCurriculum;
    /**
     * Same as loadSectionTools but also takes a platform type.
     */
    List loadSectionExecutables(ILMS_Transaction trans, CL_Section section, PlatformType os)
			    throws LMS_BadCurriculum;

    /** Load the initial state for the feature set of the problem.
     */
    String loadProblemInitialState(ILMS_Transaction trans,
	    CL_Problem problem) throws LMS_BadCurriculum;
    
    /** Load a skill based on id. */
    CL_Skill loadSkill(ILMS_Transaction trans, String skillID) throws LMS_BadCurriculum;
    
    /** Return an unordered list of the valid curricula.
     */
    List getAllCurricula(ILMS_Transaction trans);
    
    /** Return the system file paths.
     */
    public String loadSystemPaths();

    /** Return the server version info. 
     */
    VersionInfo loadServerVersion(ILMS_Transaction trans, 
				String version, PlatformType platform_type)
	throws LMS_NoDataAvailable, LMS_DataError;
}
