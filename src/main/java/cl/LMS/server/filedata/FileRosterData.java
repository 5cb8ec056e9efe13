/*
 * Stores and loads schools, classes, instructors and students as Properties records through the
 * static read, write, list, move and delete calls of FileTransactionHandler, mostly within the
 * caller's transaction. Each loader reads a record, copies its keys into a CL_* state and merges
 * that into a new or passed-in object; each writer does the reverse, turning IOException into
 * LMS_DataError or LMS_DataWriteError. Links between records are id lists held in single keys,
 * built by join and read back by split, and replaceInClasses keeps class lists in step when an
 * instructor goes or a student's id changes. deleted_schools_d carries a school id from
 * deleteSchool to the initializeNewSchool call of the same transaction.
 */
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
import cl.common.CL_ClassEntity;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_Instructor;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * initializeNewSchool in the same transaction) moves that directory: ttlog.txt is its TT log,
 * counters.properties its class serial, and instructorPath, classPath and studentPath the
 * records of its instructors, classes and students (their keys are described with their
 * methods below). Custom curricula are written to FileTransactionHandler.customCurriculumPath(id).
 */
public class FileRosterData extends FileStudentData implements IRosterData
{
	/**
	 * Order matters: getPolicy and putPolicy pair these keys with the policy's values by position,
	 * and the first key's presence alone marks that a policy is stored.
	 */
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

	/**
	 * The same encoded name as schoolPath without the extension, so a school's record sits next to
	 * its directory.
	 */
	static String schoolDir(String school_id)
	{
		return "schools/" + FileTransactionHandler.encode(school_id);
	}

