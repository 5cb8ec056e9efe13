package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.common.CL_Executable;
import cl.common.CL_Problem;
import cl.common.CL_ProblemSet;
import cl.common.CL_ProblemSkill;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_SelectionAlgorithm;
import cl.common.CL_Skill;
import cl.common.CL_Subskill;
import cl.common.CL_Tool;
import cl.common.CL_ToolSpec;
import cl.common.CL_Unit;

import java.util.HashMap;
import java.util.List;

/** 
 * ISaveCurriculumData
 *
 */
public interface ISaveCurriculumData
{
	/**
	 * Methods in this interface take no ILMS_Transaction, unlike the roster and curriculum
	 * interfaces.
	 */
	void openConnection() throws LMS_Exception;

	void closeConnection() throws LMS_Exception;

	void saveCurriculum(CL_Curriculum curriculum)
		throws LMS_Exception;

	/**
	 * Must run before saveCurriculumUnit for the same unit.
	 */
	void saveUnit(CL_Unit unit)
		throws LMS_Exception;

	/*
	 * Precondition:  the unit must already be saved in the database via
	 * saveUnit
	 */
	void saveCurriculumUnit(CL_Curriculum curriculum, CL_Unit unit)
		throws LMS_Exception;

	/*
	 * Precondition:  the section must already be saved in the database via
	 * saveSection
	 */
	void saveUnitSection(CL_Unit unit, CL_Section section)
		throws LMS_Exception;

	/**
	 * Must run before saveUnitSection, saveSectionProblemSet, saveSectionSkill and
	 * saveSectionExecutable for the same section.
	 */
	void saveSection(CL_Section section)
		throws LMS_Exception;

	/*
	 * Precondition:  the section must already be saved in the database via
	 * saveSection and the problem set must be added to the database via
	 * saveProblemSet
	 */
	void saveSectionProblemSet(CL_Section section)
		throws LMS_Exception;

	/**
	 * Must run before saveSectionProblemSet, either saveProblemSetMember overload and
	 * saveProblemSetTool for this set.
	 */
	void saveProblemSet(CL_ProblemSet problemSet)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem set must already be saved in the database via
	 * saveProblemSet and the problem must be added to the database via
	 * saveProblem
	 */
	void saveProblemSetMember(
		CL_ProblemSet problemSet,
		CL_Problem problem,
		int ordinality)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem set must already be saved in the database via
	 * saveProblemSet as memberSet
	 */
	void saveProblemSetMember(
		CL_ProblemSet problemSet,
		CL_ProblemSet memberSet,
		int ordinality)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem set must already be saved in the database via
	 * saveProblemSet
	 */
	void saveProblemSetTool(
		CL_ProblemSet problemSet,
		CL_ToolSpec toolSpec)
		throws LMS_Exception;

	/*
	 * Precondition:  the tool must not already be saved in the database
	 */
	void saveTool(CL_Tool tool)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem must not already be saved in the database
	 */
	void saveProblem(CL_Problem problem)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem must already be saved in the database via
	 * saveProblem and the tool must already be saved in the database via
	 * saveTool
	 */
	void saveProblemTool(
		CL_Problem problem,
		CL_Tool tool,
		boolean finalAnswerTool)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem must already be saved in the database via
	 * saveProblem
	 */
	void saveProblemAttribute(
		CL_Problem problem,
		String name,
		String value)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem must already be saved in the database via
	 * saveProblem
	 */
	void saveProblemSolution(String problemID, String solution)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem must already be saved in the database via
	 * saveProblem
	 */
	void saveProblemInitialState(String problemID, String initialState)
		throws LMS_Exception;

	/*
	 * Precondition:  the problem must already be saved in the database via
	 * saveProblem as well as the skill via saveSkill
	 */
	void saveProblemSkill(
		String problemID,
		CL_ProblemSkill skill)
		throws LMS_Exception;

	/**
	 * Keyed by ids only. It is paired with updateEquivalentProblemSet and
	 * deleteEquivalentProblemSet.
	 */
	void saveEquivalentProblemSet(String problemSetID, String equivalentID)
		throws LMS_Exception;

	/*
	 * Precondition:  the skill must already be saved in the database
	 * via saveSkill as well as the section via saveSection
	 */
	void saveSectionSkill(CL_Section section, CL_SectionSkill skill)
		throws LMS_Exception;
	
	/**
	 * Must run before saveProblemSkill and saveSectionSkill that refer to this skill.
	 */
	void saveSkill(CL_Skill skill)
		throws LMS_Exception;
	
	/**
	 * Saves the subskill alone. saveSkillSubskill attaches it to a skill.
	 */
	void saveSubskill(CL_Subskill subskill) throws LMS_Exception;
	
