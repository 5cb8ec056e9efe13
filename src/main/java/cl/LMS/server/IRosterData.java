package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_DuplicateInstructor;
import cl.LMS.exception.LMS_DuplicateSchool;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidLogin;
import cl.LMS.exception.LMS_InvalidPassword;
import cl.LMS.exception.LMS_InvalidPasswordContent;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_StartupException;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;

import java.util.List;
import java.util.Properties;

/**
 * IRoster
 * 
 * 
 */

public interface IRosterData
{
	/**
	 * Creates a curriculum for the given school from the supplied state. Any failure is declared
	 * only as LMS_DataWriteError.
	 */
	CL_Curriculum createCustomCurriculum(ILMS_Transaction trans, CL_School school, CL_Curriculum.State currState) throws LMS_DataWriteError;
	
	/**
	* Retrieve an unordered list of the current schools.
	* @return list of schools
	*/
	List loadAllSchools(ILMS_Transaction trans) throws LMS_Exception;

	/**
	 * Retrieve a school based on school ID
	 *
	 * @param trans the current transaction
	 * @param schoolID the school ID
	 */
	CL_School loadSchool(ILMS_Transaction trans, String schoolID)
		throws 	LMS_DataError,
			LMS_NoDataAvailable;		

	/**
	 * Retrieve the preferences for a school.
	 *
	 * @param trans the current transaction
	 * @param school the school
	 */
	Properties loadSchoolPreferences(ILMS_Transaction trans, CL_School school)
		throws 	LMS_DataError, LMS_NoDataAvailable;		

	/**
	 * Write the first record for a new school.
	 *
	 * @param trans the current transaction
	 * @param schoolID the new school's id
	 * @param schoolState a representation for the contents of the new school
	 */
	CL_School initializeNewSchool(
		ILMS_Transaction trans,
		String schoolID,
		CL_School.State schoolState) 	
		throws 	LMS_DataWriteError,
				LMS_DuplicateSchool;

	/**
	 * Update a school record.
	 *
	 * @param trans the current transaction
	 * @param school the school to update
	 * @param schoolState a representation for the contents of the new school data
	 */
	CL_School updateSchool(
		ILMS_Transaction trans,
		CL_School school,
		CL_School.State schoolState,
		boolean touchedByDEditor)
		throws LMS_DataWriteError;

	/**
	 * Delete a school record
	 */
	void deleteSchool(ILMS_Transaction trans, String schoolID)
		throws LMS_DataWriteError;

	/**
	* Return the ids of all the schools 
	*/
	List getAllSchoolIds(ILMS_Transaction trans);

	/**
	* Return the classes of a school.
	*/
	List loadAllClasses(ILMS_Transaction trans, CL_School school);
		
	/**
	* Retrieve and return a class.
	*
	* @param trans the current transaction
	* @param school_id the current school id
	* @param class_id the current class id
	* @return the data for the class
	*/
	CL_Class loadClass(ILMS_Transaction trans, String school_id, String class_id) 
		throws LMS_DataError, LMS_NoDataAvailable;

	/**
	 * Write a Class record.
	 *
	 * @param trans the current transaction
	 * @param classState the class state
	 *
	 * @return  The newly created class.
	 */
	CL_Class saveNewClass(
		ILMS_Transaction trans, 
		CL_Class.State classState)
		throws LMS_DataWriteError, LMS_DataError;

	/**
	 * Update a Class record.
	 *
	 * @param trans the current transaction
	 * @param classData a representation for the contents of the new class data
	 */
	CL_Class updateClass(
		ILMS_Transaction trans,
		CL_Class clazz,
		CL_Class.State classData)
		throws LMS_DataWriteError;

	/**
	 * Delete a Class record.
	 *
	 * @param trans the current transaction
	 * @param clazz the class to delete
	 */
	boolean deleteClass(
		ILMS_Transaction trans,
		CL_Class clazz)
		throws LMS_DataWriteError;

	/**
	* Return a list of all the instructors in a school.
	*
	* @param trans the current transaction
	* @param school_id the school ID for the relevant school
	* @return the list of instructors
	*/
	List getAllInstructors(
		ILMS_Transaction trans,
		String school_id);				 

	/**
	 * LMS_NoDataAvailable and LMS_DataError are declared separately, so callers can tell an absent
	 * instructor from a failed read.
	 */
	CL_Instructor loadInstructor(
		ILMS_Transaction trans,
		String school_id,
		String login)
		throws LMS_DataError, LMS_NoDataAvailable;