	public CL_Curriculum createCustomCurriculum(ILMS_Transaction trans, CL_School school, CL_Curriculum.State currState) throws LMS_DataWriteError
	{
		try
		{
			// Example: "Fractions & Decimals" lower-cases to "fractions & decimals", and each run
			// of other characters becomes "-", giving "fractions-decimals".
			String base = currState.getCurriculumName().toLowerCase().replaceAll("[^a-z0-9]+", "-");
			String id = base;
			// On a clash the suffix counts up from 2: "fractions-decimals-2", then "-3", until an
			// unused id is found.
			for (int n = 2; curriculumExists(trans, id); n++)
				id = base + "-" + n;
			CL_Curriculum curriculum = CL_Curriculum.create(id, currState);
			// A curriculum without units is stored with unit.count 0.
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
			// Any id the curriculum manager can load, standard or custom, counts as taken.
			curriculum_manager_d.loadCurriculum(trans, id);
			return true;
		}
		catch (LMS_BadCurriculum e)
		{
			// A custom record that exists but fails to load still counts as taken, so it is never
			// overwritten.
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
		// "pref." is five characters long, so "pref.theme" becomes the preference "theme".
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
			// Licenses of an unknown curriculum are skipped, so the list may hold fewer than
			// license.count entries.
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
		// Without the first policy key the school has no policy of this kind, whatever other keys
		// with the prefix exist.
		if (record.getProperty(prefix + POLICY_KEYS[0]) == null)
			return null;
		// Only the two flags are converted to Boolean; the other five values are passed on as
		// stored strings.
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

	public CL_School initializeNewSchool(ILMS_Transaction trans, String schoolID, CL_School.State schoolState)
		throws LMS_DataWriteError, LMS_DuplicateSchool
	{
		try
		{
			// Creating over an existing school id fails before any pending rename is consumed.
			if (FileTransactionHandler.read(trans, schoolPath(schoolID)) != null)
				throw new LMS_DuplicateSchool();
			// Non-null only when deleteSchool ran earlier in this transaction, which makes this
			// call the second half of a rename; remove ensures the old id is taken over once.
			String old_id = (String)deleted_schools_d.remove(trans);
			// The old record is read with no transaction rather than through trans, in which
			// deleteSchool has already deleted it; its keys become the base of the new record.
			Properties record = old_id == null ? null : FileTransactionHandler.read(null, schoolPath(old_id));
			// The whole directory moves, taking instructors, classes, students, counters and the
			// TT log to the new id.
			if (old_id != null)
				FileTransactionHandler.move(trans, schoolDir(old_id), schoolDir(schoolID));
			if (record == null)
				record = new Properties();
			// Fields set in the new state override the old ones; unset fields keep the old
			// record's values.
			putSchoolState(record, schoolState);
			FileTransactionHandler.write(trans, schoolPath(schoolID), record);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
		return CL_School.create(schoolID, schoolState);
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
		// Example: a state with the preference theme=dark replaces every old pref. key, so a
		// stored pref.color disappears.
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
			// Old license.N keys are removed first, so storing two licenses where there were three
			// leaves no license.2.* keys behind.
			removeKeys(record, "license.");
			record.setProperty("license.count", String.valueOf(licenses.size()));
			for (int n = 0; n < licenses.size(); n++)
			{
				CL_CurriculumLicense license = (CL_CurriculumLicense)licenses.get(n);
				String key = "license." + n + ".";
				record.setProperty(key + "curriculum_id", license.getCurriculum().getId().toString());
				record.setProperty(key + "license_type", license.getLicenseType().toString());
				record.setProperty(key + "seat_count", String.valueOf(license.getSeatCount()));
				// Every use of this shared formatter in this class holds its lock while
				// formatting.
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
		// Same order as POLICY_KEYS.
		Object[] values = { policy.requireAlphaNumeric(), policy.getMininumLength(), policy.getPasswordLifespan(),
				policy.getFailureThreshold(), policy.dictionaryCheck(), policy.getInactivityLimit(), policy.getDisableDuration() };
		// Removing first means a value that is now null leaves no stale key behind.
		removeKeys(record, prefix);
		for (int i = 0; i < values.length; i++)
			put(record, prefix + POLICY_KEYS[i], values[i] == null ? null : String.valueOf(values[i]));
		// The first key is always written, as "null" when its value is null, so getPolicy still
		// finds the policy and reads that flag back as false.
		record.setProperty(prefix + POLICY_KEYS[0], String.valueOf(values[0]));
	}

	private void put(Properties record, String key, String value)
	{
		if (value != null)
			record.setProperty(key, value);
	}

	private void removeKeys(Properties record, String prefix)
	{
		// stringPropertyNames returns a separate set, so removing keys from the record while
		// iterating is allowed.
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
			// A missing school arrives as LMS_NoDataAvailable and is reported as
			// LMS_DataWriteError by the catch below.
			Properties record = readSchool(trans, id);
			putSchoolState(record, schoolState);
			FileTransactionHandler.write(trans, schoolPath(id), record);
			// Reloads so the result matches the stored record, with licenses resolved to curricula
			// again.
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
			// Only the record is deleted; the directory stays for initializeNewSchool to move if
			// this transaction goes on to create the renamed school.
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
			// Filtering on .properties lists each school once, from its record, and not again from
			// its directory.
			return FileTransactionHandler.list(trans, "schools", ".properties");
		}
		catch (IOException e)
		{
			Logger.log(e);
			// A listing failure gives null, not an empty list.
			return null;
		}
	}

	static String instructorPath(String school_id, String instructor_id)
	{
		return schoolDir(school_id) + "/instructors/" + FileTransactionHandler.encode(instructor_id) + ".properties";
	}

	static String classPath(String school_id, String class_id)
	{
		return schoolDir(school_id) + "/classes/" + FileTransactionHandler.encode(class_id) + ".properties";
	}

	static String studentPath(String school_id, String student_id)
	{
		// The record's path is the student's directory plus ".properties", so updateStudent can
		// move the two together.
		return studentDir(school_id, student_id) + ".properties";
	}

	/** The directory of the student's per-curriculum data (FileStudentData's). */
	static String studentDir(String school_id, String student_id)
	{
		return schoolDir(school_id) + "/students/" + FileTransactionHandler.encode(student_id);
	}

	/** The record at path, or null if there is none. */
	private Properties read(ILMS_Transaction trans, String path) throws LMS_DataError
	{
		try
		{
			return FileTransactionHandler.read(trans, path);
		}
		catch (IOException e)
		{
			throw new LMS_DataError(e.toString());
		}
	}

	private Properties readRecord(ILMS_Transaction trans, String path, String what) throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = read(trans, path);
		if (record == null)
			throw new LMS_NoDataAvailable("No " + what);
		return record;
	}

	private void write(ILMS_Transaction trans, String path, Properties record) throws LMS_DataWriteError
	{
		try
		{
			FileTransactionHandler.write(trans, path, record);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
	}

	/** The ids of the records (files ending in .properties) directly in dir. */
	private List listIds(ILMS_Transaction trans, String dir) throws LMS_DataError
	{
		try
		{
			return FileTransactionHandler.list(trans, dir, ".properties");
		}
		catch (IOException e)
		{
			throw new LMS_DataError(e.toString());
		}
	}

	/** Dates are stored as milliseconds; null removes the key. */
	private static void putDate(Properties record, String key, Date date)
	{
		if (date == null)
			record.remove(key);
		else
			record.setProperty(key, String.valueOf(date.getTime()));
	}

	private static Date getDate(Properties record, String key)
	{
		String millis = record.getProperty(key);
		return millis == null ? null : new Date(Long.parseLong(millis));
	}

	/** A list stored under one key: the encoded strings separated by spaces. */
	private static String join(List strings)
	{
		StringBuffer buf = new StringBuffer();
		// Items are encoded and separated by single spaces; split reverses this with decode.
		for (Iterator i = strings.iterator(); i.hasNext(); )
			buf.append(buf.length() == 0 ? "" : " ").append(FileTransactionHandler.encode(i.next().toString()));
		return buf.toString();
	}

	private static List split(String joined)
	{
		List strings = new ArrayList();
		// Null or blank text gives an empty list, and the empty parts left by repeated spaces are
		// ignored.
		String[] parts = joined == null ? new String[0] : joined.trim().split(" ");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].length() > 0)
				strings.add(FileTransactionHandler.decode(parts[i]));
		return strings;
	}

	private static List ids(List entities)
	{
		List ids = new ArrayList();
		// Ids are kept as the entities return them; join turns them into strings.
		for (Iterator i = entities.iterator(); i.hasNext(); )
			ids.add(((CL_ClassEntity)i.next()).getId());
		return ids;
	}

	/**
	 * In each class record of the school, replaces the id old_id in the list under key by new_id,
	 * or drops it if new_id is null.
	 */
	private void replaceInClasses(ILMS_Transaction trans, String school_id, String key, String old_id, String new_id)
		throws LMS_DataError, LMS_DataWriteError
	{
		for (Iterator i = listIds(trans, schoolDir(school_id) + "/classes").iterator(); i.hasNext(); )
		{
			String path = classPath(school_id, (String)i.next());
			Properties record = read(trans, path);
			List members = split(record.getProperty(key));
			// Only the first occurrence of old_id in each list is changed.
			int index = members.indexOf(old_id);
			// Records that do not list old_id are not rewritten.
			if (index < 0)
				continue;
			if (new_id == null)
				members.remove(index);
			else
				members.set(index, new_id);
			record.setProperty(key, join(members));
			write(trans, path, record);
		}
	}

	/*
	 * Classes: schoolDir/classes/<id>.properties with period, description, instructors,
	 * students, markers (report marker labels) and curricula (lists as join gives them), and per
	 * curriculum activation.<curriculum id> and disable_progress.<curriculum id>.
	 */

	public List loadAllClasses(ILMS_Transaction trans, CL_School school)
	{
		String school_id = school.getId().toString();
		List classes = new ArrayList();
		try
		{
			// One class that cannot be loaded makes the whole result null, after logging, rather
			// than a partial list.
			for (Iterator i = listIds(trans, schoolDir(school_id) + "/classes").iterator(); i.hasNext(); )
				classes.add(loadClass(trans, school_id, (String)i.next()));
		}
		catch (LMS_Exception e)
		{
			Logger.log(e);
			return null;
		}
		return classes;
	}

	/**
	 * Students and instructors of the class are stubs carrying their id and the school; its
	 * curricula have their units and sections (loadAllUnits), which the school summary report reads.
	 */
	public CL_Class loadClass(ILMS_Transaction trans, String school_id, String class_id)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = readRecord(trans, classPath(school_id, class_id), "class " + class_id);
		CL_School school = CL_School.create(school_id);
		CL_Class.State state = new CL_Class.State();
		state.setSchool(school);
		state.setClassPeriod(record.getProperty("period"));
		state.setCourseDescription(record.getProperty("description"));
		CL_Instructor.State instructor = new CL_Instructor.State();
		instructor.setSchool(school);
		// One state object is passed to every instructor stub, and another to every student stub,
		// so each stub carries only its id and the school.
		for (Iterator i = split(record.getProperty("instructors")).iterator(); i.hasNext(); )
			state.addInstructor(CL_Instructor.create((String)i.next(), instructor));
		CL_Student.State student = new CL_Student.State();
		student.setSchool(school);
		for (Iterator i = split(record.getProperty("students")).iterator(); i.hasNext(); )
			state.addStudent(CL_Student.create((String)i.next(), student));
		for (Iterator i = split(record.getProperty("markers")).iterator(); i.hasNext(); )
			state.addReportMarker(new CL_ReportMarker((String)i.next()));
		for (Iterator i = split(record.getProperty("curricula")).iterator(); i.hasNext(); )
		{
			String id = (String)i.next();
			// A curriculum the manager no longer knows is logged and left out of the class, not
			// treated as an error.
			try
			{
				CL_Curriculum curriculum = curriculum_manager_d.loadCurriculum(trans, id);
				curriculum_manager_d.loadAllUnits(trans, curriculum);
				CL_CurriculumFlags flags = new CL_CurriculumFlags(curriculum);
				flags.activationStatus = record.getProperty("activation." + id);
				// A missing disable_progress key reads as false.
				flags.disableProgressBar = Boolean.valueOf(record.getProperty("disable_progress." + id));
				state.addCurriculumFlags(flags);
			}
			catch (LMS_BadCurriculum e)
			{
				Logger.log("FileRosterData: class " + class_id + " skips unknown curriculum " + id);
			}
		}
		return CL_Class.create(class_id, state);
	}