	/**
	 * Add a subskill to a skill.
	 */
	void saveSkillSubskill(CL_Skill skill, CL_Subskill subskill)
	    throws LMS_Exception;

	/*
	 * Precondition:  the executable must not already be saved in the database
	 */
	void saveExecutable(CL_Executable executable)
		throws LMS_Exception;
	
	/*
	 * Precondition:  the executable must already be saved in the database
	 * via saveExecutable as well as the section via saveSection
	 */
	void saveSectionExecutable(CL_Section section, CL_Executable executable)
		throws LMS_Exception;

	/*
	 * Precondition:  the selection algorithm must not already be saved in the database
	 */
	void saveSelectionAlgorithm(CL_SelectionAlgorithm alg)
		throws LMS_Exception;
	
	/*
	 * Used to persist some enumerated collection of objects to the database.
	 */
	void savePlatformTypes(List types)
		throws LMS_Exception;

	/**
	 * Raw List, like savePlatformTypes. Element types are not fixed by the signature.
	 */
	void saveExecutableTypes(List types)
		throws LMS_Exception;

	void saveProblemTypes(List types)
		throws LMS_Exception;

	/**
	 * Raw HashMap: key and value types are not fixed by the signature.
	 */
	void saveTutorDomains(HashMap domains)
		throws LMS_Exception;

	/*
	 * Save an <id,uuid> pair to the database.
	 */
	void saveIdToUUIDMap(String id, String uuid)
		throws LMS_Exception;

	/**
	 * Reads back a pair written by saveIdToUUIDMap.
	 */
	String getUUIDFromID(String id)
		throws LMS_Exception;

	/**
	 * A boolean test for an id, beside getUUIDFromID.
	 */
	boolean checkIDforUUID(String id)
		throws LMS_Exception;

	void saveUniqueAttribute(
		String value,
		String uri)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateProblem(CL_Problem problem)
		throws LMS_Exception;
	
	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateProblemSolution(
		String problemID, String solution)
		throws LMS_Exception;
	
	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateProblemInitialState(
		String problemID, String initialState)
		throws LMS_Exception;
	
	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateSection(CL_Section section)
		throws LMS_Exception;
	
	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 * Does update everything except the subskills, which have to
	 * be handled separately.
	 * Throws an exception if anything goes wrong.
	 */
	void updateSkill(CL_Skill skill)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateSubskill(CL_Subskill subskill)
		throws LMS_Exception;

	/**
	 * Update a section-skill association.
	 */
	void updateSectionSkill( CL_Section section, CL_SectionSkill sectionSkill)
	    throws LMS_Exception;
	
	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateSkillSubskill(CL_Skill skill, CL_Subskill subskill)
	    throws LMS_Exception;

	/**
	 * Removes a section's executable links as a group. No per-executable delete is declared.
	 */
	void deleteSectionExecutables(CL_Section section)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateExecutable(CL_Executable executable)
		throws LMS_Exception;

	void updateEquivalentProblemSet(String problemSetID, String equivalentID)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateSelectionAlgorithm(CL_SelectionAlgorithm alg)
		throws LMS_Exception;
	
	void updateProblemSet(CL_ProblemSet problemSet)
		throws LMS_Exception;

	/**
	 * Removes all members of the set at once. Members are added back one by one with
	 * saveProblemSetMember.
	 */
	void deleteProblemSetMembers(CL_ProblemSet problemSet)
		throws LMS_Exception;

	/**
	 * Removes all tools of the set at once. Tools are added back with saveProblemSetTool.
	 */
	void deleteProblemSetTools(CL_ProblemSet problemSet)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateTool(CL_Tool tool)
		throws LMS_Exception;

	/**
	 * Removes all skills of the problem at once. They are added back with saveProblemSkill.
	 */
	void deleteProblemSkills(CL_Problem problem)
		throws LMS_Exception;

	/**
	 * Removes all sections of the unit at once. They are added back with saveUnitSection.
	 */
	void deleteUnitSections(CL_Unit unit)
		throws LMS_Exception;

	void deleteEquivalentProblemSet(String problemSetID)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateUnit(CL_Unit unit)
		throws LMS_Exception;

	/*
	 * This relies totally on the caller to make sure a record exists
	 * for the given id and db type to be updated.
	 *
	 * Throws an exception if anything goes wrong.
	 */
	void updateCurriculum(CL_Curriculum curriculum)
		throws LMS_Exception;

	/**
	 * Removes all units of the curriculum at once. They are added back with saveCurriculumUnit.
	 */
	void deleteCurriculumUnits(CL_Curriculum curr)
		throws LMS_Exception;

}