	/**
	 * Overload keyed by an existing instructor object instead of school id and login.
	 */
	CL_Instructor loadInstructor(
		ILMS_Transaction trans, 
		CL_Instructor defaultInstructor)
		throws LMS_DataError, LMS_NoDataAvailable;

	/**
	 * Write an Instructor record.
	 * 
	 * @param trans the current transaction
	 * @param instructorState overwritable state data for the instructor
	 * 
	 * @return the newly created Instructor CL_Object
	 */
	CL_Instructor saveNewInstructor(
		ILMS_Transaction trans, 
		CL_Instructor.State instructorState)
		throws LMS_DataWriteError, LMS_DuplicateInstructor, LMS_DataError;

	/**
	 * Update an Instructor record.
	 *
	 * @param trans the current transaction
	 * @param defaultInstructor the instructor to update
	 * @param state a representation for the contents of the new Instructor data
	 * @param classes the classes instructor belongs to
	 */
	CL_Instructor updateInstructor(
		ILMS_Transaction trans,
		CL_Instructor defaultInstructor,
		CL_Instructor.State state,
		List classes)
		throws LMS_DataWriteError;

	/**
	 * The declared exceptions separate an unknown login, a wrong password, a data failure and
	 * LMS_StartupException.
	 */
	CL_Instructor validateInstructorLogin(
		ILMS_Transaction trans,
		CL_School school,
		CL_Instructor.State instructorState,
		String appName)
		throws LMS_InvalidLogin, LMS_InvalidPassword, LMS_DataError, LMS_StartupException;


	/**
	 * Determine if an instructor e-mail address is already registered
	 * at the server.
	 *
	 * @param trans the current transaction
	 * @param schoolID the school ID
	 * @param email The e-mail address to check
	 *
	 * @return true if the instructor is found, else false
	 */
	boolean isExistingInstructor(
		ILMS_Transaction trans,
		String schoolID, 
		String email);

	/**
	 * Check whether a given login is unique at a given school.
	 *
	 * @param trans the current transaction
	 * @param schoolID the school ID
	 * @param loginID The login to check for uniqueness
	 * @param recordID The id of the record to ignore in checking for duplication
	 * @param userType LMS_Constants.STUDENT or INSTRUCTOR: which ids to check
	 */
	boolean confirmUniqueLogin(
		ILMS_Transaction trans, 
		String schoolID,
		String loginID,
		String recordID,
		Integer userType);

	/**
	 * Besides the write error, this may throw LMS_TransactionFailure, which callers must also
	 * handle.
	 */
	boolean deleteInstructor(
		ILMS_Transaction trans,
		String schoolID,
		String instructorID,
		List classes)
		throws LMS_DataWriteError, LMS_TransactionFailure;

	/**
	 * Determine if a given student is already registered at a given school.
	 */
	boolean isExistingStudent(
		ILMS_Transaction trans,
		String schoolID,
		String loginID);

	/**
	 * Returns a raw List; callers cast the elements.
	 */
	List getCurriculaForStudent(ILMS_Transaction trans, CL_Student student);

	/**
	 * Unlike the instructor check, this may also write (LMS_DataWriteError), and it separates bad
	 * password content from a wrong password.
	 */
	CL_Student validateStudentLogin(
		ILMS_Transaction trans,
		CL_School school,
		CL_Student.State studentData)
		throws LMS_InvalidLogin, LMS_InvalidPasswordContent, LMS_InvalidPassword, LMS_DataError, LMS_DataWriteError;

	/**
	 * Reports the lock as a String, while setStudentLock and clearStudentLock return a boolean.
	 */
	String hasStudentLock(ILMS_Transaction trans, CL_Student student);

	/**
	 * Set and clear declare no checked exceptions, so the boolean result is the only failure
	 * signal.
	 */
	boolean setStudentLock(ILMS_Transaction trans, CL_Student student);
	
	boolean clearStudentLock(ILMS_Transaction trans, CL_Student student);

	/**
	 * Read basic student data.
	 *
	 * @param trans the current transaction
	 * @param schoolID the school ID associated with the student
	 * @param e_mail the e-mail address of the student
	 *
	 * @return the student information 
	 */
	CL_Student loadBasicStudent(
		ILMS_Transaction trans,
		String schoolID,
		String e_mail)
		throws LMS_NoDataAvailable, LMS_DataError;