	/** The id is the first instructor's id and the period, lower-cased, then the school's next class serial. */
	public CL_Class saveNewClass(ILMS_Transaction trans, CL_Class.State classState)
		throws LMS_DataWriteError, LMS_DataError
	{
		String school_id = classState.getSchool().getId().toString();
		String counters_path = schoolDir(school_id) + "/counters.properties";
		Properties counters = read(trans, counters_path);
		if (counters == null)
			counters = new Properties();
		// The counter starts at 10000000000, so a school's first class gets serial 10000000001;
		// the counter is written back before the class, in the same transaction.
		long serial = Long.parseLong(counters.getProperty("class", "10000000000")) + 1;
		counters.setProperty("class", String.valueOf(serial));
		write(trans, counters_path, counters);
		// classState must list at least one instructor; get(0) throws otherwise.
		CL_Instructor first = (CL_Instructor)classState.getInstructorList().get(0);
		// Example: first instructor "JSmith", period "3A" and serial 10000000001 give
		// "jsmith-3a-10000000001".
		CL_Class clazz = CL_Class.create((first.getId() + "-" + classState.getClassPeriod()).toLowerCase() + "-" + serial, classState);
		writeClass(trans, clazz);
		return clazz;
	}

	private void writeClass(ILMS_Transaction trans, CL_Class clazz) throws LMS_DataWriteError
	{
		// A fresh record replaces the stored one, so any key not written here is dropped.
		Properties record = new Properties();
		put(record, "period", clazz.getClassPeriod());
		put(record, "description", clazz.getCourseDescription());
		record.setProperty("instructors", join(ids(clazz.getInstructorList())));
		record.setProperty("students", join(ids(clazz.getStudentList())));
		List labels = new ArrayList();
		for (Iterator i = clazz.getReportMarkers().iterator(); i.hasNext(); )
			labels.add(((CL_ReportMarker)i.next()).getLabel());
		record.setProperty("markers", join(labels));
		List curricula = new ArrayList();
		for (Iterator i = clazz.getCurriculumList().iterator(); i.hasNext(); )
		{
			CL_CurriculumFlags flags = (CL_CurriculumFlags)i.next();
			String id = flags.getCurriculum().getId().toString();
			curricula.add(id);
			// The activation key is left out when null, while disable_progress is always written.
			put(record, "activation." + id, flags.activationStatus);
			record.setProperty("disable_progress." + id, String.valueOf(flags.disableProgressBar));
		}
		record.setProperty("curricula", join(curricula));
		write(trans, classPath(clazz.getSchool().getId().toString(), clazz.getId().toString()), record);
	}

