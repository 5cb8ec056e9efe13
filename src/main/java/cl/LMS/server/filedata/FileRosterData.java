package cl.LMS.server.filedata;

import cl.LMS.LMS_Constants;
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
import cl.LMS.server.ICurriculumData;
import cl.LMS.server.ILMS_Transaction;
import cl.LMS.server.IRosterData;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_Instructor;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_Problem;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The roster manager on the files of FileTransactionHandler (see there for the storage API).
 * A school is the Properties record schools/&lt;id&gt;.properties (schoolPath) with the keys name,
 * address, city, state, zip, district, status, pref.&lt;preference&gt;, instructor_policy.&lt;attr&gt; and
 * student_policy.&lt;attr&gt; (the 7 XML attribute names of a password policy; no key = no policy),
 * and license.count plus license.&lt;n&gt;.curriculum_id|license_type|seat_count|start_date|end_date
 * (no license.count = unrestricted). Everything else of a school goes under schoolDir(id), with
 * no school id inside, because renaming a school (UpdateSchool: deleteSchool, then
 * initializeNewSchool in the same transaction) moves that directory: ttlog.txt is its TT log.
 * Custom curricula are written to FileTransactionHandler.customCurriculumPath(id).
 */
public class FileRosterData extends FileStudentData implements IRosterData
{
	private static final String[]	POLICY_KEYS = { "require_alpha_numeric", "minimum_length", "password_lifespan",
			"login_failure_threshold", "dictionary_check", "inactivity_limit", "disable_duration" };

	/** The school each transaction deleted, for initializeNewSchool to take its data over. */
	private Map					deleted_schools_d = Collections.synchronizedMap(new WeakHashMap());

	public FileRosterData(ICurriculumData curriculum_manager)
	{
		super(curriculum_manager);
	}

	static String schoolPath(String school_id)
	{
		return "schools/" + FileTransactionHandler.encode(school_id) + ".properties";
	}

	static String schoolDir(String school_id)
	{
		return "schools/" + FileTransactionHandler.encode(school_id);
	}

	public CL_Curriculum createCustomCurriculum(ILMS_Transaction trans, CL_School school, CL_Curriculum.State currState) throws LMS_DataWriteError
	{
		try
		{
			String base = currState.getCurriculumName().toLowerCase().replaceAll("[^a-z0-9]+", "-");
			String id = base;
			for (int n = 2; curriculumExists(trans, id); n++)
				id = base + "-" + n;
			CL_Curriculum curriculum = CL_Curriculum.create(id, currState);
			List units = curriculum.getUnits() == null ? new ArrayList() : curriculum.getUnits();
			Properties record = new Properties();
			record.setProperty("name", curriculum.getCurriculumName());
			record.setProperty("type", curriculum.getCurriculumTypeString());
			record.setProperty("unit.count", String.valueOf(units.size()));
			for (int i = 0; i < units.size(); i++)
				record.setProperty("unit." + i, ((CL_Unit)units.get(i)).getId().toString());
			FileTransactionHandler.write(trans, FileTransactionHandler.customCurriculumPath(id), record);
			return curriculum;
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
	}

	private boolean curriculumExists(ILMS_Transaction trans, String id) throws IOException
	{
		try
		{
			curriculum_manager_d.loadCurriculum(trans, id);
			return true;
		}
		catch (LMS_BadCurriculum e)
		{
			return FileTransactionHandler.read(trans, FileTransactionHandler.customCurriculumPath(id)) != null;
		}
	}

	public List loadAllSchools(ILMS_Transaction trans) throws LMS_Exception
	{
		List schools = new ArrayList();
		for (Iterator i = getAllSchoolIds(trans).iterator(); i.hasNext(); )
			schools.add(loadSchool(trans, (String)i.next()));
		return schools;
	}

	public CL_School loadSchool(ILMS_Transaction trans, String schoolID) throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = readSchool(trans, schoolID);
		CL_School.State state = new CL_School.State();
		state.setSchoolName(record.getProperty("name"));
		state.setSchoolAddress(record.getProperty("address"));
		state.setSchoolCity(record.getProperty("city"));
		state.setSchoolState(record.getProperty("state"));
		state.setSchoolZip(record.getProperty("zip"));
		state.setSchoolDistrict(record.getProperty("district"));
		state.setStatus(record.getProperty("status"));
		for (Iterator i = record.stringPropertyNames().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			if (key.startsWith("pref."))
				state.addSchoolPreference(key.substring(5), record.getProperty(key));
		}
		state.setInstructorPasswordPolicy(getPolicy(record, "instructor_policy."));
		state.setStudentPasswordPolicy(getPolicy(record, "student_policy."));
		if (record.getProperty("license.count") != null)
		{
			List licenses = new ArrayList();
			for (int n = 0; n < Integer.parseInt(record.getProperty("license.count")); n++)
			{
				String key = "license." + n + ".";
				try
				{
					licenses.add(CL_CurriculumLicense.createLicense(
							curriculum_manager_d.loadCurriculum(trans, record.getProperty(key + "curriculum_id")),
							record.getProperty(key + "license_type"), record.getProperty(key + "seat_count"),
							record.getProperty(key + "start_date"), record.getProperty(key + "end_date")));
				}
				catch (LMS_BadCurriculum e)
				{
					Logger.log("FileRosterData: school " + schoolID + " skips the license of unknown curriculum " + record.getProperty(key + "curriculum_id"));
				}
			}
			state.addSchoolCurricula(licenses);
		}
		return CL_School.create(schoolID, state);
	}