	/**
	 * Overload keyed by an existing student object instead of school id and e-mail.
	 */
	CL_Student loadBasicStudent(
		ILMS_Transaction trans,
		CL_Student defaultData)
		throws LMS_NoDataAvailable, LMS_DataError;

	/**
	 * Write a student record.
	 *
	 * @param trans the current transaction
	 * @param studentData a representation for the contents of the new student data
	 * @param theSchool the school of the student
	 *
	 * @return the student information 
	 */
	CL_Student saveNewStudent(
		ILMS_Transaction trans, 
		CL_Student.State studentData,
		CL_School theSchool)
		throws LMS_DataWriteError;

	/**
	 * Takes no ILMS_Transaction, unlike the other student writes in this interface.
	 */
	CL_Student createStudentCurriculum(
			CL_Student student, CL_Curriculum theCurr, CL_CurriculumFlags currFlags)
			throws LMS_DataWriteError;

	/**
	 * Flags are read per student and curriculum. A missing record and a read failure are separate
	 * exceptions.
	 */
	CL_CurriculumFlags loadStudentCurriculumFlags(ILMS_Transaction trans,
			CL_Student student, CL_Curriculum curr)
		throws LMS_DataError, LMS_NoDataAvailable;

	/**
	 * May throw LMS_TransactionFailure as well as a write error.
	 */
	void updateStudentCurriculumFlags(
		ILMS_Transaction trans, 
		CL_Student student,
		CL_CurriculumFlags curr_flags)
			throws LMS_DataWriteError, LMS_TransactionFailure;

	/**
	 * Declares the read exceptions LMS_DataError and LMS_NoDataAvailable alongside
	 * LMS_DataWriteError.
	 */
	void setUnitIntroductionNeeded(ILMS_Transaction trans, 
				CL_Student student, 
				CL_Curriculum curr, 
				boolean bNeeded)
	    throws LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError;

	/**
	 * Update a student record.
	 *
	 * @param trans the current transaction
	 * @param defaultStudent the student to update
	 * @param studentData a representation for the contents of the new student data 
	 * @param classes	the classes the student belongs to
	 * 
	 * @return the student information 
	 */
	CL_Student updateStudent(
		ILMS_Transaction trans,
		CL_Student defaultStudent,
		CL_Student.State studentData,
		List classes)
		throws LMS_DataWriteError, LMS_TransactionFailure;