	/** Applies the changes to the class passed (loaded by loadClass) and stores it. */
	public CL_Class updateClass(ILMS_Transaction trans, CL_Class clazz, CL_Class.State classData)
		throws LMS_DataWriteError
	{
		// The caller's class is changed in place and then written whole.
		clazz.mergeUpdates(classData);
		writeClass(trans, clazz);
		return clazz;
	}

	public boolean deleteClass(ILMS_Transaction trans, CL_Class clazz)
		throws LMS_DataWriteError
	{
		try
		{
			FileTransactionHandler.delete(trans, classPath(clazz.getSchool().getId().toString(), clazz.getId().toString()));
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
		return true;
	}

	/*
	 * Instructors: schoolDir/instructors/<id>.properties with login, password (encrypted),
	 * first_name, last_name, privilege, last_login, login_disabled, password_changed (dates as
	 * milliseconds) and classes (class ids). The id is the login the instructor was created
	 * with; the login may change later, the id does not.
	 */

	public List getAllInstructors(ILMS_Transaction trans, String school_id)
	{
		List instructors = new ArrayList();
		try
		{
			// One unreadable instructor makes the whole result null, after logging.
			for (Iterator i = listIds(trans, schoolDir(school_id) + "/instructors").iterator(); i.hasNext(); )
				instructors.add(loadInstructor(trans, school_id, (String)i.next()));
		}
		catch (LMS_Exception e)
		{
			Logger.log(e);
			return null;
		}
		return instructors;
	}

	/** Callers pass the instructor id as login. */
	public CL_Instructor loadInstructor(ILMS_Transaction trans, String school_id, String login)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		return fillInstructor(CL_Instructor.create(login), CL_School.create(school_id),
				readRecord(trans, instructorPath(school_id, login), "instructor " + login));
	}