	private Properties readSchool(ILMS_Transaction trans, String school_id) throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = null;
		try
		{
			record = FileTransactionHandler.read(trans, schoolPath(school_id));
		}
		catch (IOException e)
		{
			throw new LMS_DataError(e.toString());
		}
		if (record == null)
			throw new LMS_NoDataAvailable("No school " + school_id);
		return record;
	}

	private CL_PasswordPolicy getPolicy(Properties record, String prefix)
	{
		if (record.getProperty(prefix + POLICY_KEYS[0]) == null)
			return null;
		return CL_PasswordPolicy.create(Boolean.valueOf(record.getProperty(prefix + POLICY_KEYS[0])),
				record.getProperty(prefix + POLICY_KEYS[1]), record.getProperty(prefix + POLICY_KEYS[2]),
				record.getProperty(prefix + POLICY_KEYS[3]), Boolean.valueOf(record.getProperty(prefix + POLICY_KEYS[4])),
				record.getProperty(prefix + POLICY_KEYS[5]), record.getProperty(prefix + POLICY_KEYS[6]));
	}

	public Properties loadSchoolPreferences(ILMS_Transaction trans, CL_School school) throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = readSchool(trans, school.getId().toString());
		Properties preferences = new Properties();
		for (Iterator i = record.stringPropertyNames().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			if (key.startsWith("pref."))
				preferences.setProperty(key.substring(5), record.getProperty(key));
		}
		return preferences;
	}

	public CL_School initializeNewSchool(ILMS_Transaction trans, String schoolName, CL_School.State schoolState)
		throws LMS_DataWriteError, LMS_DuplicateSchool
	{
		try
		{
			if (FileTransactionHandler.read(trans, schoolPath(schoolName)) != null)
				throw new LMS_DuplicateSchool();
			String old_id = (String)deleted_schools_d.remove(trans);
			Properties record = old_id == null ? null : FileTransactionHandler.read(null, schoolPath(old_id));
			if (old_id != null)
				FileTransactionHandler.move(trans, schoolDir(old_id), schoolDir(schoolName));
			if (record == null)
				record = new Properties();
			putSchoolState(record, schoolState);
			FileTransactionHandler.write(trans, schoolPath(schoolName), record);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
		return CL_School.create(schoolName, schoolState);
	}

	/** Copies the fields set in state into the record; set preferences and licenses replace the old ones. */
	private void putSchoolState(Properties record, CL_School.State state)
	{
		put(record, "name", state.getSchoolName());
		put(record, "address", state.getSchoolAddress());
		put(record, "city", state.getSchoolCity());
		put(record, "state", state.getSchoolState());
		put(record, "zip", state.getSchoolZip());
		put(record, "district", state.getSchoolDistrict());
		put(record, "status", state.getStatusString());
		if (state.getSchoolPreferences() != null)
		{
			removeKeys(record, "pref.");
			for (Iterator i = state.getSchoolPreferences().stringPropertyNames().iterator(); i.hasNext(); )
			{
				String key = (String)i.next();
				record.setProperty("pref." + key, state.getSchoolPreferences().getProperty(key));
			}
		}
		putPolicy(record, "instructor_policy.", state.getInstructorPasswordPolicy());
		putPolicy(record, "student_policy.", state.getStudentPasswordPolicy());
		List licenses = state.getLicensedCurricula();
		if (licenses != null)
		{
			removeKeys(record, "license.");
			record.setProperty("license.count", String.valueOf(licenses.size()));
			for (int n = 0; n < licenses.size(); n++)
			{
				CL_CurriculumLicense license = (CL_CurriculumLicense)licenses.get(n);
				String key = "license." + n + ".";
				record.setProperty(key + "curriculum_id", license.getCurriculum().getId().toString());
				record.setProperty(key + "license_type", license.getLicenseType().toString());
				record.setProperty(key + "seat_count", String.valueOf(license.getSeatCount()));
				synchronized (LMS_Constants.LIC_DATE_F)
				{
					record.setProperty(key + "start_date", LMS_Constants.LIC_DATE_F.format(license.getStartDate()));
					record.setProperty(key + "end_date", LMS_Constants.LIC_DATE_F.format(license.getEndDate()));
				}
			}
		}
	}

	private void putPolicy(Properties record, String prefix, CL_PasswordPolicy policy)
	{
		if (policy == null)
			return;
		Object[] values = { policy.requireAlphaNumeric(), policy.getMininumLength(), policy.getPasswordLifespan(),
				policy.getFailureThreshold(), policy.dictionaryCheck(), policy.getInactivityLimit(), policy.getDisableDuration() };
		removeKeys(record, prefix);
		for (int i = 0; i < values.length; i++)
			put(record, prefix + POLICY_KEYS[i], values[i] == null ? null : String.valueOf(values[i]));
		record.setProperty(prefix + POLICY_KEYS[0], String.valueOf(values[0]));
	}

	private void put(Properties record, String key, String value)
	{
		if (value != null)
			record.setProperty(key, value);
	}

	private void removeKeys(Properties record, String prefix)
	{
		for (Iterator i = record.stringPropertyNames().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			if (key.startsWith(prefix))
				record.remove(key);
		}
	}

	public CL_School updateSchool(ILMS_Transaction trans, CL_School school, CL_School.State schoolState, boolean touchedByDEditor)
		throws LMS_DataWriteError
	{
		String id = school.getId().toString();
		try
		{
			Properties record = readSchool(trans, id);
			putSchoolState(record, schoolState);
			FileTransactionHandler.write(trans, schoolPath(id), record);
			return loadSchool(trans, id);
		}
		catch (LMS_Exception e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
	}

	public void deleteSchool(ILMS_Transaction trans, String schoolID) throws LMS_DataWriteError
	{
		try
		{
			FileTransactionHandler.delete(trans, schoolPath(schoolID));
			deleted_schools_d.put(trans, schoolID);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
	}

	public List getAllSchoolIds(ILMS_Transaction trans)
	{
		try
		{
			return FileTransactionHandler.list(trans, "schools", ".properties");
		}
		catch (IOException e)
		{
			Logger.log(e);
			return null;
		}
	}

	public List loadAllClasses(ILMS_Transaction trans, CL_School school)
	{
		return null;
	}

	public CL_Class loadClass(ILMS_Transaction trans, String school_id, String class_id)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Class saveNewClass(ILMS_Transaction trans, CL_Class.State classState)
		throws LMS_DataWriteError, LMS_DataError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Class updateClass(ILMS_Transaction trans, CL_Class classState, CL_Class.State classData)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean deleteClass(ILMS_Transaction trans, CL_Class classState)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public List getAllInstructors(ILMS_Transaction trans, String school_id)
	{
		return null;
	}

	public CL_Instructor loadInstructor(ILMS_Transaction trans, String school_id, String login)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Instructor loadInstructor(ILMS_Transaction trans, CL_Instructor defaultInstructor)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Instructor saveNewInstructor(ILMS_Transaction trans, CL_Instructor.State instructorState)
		throws LMS_DataWriteError, LMS_DuplicateInstructor, LMS_DataError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Instructor updateInstructor(ILMS_Transaction trans, CL_Instructor defaultInstructor, CL_Instructor.State state, List classes)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public CL_Instructor validateInstructorLogin(ILMS_Transaction trans, CL_School school, CL_Instructor.State instructorState, String password)
		throws LMS_InvalidLogin, LMS_InvalidPassword, LMS_DataError, LMS_StartupException
	{
		throw new LMS_DataError("not implemented");
	}

	public boolean isExistingInstructor(ILMS_Transaction trans, String schoolID, String email)
	{
		return false;
	}

	public boolean confirmUniqueLogin(ILMS_Transaction trans, String schoolID, String loginID, String separatorID, Integer id)
	{
		return false;
	}

	public boolean deleteInstructor(ILMS_Transaction trans, String schoolID, String instructorID, List classes)
		throws LMS_DataWriteError, LMS_TransactionFailure
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean isExistingStudent(ILMS_Transaction trans, String schoolID, String loginID)
	{
		return false;
	}

	public CL_Student validateStudentLogin(ILMS_Transaction trans, CL_School school, CL_Student.State studentData)
		throws LMS_InvalidLogin, LMS_InvalidPasswordContent, LMS_InvalidPassword, LMS_DataError, LMS_DataWriteError
	{
		throw new LMS_DataError("not implemented");
	}

	public String hasStudentLock(ILMS_Transaction trans, CL_Student student)
	{
		return null;
	}

	public boolean setStudentLock(ILMS_Transaction trans, CL_Student student)
	{
		return false;
	}

	public boolean clearStudentLock(ILMS_Transaction trans, CL_Student student)
	{
		return false;
	}

	public CL_Student loadBasicStudent(ILMS_Transaction trans, String schoolID, String e_mail)
		throws LMS_NoDataAvailable, LMS_DataError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Student loadBasicStudent(ILMS_Transaction trans, CL_Student defaultData)
		throws LMS_NoDataAvailable, LMS_DataError
	{
		throw new LMS_DataError("not implemented");
	}

	public CL_Student saveNewStudent(ILMS_Transaction trans, CL_Student.State studentData, CL_School theSchool)
		throws LMS_DataWriteError
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public CL_Student updateStudent(ILMS_Transaction trans, CL_Student defaultStudent, CL_Student.State studentData, List classes)
		throws LMS_DataWriteError, LMS_TransactionFailure
	{
		throw new LMS_DataWriteError("not implemented");
	}

	public boolean saveTTLog(CL_School school, CL_Instructor instructor, String logData)
		throws LMS_DataWriteError
	{
		String id = school.getId().toString();
		try
		{
			if (FileTransactionHandler.read(null, schoolPath(id)) == null)
				throw new LMS_DataWriteError("No school " + id);
			FileTransactionHandler.append(null, schoolDir(id) + "/ttlog.txt", now() + " " + instructor.getId() + ": " + logData);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
		return true;
	}

	public String getTTLog(CL_School school)
		throws LMS_NoDataAvailable, LMS_DataError
	{
		String log = null;
		try
		{
			log = FileTransactionHandler.readText(null, schoolDir(school.getId().toString()) + "/ttlog.txt");
		}
		catch (IOException e)
		{
			throw new LMS_DataError(e.toString());
		}
		if (log == null)
			throw new LMS_NoDataAvailable("No TT log for school " + school.getId());
		return log;
	}

	public void logError(ILMS_Transaction trans, String studentID, String errorText)
	{
		try
		{
			FileTransactionHandler.append(null, "errors.log", now() + "\t" + studentID + "\t" + errorText);
		}
		catch (Throwable t)
		{
			Logger.log("FileRosterData.logError: " + studentID + ": " + errorText);
			Logger.log(t);
		}
	}

	private static String now()
	{
		return new SimpleDateFormat(LMS_Constants.DATE_PATTERN).format(new Date());
	}
}