	/**
	 * Position is loaded per curriculum, keyed by school id and student id. The next overload takes a
	 * student object instead.
	 */
	CL_Student loadStudentPosition(
		ILMS_Transaction trans,
		String schoolID,
		String e_mail,
		CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable;

	CL_Student loadStudentPosition(
		ILMS_Transaction trans, 
		CL_Student defaultStudent,
		CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable;

	boolean saveStudentPosition(
		ILMS_Transaction trans,
		CL_Student studentData,
		CL_Curriculum curriculum)
		 throws LMS_DataWriteError;

	/** Skills are per curriculum. */
	CL_StudentStatus loadStudentSkills(ILMS_Transaction trans, 
				    CL_Student student,
	    			    CL_Curriculum curriculum)
			 throws LMS_DataError, LMS_NoDataAvailable;

	boolean saveStudentSkills(ILMS_Transaction trans,
				    CL_Student student,
				    CL_Curriculum curriculum)
			throws LMS_DataWriteError;

	/** Save the student history. */
	boolean saveSkillsToHistory(ILMS_Transaction trans, 
			CL_Student student,
			CL_Curriculum curriculum,
			String timestamp) throws LMS_DataWriteError;

	/**
	 * Save a student note record.
	 *
	 * @param trans the current transaction
	 * @param student the student data
	 * @param noteData the contents of the note
	 */
	void saveStudentNote(
		ILMS_Transaction trans, 
		CL_Student student,
		CL_Curriculum curriculum,
		String noteData,
		CL_Instructor displayInstructor,
		String category,
		String high_priority,
		String pending)
		throws LMS_DataWriteError;

	boolean saveStudentAdvance(
		ILMS_Transaction trans,
		CL_Student studentData,
		CL_Curriculum curriculum,
		String previousSection, 
		String recommendedSection,
		String advanceType,
		String comment)
		throws LMS_DataWriteError;

	/**
	* save a protocol record for a student
	* @param studentData student data
	*/
	boolean saveStudentProtocol(
		ILMS_Transaction trans, 
		CL_Student studentData,
		CL_Curriculum curriculum,
		String startTime,
		String endTime,
		String journal)
		throws LMS_DataWriteError;

	boolean saveStudentReportMarker(
		ILMS_Transaction trans, 
		CL_Student studentData,
		String tool,
		CL_ReportMarker markerData,
		String platform)
		throws LMS_DataWriteError;

	/**
	 * Overload without includeAdd. The four-argument form below lets the caller choose whether to
	 * read all problem state.
	 */
	CL_StudentStatus loadStudentProblemData(
			ILMS_Transaction trans,
			CL_Student studentData, 
			CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable;

	/**
	 * returns the problem state (if any) of the student in the curriculum
	 * @param trans transactions
	 * @param studentData student information
	 * @param curriculum curriculum information
	 * @param includeAdd yes means read all problem state information
	 * @exception LMS_DataError repository error
	 * @exception LMS_NoDataAvailable no data available
	 */
	CL_StudentStatus loadStudentProblemData(
			ILMS_Transaction trans,
			CL_Student studentData, 
			CL_Curriculum curriculum, 
			boolean includeAdd) throws LMS_DataError, LMS_NoDataAvailable;

	boolean saveStudentProblemData(
			ILMS_Transaction trans,
			CL_Student student, 
			CL_Curriculum curriculum, 
			String state)
			throws LMS_DataWriteError;

	/**
	 * Unlike the other student loads, this may also throw LMS_BadCurriculum.
	 */
	CL_StudentStatus loadStudentProblemList(ILMS_Transaction trans, 
				    CL_Student student,
	    			    CL_Curriculum curriculum) 
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable;

	boolean saveStudentProblemList(ILMS_Transaction trans,
				    CL_Student student,
				    CL_Curriculum curriculum)
		throws LMS_DataWriteError;

	/**
	 * Declares only LMS_DataError, not LMS_NoDataAvailable.
	 */
	List loadStudentHistory(
		ILMS_Transaction trans,
		CL_Student studentData,
		CL_Curriculum curriculum) throws LMS_DataError;

	/** Attempt to determine the student's last correct position.
	 *  @param schoolID the school of the student.
	 *  @param emailID the e-mail id of the student.
	 *  @param curr The current curriculum.
	 *  @throws LMS_DataError if data is corrupted & new position cannot be
	 *          inferred.
	 */
	CL_Student repairStudentFiles(ILMS_Transaction trans,
			String schoolID, String emailID, CL_Curriculum curr)
		throws LMS_DataError, LMS_DataWriteError;  

	/**
	 * Throws LMS_NoDataAvailable as well as a write error, although it only deletes.
	 */
	void deleteStudentFromCurriculum(ILMS_Transaction trans,
			CL_Student student, 
			CL_Curriculum curriculum)
	    throws LMS_DataWriteError, LMS_NoDataAvailable;

	/**
	* save a log to a school
	* @param school school
	* @param logData log data
	*/
	boolean saveTTLog(
		CL_School school, 
		CL_Instructor instructor, 
		String logData)
		throws LMS_DataWriteError;

	/** 
	 * fetch log located at the school
	 * @param school school
	 * @return the log data
	 */
	String getTTLog(CL_School school) throws LMS_NoDataAvailable, LMS_DataError;

	/**
	 * Takes no student or curriculum. The protocol is described by name, two directories and a raw
	 * list of file names.
	 */
	boolean saveResearchProtocol(
		ILMS_Transaction trans,
		String strProtocolName,
		String rootDir,
		String protocolDir,
		List alFilenames)
		throws LMS_DataWriteError;

	/** logError
	* @param schoolID school identification
	* @param errorText error text
	* @param trans lms transaction
	*/
	void logError(
		ILMS_Transaction trans, 
		String schoolID, 
		String errorText);

	/**
	 * Returns a plain Object, so callers must know its concrete type. May raise curriculum, read
	 * and write exceptions.
	 */
	Object computeNextProblemInfo(ILMS_Transaction trans, CL_Student student,
		CL_Curriculum curriculum) throws LMS_BadCurriculum, 
			    LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError;

    /* **Updates problem list for student** */
	CL_Student updateProblemList(ILMS_Transaction trans, 
				    CL_Student student,
	    			    CL_Curriculum curriculum,
				    CL_Problem currentProblem,
				    CL_Problem nextProblem) 
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError;

    /** Save the student's new current section */
	boolean saveStudentNewSection(ILMS_Transaction trans, 
				   CL_Student student,
				   CL_Curriculum curriculum, 
				   String sectionStart) throws LMS_DataWriteError ;

}
