package cl.LMS.server.filedata;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.server.ICurriculumData;
import cl.LMS.server.ILMS_Transaction;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_ReportMarker;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;

import java.util.List;

/**
 * The roster manager's per-curriculum part: a student's state in each curriculum (flags,
 * position, problem data, problem lists, skills) and history, on the files of
 * FileTransactionHandler. FileRosterData extends it with schools, classes, instructors and
 * students.
 */
public abstract class FileStudentData
{
	protected ICurriculumData		curriculum_manager_d;

	protected FileStudentData(ICurriculumData curriculum_manager)
	{
		curriculum_manager_d = curriculum_manager;
	}

	public List getCurriculaForStudent(ILMS_Transaction trans, CL_Student student)
	{
		return null;
	}

	public CL_Student createStudentCurriculum(CL_Student student, CL_Curriculum theCurr, CL_CurriculumFlags currFlags)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public CL_CurriculumFlags loadStudentCurriculumFlags(ILMS_Transaction trans, CL_Student student, CL_Curriculum curr)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public void updateStudentCurriculumFlags(ILMS_Transaction trans, CL_Student student, CL_CurriculumFlags curr_flags)
		throws LMS_DataWriteError, LMS_TransactionFailure
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public void setUnitIntroductionNeeded(ILMS_Transaction trans, CL_Student student, CL_Curriculum curr, boolean bNeeded)
		throws LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Student loadStudentPosition(ILMS_Transaction trans, String studentID, String e_mail, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Student loadStudentPosition(ILMS_Transaction trans, CL_Student defaultStudent, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public boolean saveStudentPosition(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public CL_StudentStatus loadStudentSkills(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public boolean saveStudentSkills(ILMS_Transaction trans, CL_Student skillData, CL_Curriculum curriculum)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean saveSkillsToHistory(ILMS_Transaction trans, CL_Student student, CL_Curriculum currculum, String content)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public void saveStudentNote(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String noteData, CL_Instructor displayInstructor, String category, String high_priority, String pending)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean saveStudentAdvance(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum, String previousSection, String recommendedSection, String advanceType, String comment)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean saveStudentProtocol(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum, String startTime, String endTime, String journal)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean saveStudentReportMarker(ILMS_Transaction trans, CL_Student studentData, String tool, CL_ReportMarker markerData, String platform)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public CL_StudentStatus loadStudentProblemData(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_StudentStatus loadStudentProblemData(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum, boolean includeAdd)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public boolean saveStudentProblemData(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String state)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public CL_StudentStatus loadStudentProblemList(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public boolean saveStudentProblemList(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public List loadStudentHistory(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum)
		throws LMS_DataError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Student repairStudentFiles(ILMS_Transaction trans, String schoolID, String emailID, CL_Curriculum curr)
		throws LMS_DataError, LMS_DataWriteError
	{
		throw new LMS_DataError("not implemented");
	}

	public void deleteStudentFromCurriculum(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataWriteError, LMS_NoDataAvailable
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean saveResearchProtocol(ILMS_Transaction trans, String strProtocolName, String rootDir, String protocolDir, List alFilenames)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public Object computeNextProblemInfo(ILMS_Transaction trans, CL_Student student, CL_Curriculum currculum)
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Student updateProblemList(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, CL_Problem currentProblem, CL_Problem nextProblem)
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError
	{
		throw new LMS_DataError("not implemented");
	}

	public boolean saveStudentNewSection(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String currentSection)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}
}