	/** Fills the instructor passed, which carries its id and school; null is left alone. */
	public CL_Instructor loadInstructor(ILMS_Transaction trans, CL_Instructor defaultInstructor)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		if (defaultInstructor == null)
			return null;
		String school_id = defaultInstructor.getSchool().getId().toString();
		String id = defaultInstructor.getId().toString();
		return fillInstructor(defaultInstructor, null, readRecord(trans, instructorPath(school_id, id), "instructor " + id));
	}

	/** Merges the record into the instructor; a null school leaves the instructor's. */
	private CL_Instructor fillInstructor(CL_Instructor instructor, CL_School school, Properties record)
	{
		CL_Instructor.State state = new CL_Instructor.State();
		state.setSchool(school);
		state.setLogin(record.getProperty("login"));
		state.setPassword(record.getProperty("password"));
		state.setFirstName(record.getProperty("first_name"));
		state.setLastName(record.getProperty("last_name"));
		state.setPrivilege(record.getProperty("privilege"));
		// Only last_login is guarded; login_disabled and password_changed are passed on as null
		// when absent.
		if (record.getProperty("last_login") != null)
			state.setLastLogin(getDate(record, "last_login"));
		state.setLoginDisabledTimestamp(getDate(record, "login_disabled"));
		state.setDatePasswordChanged(getDate(record, "password_changed"));
		List classes = new ArrayList();
		CL_Class.State in_school = new CL_Class.State();
		// Class stubs carry the school given, or the instructor's own when none is given.
		in_school.setSchool(school == null ? instructor.getSchool() : school);
		for (Iterator i = split(record.getProperty("classes")).iterator(); i.hasNext(); )
			classes.add(CL_Class.create((String)i.next(), in_school));
		state.setClassList(classes);
		instructor.mergeUpdates(state);
		return instructor;
	}

	private void writeInstructor(ILMS_Transaction trans, CL_Instructor instructor) throws LMS_DataWriteError
	{
		Properties record = new Properties();
		put(record, "login", instructor.getLogin());
		put(record, "password", instructor.getPassword());
		put(record, "first_name", instructor.getFirstName());
		put(record, "last_name", instructor.getLastName());
		put(record, "privilege", instructor.getPrivilege());
		putDate(record, "last_login", instructor.getLastLogin());
		putDate(record, "login_disabled", instructor.getLoginDisabledTimestamp());
		putDate(record, "password_changed", instructor.getDatePasswordChanged());
		// A null class list is stored as an empty one.
		record.setProperty("classes", join(instructor.getClassList() == null ? new ArrayList() : ids(instructor.getClassList())));
		write(trans, instructorPath(instructor.getSchool().getId().toString(), instructor.getId().toString()), record);
	}

	/** The id of the school's instructor with that login, or null. */
	private String findInstructor(ILMS_Transaction trans, String school_id, String login) throws LMS_DataError
	{
		// Scans every instructor record of the school, since a login can change and need not match
		// the record's id.
		for (Iterator i = listIds(trans, schoolDir(school_id) + "/instructors").iterator(); i.hasNext(); )
		{
			String id = (String)i.next();
			if (login.equals(read(trans, instructorPath(school_id, id)).getProperty("login")))
				return id;
		}
		return null;
	}

	public CL_Instructor saveNewInstructor(ILMS_Transaction trans, CL_Instructor.State instructorState)
		throws LMS_DataWriteError, LMS_DuplicateInstructor, LMS_DataError
	{
		String school_id = instructorState.getSchool().getId().toString();
		String id = instructorState.getLogin();
		// A login clashes both with an existing id and with the current login of any instructor.
		if (read(trans, instructorPath(school_id, id)) != null || findInstructor(trans, school_id, id) != null)
			throw new LMS_DuplicateInstructor();
		CL_Instructor instructor = CL_Instructor.create(id, instructorState);
		CL_Instructor.State stamp = new CL_Instructor.State();
		// The password-changed date starts at creation time.
		stamp.setDatePasswordChanged(new Date());
		instructor.mergeUpdates(stamp);
		writeInstructor(trans, instructor);
		return instructor;
	}

	/**
	 * Updates the instructor passed in place and stores it; a new password stamps
	 * datePasswordChanged. classes holds class ids; null or empty (UpdateInstructor passes an
	 * empty list when the request names no class) keeps the stored ones.
	 */
	public CL_Instructor updateInstructor(ILMS_Transaction trans, CL_Instructor defaultInstructor, CL_Instructor.State state, List classes)
		throws LMS_DataWriteError
	{
		try
		{
			// Refills the object from storage first, so the password comparison and the written
			// record start from the stored values.
			loadInstructor(trans, defaultInstructor);
		}
		catch (LMS_Exception e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		String password = defaultInstructor.getPassword();
		defaultInstructor.mergeUpdates(state);
		CL_Instructor.State stamps = new CL_Instructor.State();
		// Objects.equals also copes with a null password on either side.
		if (!Objects.equals(defaultInstructor.getPassword(), password))
			stamps.setDatePasswordChanged(new Date());
		// The class list is replaced only when classes is non-empty.
		if (classes != null && !classes.isEmpty())
		{
			List stubs = new ArrayList();
			// Stubs with a null state carry only their id, which is all writeInstructor stores of
			// them.
			for (Iterator i = classes.iterator(); i.hasNext(); )
				stubs.add(CL_Class.create((String)i.next(), null));
			stamps.setClassList(stubs);
		}
		defaultInstructor.mergeUpdates(stamps);
		writeInstructor(trans, defaultInstructor);
		return defaultInstructor;
	}

	/** The state holds the login and the encrypted password; the application name is unused. */
	public CL_Instructor validateInstructorLogin(ILMS_Transaction trans, CL_School school, CL_Instructor.State instructorState, String appName)
		throws LMS_InvalidLogin, LMS_InvalidPassword, LMS_DataError, LMS_StartupException
	{
		String school_id = school.getId().toString();
		String id = findInstructor(trans, school_id, instructorState.getLogin());
		if (id == null)
			throw new LMS_InvalidLogin();
		CL_Instructor instructor = fillInstructor(CL_Instructor.create(id), school, read(trans, instructorPath(school_id, id)));
		// The given password is compared as it arrives with the stored one; neither is decrypted
		// here.
		if (!instructorState.getPassword().equals(instructor.getPassword()))
			throw new LMS_InvalidPassword();
		return instructor;
	}

	/** Callers pass the instructor id as email. */
	public boolean isExistingInstructor(ILMS_Transaction trans, String schoolID, String email)
	{
		try
		{
			return read(trans, instructorPath(schoolID, email)) != null;
		}
		catch (LMS_DataError e)
		{
			Logger.log(e);
			return false;
		}
	}

	/**
	 * Callers pass (new login, id of the record being edited, LMS_Constants.STUDENT or
	 * INSTRUCTOR): true if no other student, or instructor, has that login.
	 */
	public boolean confirmUniqueLogin(ILMS_Transaction trans, String schoolID, String loginID, String recordID, Integer userType)
	{
		try
		{
			// A student's id is its login, so the new login is free when it is unchanged or no
			// record has it as its id.
			if (LMS_Constants.STUDENT.equals(userType))
				return loginID.equals(recordID) || read(trans, studentPath(schoolID, loginID)) == null;
			String owner = findInstructor(trans, schoolID, loginID);
			// For instructors the login is free when no one has it or its owner is the instructor
			// being edited.
			return owner == null || owner.equals(recordID);
		}
		catch (LMS_DataError e)
		{
			Logger.log(e);
			// A read error counts as not unique.
			return false;
		}
	}

	/** Deletes the record and takes the instructor off every class of the school. */
	public boolean deleteInstructor(ILMS_Transaction trans, String schoolID, String instructorID, List classes)
		throws LMS_DataWriteError, LMS_TransactionFailure
	{
		try
		{
			FileTransactionHandler.delete(trans, instructorPath(schoolID, instructorID));
			// The record is deleted first, then the id is dropped from the instructors list of
			// every class of the school.
			replaceInClasses(trans, schoolID, "instructors", instructorID, null);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
		catch (LMS_DataError e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		return true;
	}

	/*
	 * Students: schoolDir/students/<id>.properties with login, password (encrypted, "" = none),
	 * first_name, last_name, alternative_id, last_login, login_disabled, password_changed (dates
	 * as milliseconds), read_only, classes (class ids) and lock (the time it was set). The id is
	 * the login: a new login moves the record and studentDir.
	 */

	public boolean isExistingStudent(ILMS_Transaction trans, String schoolID, String loginID)
	{
		try
		{
			return read(trans, studentPath(schoolID, loginID)) != null;
		}
		catch (LMS_DataError e)
		{
			Logger.log(e);
			return false;
		}
	}

	/**
	 * Unknown login: LMS_InvalidLogin. A stored password and another one given (null included):
	 * LMS_InvalidPassword. No stored password and one given: it is stored. The student comes
	 * with a status per curriculum.
	 */
	public CL_Student validateStudentLogin(ILMS_Transaction trans, CL_School school, CL_Student.State studentData)
		throws LMS_InvalidLogin, LMS_InvalidPasswordContent, LMS_InvalidPassword, LMS_DataError, LMS_DataWriteError
	{
		String school_id = school.getId().toString();
		String id = studentData.getLogin();
		Properties record = read(trans, studentPath(school_id, id));
		if (record == null)
			throw new LMS_InvalidLogin();
		CL_Student student = fillStudent(CL_Student.create(id, null), school, record);
		String given = studentData.getPassword();
		// fillStudent defaults a missing password to "", so an empty password here means none is
		// stored.
		if (student.getPassword().length() > 0)
		{
			if (!student.getPassword().equals(given))
				throw new LMS_InvalidPassword();
		}
		else if (given != null)
		{
			// A first login that gives a password stores it and stamps the change date; a null
			// given leaves the student without one.
			CL_Student.State update = new CL_Student.State();
			update.setPassword(given);
			update.setDatePasswordChanged(new Date());
			student.mergeUpdates(update);
			// The record read above is updated in place, so its classes and lock keys stay as
			// stored.
			putStudent(record, student);
			write(trans, studentPath(school_id, id), record);
		}
		// Statuses are loaded after any password write.
		loadAllStatus(trans, student);
		return student;
	}

	/** Merges the record into the student; a null school leaves the student's. */
	private CL_Student fillStudent(CL_Student student, CL_School school, Properties record)
	{
		CL_Student.State state = new CL_Student.State();
		state.setSchool(school);
		state.setLogin(record.getProperty("login"));
		state.setPassword(record.getProperty("password", ""));
		state.setFirstName(record.getProperty("first_name"));
		state.setLastName(record.getProperty("last_name"));
		state.setAlternativeIdentifier(record.getProperty("alternative_id"));
		if (record.getProperty("last_login") != null)
			state.setLastLogin(getDate(record, "last_login"));
		state.setLoginDisabledTimestamp(getDate(record, "login_disabled"));
		state.setDatePasswordChanged(getDate(record, "password_changed"));
		// read_only is applied only when the key exists.
		if (record.getProperty("read_only") != null)
			state.setReadOnly(Boolean.valueOf(record.getProperty("read_only")).booleanValue());
		student.mergeUpdates(state);
		return student;
	}

	/** Copies the student's fields into its record, keeping classes and lock. */
	private void putStudent(Properties record, CL_Student student)
	{
		put(record, "login", student.getLogin());
		// A null password is written as "", the stored form of no password.
		record.setProperty("password", student.getPassword() == null ? "" : student.getPassword());
		put(record, "first_name", student.getFirstName());
		put(record, "last_name", student.getLastName());
		put(record, "alternative_id", student.getAlternativeIdentifier());
		putDate(record, "last_login", student.getLastLogin());
		putDate(record, "login_disabled", student.getLoginDisabledTimestamp());
		putDate(record, "password_changed", student.getDatePasswordChanged());
		// read_only is always written, so every later load applies it.
		record.setProperty("read_only", String.valueOf(student.isReadOnly()));
	}

	public String hasStudentLock(ILMS_Transaction trans, CL_Student student)
	{
		try
		{
			// The stored lock time, or null both when unlocked and when the record cannot be read.
			return readStudent(trans, student).getProperty("lock");
		}
		catch (LMS_Exception e)
		{
			Logger.log(e);
			return null;
		}
	}

	public boolean setStudentLock(ILMS_Transaction trans, CL_Student student)
	{
		return writeLock(trans, student, now());
	}

	public boolean clearStudentLock(ILMS_Transaction trans, CL_Student student)
	{
		return writeLock(trans, student, null);
	}

	/** Stores the lock time, or removes the lock if null. */
	private boolean writeLock(ILMS_Transaction trans, CL_Student student, String time)
	{
		try
		{
			// Reads the current record so every other key, classes included, is written back
			// unchanged.
			Properties record = readStudent(trans, student);
			if (time == null)
				record.remove("lock");
			else
				record.setProperty("lock", time);
			write(trans, studentPath(student.getSchool().getId().toString(), student.getId().toString()), record);
			return true;
		}
		catch (LMS_Exception e)
		{
			Logger.log(e);
			// Failures are logged and reported only through the false result.
			return false;
		}
	}

	private Properties readStudent(ILMS_Transaction trans, CL_Student student) throws LMS_DataError, LMS_NoDataAvailable
	{
		return readRecord(trans, studentPath(student.getSchool().getId().toString(), student.getId().toString()),
				"student " + student.getId());
	}

	/** Callers pass the student id as e_mail. */
	public CL_Student loadBasicStudent(ILMS_Transaction trans, String schoolID, String e_mail)
		throws LMS_NoDataAvailable, LMS_DataError
	{
		return fillStudent(CL_Student.create(e_mail, null), CL_School.create(schoolID),
				readRecord(trans, studentPath(schoolID, e_mail), "student " + e_mail));
	}

	/** Fills the student passed, which carries its id and school. */
	public CL_Student loadBasicStudent(ILMS_Transaction trans, CL_Student defaultData)
		throws LMS_NoDataAvailable, LMS_DataError
	{
		return fillStudent(defaultData, null, readStudent(trans, defaultData));
	}

	/** The id is the login; if a student of the school has it, the student returned has the id "DUPLICATE". */
	public CL_Student saveNewStudent(ILMS_Transaction trans, CL_Student.State studentData, CL_School theSchool)
		throws LMS_DataWriteError
	{
		String school_id = theSchool.getId().toString();
		studentData.setSchool(theSchool);
		try
		{
			// A taken login is answered with a student whose id is "DUPLICATE" rather than an
			// exception, and nothing is written.
			if (read(trans, studentPath(school_id, studentData.getLogin())) != null)
				return CL_Student.create("DUPLICATE", studentData);
		}
		catch (LMS_DataError e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		CL_Student student = CL_Student.create(studentData.getLogin(), studentData);
		Properties record = new Properties();
		// The new record has no classes or lock key until it is updated.
		putStudent(record, student);
		write(trans, studentPath(school_id, studentData.getLogin()), record);
		return student;
	}

	/**
	 * Updates the student passed in place and stores it: "" as password resets it, another new
	 * password stamps datePasswordChanged; classes (class ids) replace the stored ones unless
	 * null. A new login becomes the id: the record and studentDir move, and the classes follow.
	 */
	public CL_Student updateStudent(ILMS_Transaction trans, CL_Student defaultStudent, CL_Student.State studentData, List classes)
		throws LMS_DataWriteError, LMS_TransactionFailure
	{
		String school_id = defaultStudent.getSchool().getId().toString();
		String old_id = defaultStudent.getId().toString();
		try
		{
			Properties record = readStudent(trans, defaultStudent);
			// The object passed is refilled from storage before the changes are merged, so
			// unchanged fields keep their stored values.
			fillStudent(defaultStudent, null, record);
			String password = defaultStudent.getPassword();
			defaultStudent.mergeUpdates(studentData);
			// Example: "" leaves the date alone and is stored as no password; "abc" replacing
			// "xyz" stamps the current date.
			if (defaultStudent.getPassword().length() > 0 && !defaultStudent.getPassword().equals(password))
			{
				CL_Student.State stamp = new CL_Student.State();
				stamp.setDatePasswordChanged(new Date());
				defaultStudent.mergeUpdates(stamp);
			}
			putStudent(record, defaultStudent);
			// Classes are replaced only when given; null keeps the stored list.
			if (classes != null)
				record.setProperty("classes", join(classes));
			String new_id = defaultStudent.getLogin();
			// Example: login "amy" becoming "amy2" deletes amy.properties, moves the amy directory
			// to amy2, renames amy to amy2 in every class's students list and sets the id; the
			// write below then creates amy2.properties.
			if (!new_id.equals(old_id))
			{
				FileTransactionHandler.delete(trans, studentPath(school_id, old_id));
				FileTransactionHandler.move(trans, studentDir(school_id, old_id), studentDir(school_id, new_id));
				replaceInClasses(trans, school_id, "students", old_id, new_id);
				defaultStudent.setId(new_id);
			}
			// Written under the new id in both cases, after any old record is gone.
			write(trans, studentPath(school_id, new_id), record);
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
		catch (LMS_DataError e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		catch (LMS_NoDataAvailable e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		return defaultStudent;
	}

	public boolean saveTTLog(CL_School school, CL_Instructor instructor, String logData)
		throws LMS_DataWriteError
	{
		String id = school.getId().toString();
		try
		{
			// No transaction is used: the school is checked and the entry appended directly.
			if (FileTransactionHandler.read(null, schoolPath(id)) == null)
				throw new LMS_DataWriteError("No school " + id);
			// Each entry holds the current time, the instructor id, a colon and the log text.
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
		// A null result from readText becomes LMS_NoDataAvailable.
		if (log == null)
			throw new LMS_NoDataAvailable("No TT log for school " + school.getId());
		return log;
	}

	public void logError(ILMS_Transaction trans, String schoolID, String errorText)
	{
		try
		{
			// Written outside any transaction, tab-separated: time, school id, error text.
			FileTransactionHandler.append(null, "errors.log", now() + "\t" + schoolID + "\t" + errorText);
		}
		catch (Throwable t)
		{
			// Catching Throwable keeps error logging from throwing back at the caller; the message
			// then goes to the Logger instead.
			Logger.log("FileRosterData.logError: " + schoolID + ": " + errorText);
			Logger.log(t);
		}
	}
}
