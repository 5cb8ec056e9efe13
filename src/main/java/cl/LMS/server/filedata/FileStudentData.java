package cl.LMS.server.filedata;

import cl.LMS.LMS_Constants;
import cl.LMS.LMS_ResearchProtocol;
import cl.LMS.ProblemEvent;
import cl.LMS.ProtocolEvent;
import cl.LMS.ReportEvent;
import cl.LMS.StudentAdvance;
import cl.LMS.StudentNotes;
import cl.LMS.StudentSkillEvent;
import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.server.ICurriculumData;
import cl.LMS.server.ILMS_Transaction;
import cl.LMS.server.LMS_Advance_Utils;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumEntity;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_ProblemList;
import cl.common.CL_ProblemSet;
import cl.common.CL_ReportMarker;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The roster manager's per-curriculum part: a student's state in each curriculum (flags,
 * position, problem data, problem lists, skills) and history, on the files of
 * FileTransactionHandler. FileRosterData extends it with schools, classes, instructors and
 * students.
 * <p>A student's files are in FileRosterData.schoolDir(school) + "/students/&lt;student&gt;/", one set
 * per curriculum (ids encoded, the curriculum id lower-cased):</p>
 * <ul>
 * <li>&lt;curriculum&gt;.properties, the status record. Each save replaces only its own keys:
 *     flags activation, progress_bar (true = disabled), show_unit_intro; position unit, section,
 *     problem, completed, action (and the flags); new section unit, section, section_start; problem
 *     data action, state (none = no problem state), hints, errors, unique_hints, unique_errors,
 *     total_hints, total_errors, total_unique_hints, total_unique_errors, restart_count, start_time,
 *     total_time (ms); problem lists list (a line per entry: "p &lt;problem&gt;", or "l &lt;problem set&gt;
 *     &lt;candidate&gt; ..." for a list picked from at runtime) and done (problem ids, repeats kept);
 *     skills (a line "&lt;skill&gt; &lt;p known&gt;" per skill). Its presence means the student is enrolled.</li>
 * <li>&lt;curriculum&gt;.history, append-only, a line per event, fields separated by tabs (a tab,
 *     newline, carriage return or backslash inside a field is written \t, \n, \r, \\; null is \N):
 *     Advance ts problem_status activity_status advance_status unit section problem;
 *     Problem ts unit section problem action restarts total_time hints errors unique_hints
 *     unique_errors data_issue (on Done and Skip); Note ts type instructor note other_info;
 *     Protocol ts type other_info; Skill ts skill p_known; Report ts class label.</li>
 * <li>&lt;curriculum&gt;.research, append-only: ts type delta_time attribute=value ..., tab-separated.</li>
 * </ul>
 * A load merges its slice into the student's one status for the curriculum (attaching it, with the
 * stored position, when the student has none) and returns that status; a save writes the slice
 * from that status.
 */
public abstract class FileStudentData
{
	private static final String	RECORD = 	".properties";
	private static final String	HISTORY = 	".history";

	protected ICurriculumData		curriculum_manager_d;

	protected FileStudentData(ICurriculumData curriculum_manager)
	{
		curriculum_manager_d = curriculum_manager;
	}

	/** Implemented by FileRosterData; the student carries its school. */
	public abstract CL_Student loadBasicStudent(ILMS_Transaction trans, String schoolID, String e_mail)
		throws LMS_NoDataAvailable, LMS_DataError;

	private static String studentFile(CL_Student student, Object curriculum_id, String suffix)
	{
		return FileRosterData.studentDir(student.getSchool().getId().toString(), student.getId().toString()) + "/"
			+ FileTransactionHandler.encode(curriculum_id.toString().toLowerCase()) + suffix;
	}

	/** The status record, or null when the student is not enrolled. */
	private static Properties readRecord(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataError
	{
		try
		{
			return FileTransactionHandler.read(trans, studentFile(student, curriculum.getId(), RECORD));
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new LMS_DataError("Unreadable data of student " + student.getId() + " in " + curriculum.getId() + ": " + e);
		}
	}

	private static Properties record(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = readRecord(trans, student, curriculum);
		if (record == null)
			throw new LMS_NoDataAvailable("Student " + student.getId() + " is not in curriculum " + curriculum.getId());
		return record;
	}

	/** Sets the keys to the values given (a null value removes the key) in the status record. */
	private static void update(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, Map values)
		throws LMS_DataWriteError
	{
		try
		{
			String path = studentFile(student, curriculum.getId(), RECORD);
			Properties record = FileTransactionHandler.read(trans, path);
			if (record == null)
				record = new Properties();
			for (Iterator i = values.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getValue() == null)
					record.remove(entry.getKey());
				else
					record.setProperty((String)entry.getKey(), entry.getValue().toString());
			}
			FileTransactionHandler.write(trans, path, record);
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new LMS_DataWriteError("Cannot save the data of student " + student.getId() + ": " + e);
		}
	}

	private static CL_StudentStatus attach(CL_Student student, CL_StudentStatus status)
	{
		CL_Student.State state = new CL_Student.State();
		state.addStudentStatus(status);
		student.mergeUpdates(state);
		return status;
	}

	/** The student's status in the curriculum; a new one, with the stored position, when it has none. */
	private CL_StudentStatus status(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, Properties record)
		throws LMS_DataError
	{
		CL_StudentStatus status = student.getStudentStatus(curriculum);
		if (status == null)
			mergePosition(trans, status = attach(student, CL_StudentStatus.create(curriculum)), record, true);
		return status;
	}

	/** Merges flags, completed, action and position; resolve loads the unit, section and problem. */
	private void mergePosition(ILMS_Transaction trans, CL_StudentStatus status, Properties record, boolean resolve)
		throws LMS_DataError
	{
		CL_StudentStatus.State state = new CL_StudentStatus.State();
		state.setCurriculumFlags(flags(status.getCurriculum(), record));
		state.setCompleted(Boolean.valueOf(record.getProperty("completed")).booleanValue());
		state.setAction(record.getProperty("action"));
		String unit = record.getProperty("unit");
		String section = record.getProperty("section");
		String problem = record.getProperty("problem");
		if (resolve && (unit == null || section == null || problem == null))
			throw new LMS_DataError("Incomplete position in " + status.getCurriculum().getId() + ": " + unit + " " + section + " " + problem);
		try
		{
			if (unit != null)
				state.setCurrentUnit(resolve ? curriculum_manager_d.loadUnit(trans, unit) : CL_Unit.create(unit, (String)null));
			if (section != null)
				state.setCurrentSection(resolve ? curriculum_manager_d.loadSection(trans, section) : CL_Section.create(section, (String)null));
			if (problem != null)
				state.setCurrentProblem(resolve ? curriculum_manager_d.loadProblem(trans, problem) : CL_Problem.create(problem));
		}
		catch (LMS_BadCurriculum e)
		{
			throw new LMS_DataError("Bad position in " + status.getCurriculum().getId() + ": " + e.getMessage());
		}
		status.mergeUpdates(state);
	}

	private static CL_CurriculumFlags flags(CL_Curriculum curriculum, Properties record)
	{
		CL_CurriculumFlags flags = new CL_CurriculumFlags(curriculum);
		flags.activationStatus = record.getProperty("activation", flags.activationStatus);
		flags.disableProgressBar = Boolean.valueOf(record.getProperty("progress_bar", flags.disableProgressBar.toString()));
		if (record.getProperty("show_unit_intro") != null)
			flags.showUnitIntro = Boolean.valueOf(record.getProperty("show_unit_intro"));
		return flags;
	}

	/** The time now, as LMS_Constants.DATE_PATTERN gives it. */
	protected static String now()
	{
		return new SimpleDateFormat(LMS_Constants.DATE_PATTERN).format(new Date());
	}

	private static Object id(CL_CurriculumEntity entity)
	{
		return entity == null ? null : entity.getId();
	}

	/** Stubs of the problems whose ids are ids[from] and after. */
	private static List problems(String[] ids, int from)
	{
		List problems = new ArrayList();
		for (int i = from; i < ids.length; i++)
		{
			if (ids[i].length() > 0)
				problems.add(CL_Problem.create(ids[i]));
		}
		return problems;
	}

	private static String ids(List problems)
	{
		StringBuffer buf = new StringBuffer();
		for (Iterator i = problems.iterator(); i.hasNext(); )
			buf.append(buf.length() == 0 ? "" : " ").append(((CL_Problem)i.next()).getId());
		return buf.toString();
	}

	/** Attaches a status (flags, curriculum, completed, position stubs) per enrolled curriculum. */
	protected void loadAllStatus(ILMS_Transaction trans, CL_Student student)
	{
		for (Iterator i = getCurriculaForStudent(trans, student).iterator(); i.hasNext(); )
		{
			CL_Curriculum curriculum = (CL_Curriculum)i.next();
			CL_StudentStatus status = student.getStudentStatus(curriculum);
			try
			{
				mergePosition(trans, status == null ? attach(student, CL_StudentStatus.create(curriculum)) : status,
						readRecord(trans, student, curriculum), false);
			}
			catch (LMS_DataError e)
			{
				Logger.log(e.getMessage());
			}
		}
	}

	public List getCurriculaForStudent(ILMS_Transaction trans, CL_Student student)
	{
		List curricula = new ArrayList();
		List ids = Collections.EMPTY_LIST;
		try
		{
			ids = FileTransactionHandler.list(trans, FileRosterData.studentDir(student.getSchool().getId().toString(), student.getId().toString()), RECORD);
		}
		catch (IOException e)
		{
			Logger.log(e);
		}
		for (Iterator i = ids.iterator(); i.hasNext(); )
		{
			String id = (String)i.next();
			try
			{
				curricula.add(curriculum_manager_d.loadCurriculum(trans, id));
			}
			catch (LMS_BadCurriculum e)
			{
				Logger.log("FileStudentData: student " + student.getId() + " skips unknown curriculum " + id);
			}
		}
		return curricula;
	}

	/** Attaches a new status with a copy of the class's flags; moveStudentToSection then saves it. */
	public CL_Student createStudentCurriculum(CL_Student student, CL_Curriculum theCurr, CL_CurriculumFlags currFlags)
		throws LMS_DataWriteError
	{
		CL_CurriculumFlags flags = new CL_CurriculumFlags(theCurr);
		flags.activationStatus = currFlags.activationStatus;
		flags.disableProgressBar = currFlags.disableProgressBar;
		flags.showUnitIntro = currFlags.showUnitIntro;
		CL_StudentStatus.State state = new CL_StudentStatus.State();
		state.setCurriculum(theCurr);
		state.setCurriculumFlags(flags);
		attach(student, CL_StudentStatus.create(state));
		return student;
	}

	public CL_CurriculumFlags loadStudentCurriculumFlags(ILMS_Transaction trans, CL_Student student, CL_Curriculum curr)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = record(trans, student, curr);
		CL_StudentStatus status = status(trans, student, curr, record);
		CL_StudentStatus.State state = new CL_StudentStatus.State();
		state.setCurriculumFlags(flags(curr, record));
		status.mergeUpdates(state);
		return status.getCurriculumFlags();
	}

	/** Stores the class's activation and progress bar flags for an enrolled student. */
	public void updateStudentCurriculumFlags(ILMS_Transaction trans, CL_Student student, CL_CurriculumFlags curr_flags)
		throws LMS_DataWriteError, LMS_TransactionFailure
	{
		try
		{
			record(trans, student, curr_flags.getCurriculum());
		}
		catch (LMS_Exception e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		Map values = new HashMap();
		values.put("activation", curr_flags.activationStatus);
		values.put("progress_bar", curr_flags.disableProgressBar);
		update(trans, student, curr_flags.getCurriculum(), values);
	}

	public void setUnitIntroductionNeeded(ILMS_Transaction trans, CL_Student student, CL_Curriculum curr, boolean bNeeded)
		throws LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError
	{
		record(trans, student, curr);
		CL_StudentStatus status = student.getStudentStatus(curr);
		if (status != null && status.getCurriculumFlags() != null)
			status.getCurriculumFlags().showUnitIntro = Boolean.valueOf(bNeeded);
		update(trans, student, curr, Collections.singletonMap("show_unit_intro", Boolean.valueOf(bNeeded)));
	}

	/** Called with (school id, student id, curriculum): the basic student with its position, if enrolled. */
	public CL_Student loadStudentPosition(ILMS_Transaction trans, String schoolID, String e_mail, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		return loadStudentPosition(trans, loadBasicStudent(trans, schoolID, e_mail), curriculum);
	}

	/** Merges the stored position into the student's status; a student not enrolled is returned as is. */
	public CL_Student loadStudentPosition(ILMS_Transaction trans, CL_Student defaultStudent, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = readRecord(trans, defaultStudent, curriculum);
		CL_StudentStatus status = defaultStudent.getStudentStatus(curriculum);
		if (record != null && status == null)
			status(trans, defaultStudent, curriculum, record);
		else if (record != null)
			mergePosition(trans, status, record, true);
		return defaultStudent;
	}

	public boolean saveStudentPosition(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum)
		throws LMS_DataWriteError
	{
		CL_StudentStatus status = studentData.getStudentStatus(curriculum);
		Map values = new HashMap();
		values.put("unit", id(status.getCurrentUnit()));
		values.put("section", id(status.getCurrentSection()));
		values.put("problem", id(status.getCurrentProblem()));
		values.put("completed", Boolean.valueOf(status.completed()));
		values.put("action", status.getAction());
		CL_CurriculumFlags flags = status.getCurriculumFlags();
		if (flags != null)
		{
			values.put("activation", flags.activationStatus);
			values.put("progress_bar", flags.disableProgressBar);
			values.put("show_unit_intro", flags.showUnitIntro);
		}
		update(trans, studentData, curriculum, values);
		return true;
	}

	/** The status with the student skills (skills loaded) and its current section's skills. */
	public CL_StudentStatus loadStudentSkills(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = record(trans, student, curriculum);
		CL_StudentStatus status = status(trans, student, curriculum, record);
		List skills = new ArrayList();
		String[] lines = record.getProperty("skills", "").split("\n");
		try
		{
			for (int i = 0; i < lines.length; i++)
			{
				String[] fields = lines[i].split(" ");
				if (fields.length < 2)
					continue;
				CL_StudentSkill.State skill = new CL_StudentSkill.State();
				skill.setSkill(curriculum_manager_d.loadSkill(trans, fields[0]));
				skill.setPKnown(fields[1]);
				skills.add(CL_StudentSkill.create(skill));
			}
			if (status.getCurrentSection() != null && status.getCurrentSection().getSectionSkills() == null)
				curriculum_manager_d.loadSectionSkills(trans, status.getCurrentSection());
		}
		catch (LMS_BadCurriculum | NumberFormatException e)
		{
			throw new LMS_DataError("Bad skills of student " + student.getId() + ": " + e.getMessage());
		}
		CL_StudentStatus.State state = new CL_StudentStatus.State();
		state.setStudentSkills(skills);
		status.mergeUpdates(state);
		return status;
	}

	/** Writes the status's skills; a status without skills leaves the stored ones. */
	public boolean saveStudentSkills(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataWriteError
	{
		List skills = student.getStudentStatus(curriculum).getStudentSkills();
		if (skills == null)
			return true;
		StringBuffer buf = new StringBuffer();
		for (Iterator i = skills.iterator(); i.hasNext(); )
		{
			CL_StudentSkill skill = (CL_StudentSkill)i.next();
			buf.append(skill.getSkill().getId()).append(' ').append(skill.getPKnown()).append('\n');
		}
		update(trans, student, curriculum, Collections.singletonMap("skills", buf.toString()));
		return true;
	}

	/** Writes a Skill event per stored skill. */
	public boolean saveSkillsToHistory(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String timestamp)
		throws LMS_DataWriteError
	{
		Properties record;
		try
		{
			record = readRecord(trans, student, curriculum);
		}
		catch (LMS_DataError e)
		{
			throw new LMS_DataWriteError(e.getMessage());
		}
		String[] lines = record == null ? new String[0] : record.getProperty("skills", "").split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String[] fields = lines[i].split(" ");
			if (fields.length == 2)
				appendLine(trans, studentFile(student, curriculum.getId(), HISTORY), new Object[] { "Skill", timestamp, fields[0], fields[1] });
		}
		return true;
	}

	/** Called with (type, instructor, note, other info, ts); a null curriculum means all of the student's. */
	public void saveStudentNote(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String type, CL_Instructor instructor, String note, String otherInfo, String timestamp)
		throws LMS_DataWriteError
	{
		Object[] event = { "Note", timestamp, type, instructor == null ? null : instructor.getId(), note, otherInfo };
		List curricula = curriculum == null ? getCurriculaForStudent(trans, student) : Collections.singletonList(curriculum);
		for (Iterator i = curricula.iterator(); i.hasNext(); )
			appendLine(trans, studentFile(student, ((CL_Curriculum)i.next()).getId(), HISTORY), event);
	}

	/** Called with (problem status, activity status, advance status, ts); records the position after the move. */
	public boolean saveStudentAdvance(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum, String problemStatus, String activityStatus, String advanceStatus, String timestamp)
		throws LMS_DataWriteError
	{
		CL_StudentStatus status = studentData.getStudentStatus(curriculum);
		appendLine(trans, studentFile(studentData, curriculum.getId(), HISTORY), new Object[] { "Advance", timestamp, problemStatus,
				activityStatus, advanceStatus, id(status.getCurrentUnit()), id(status.getCurrentSection()), id(status.getCurrentProblem()) });
		return true;
	}

	/** Called with (type, other info, ts). */
	public boolean saveStudentProtocol(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum, String type, String otherInfo, String timestamp)
		throws LMS_DataWriteError
	{
		appendLine(trans, studentFile(studentData, curriculum.getId(), HISTORY), new Object[] { "Protocol", timestamp, type, otherInfo });
		return true;
	}

	/** Called with (class id, marker, ts); written to every history of the student. */
	public boolean saveStudentReportMarker(ILMS_Transaction trans, CL_Student studentData, String classID, CL_ReportMarker marker, String timestamp)
		throws LMS_DataWriteError
	{
		for (Iterator i = getCurriculaForStudent(trans, studentData).iterator(); i.hasNext(); )
			appendLine(trans, studentFile(studentData, ((CL_Curriculum)i.next()).getId(), HISTORY),
					new Object[] { "Report", timestamp, classID, marker.getLabel() });
		return true;
	}

	public CL_StudentStatus loadStudentProblemData(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		return loadStudentProblemData(trans, studentData, curriculum, false);
	}

	/** includeAdd (GetCurrentProblemState, when the tutor starts the problem) stamps the start time now. */
	public CL_StudentStatus loadStudentProblemData(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum, boolean includeAdd)
		throws LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = record(trans, studentData, curriculum);
		CL_StudentStatus status = status(trans, studentData, curriculum, record);
		CL_StudentStatus.State state = new CL_StudentStatus.State();
		try
		{
			state.setAction(record.getProperty("action"));
			state.clearCurrentProblemState();
			state.setCurrentProblemState(record.getProperty("state"));
			state.setHints(record.getProperty("hints"));
			state.setErrors(record.getProperty("errors"));
			state.setUniqueHints(record.getProperty("unique_hints"));
			state.setUniqueErrors(record.getProperty("unique_errors"));
			state.setTotalHints(record.getProperty("total_hints"));
			state.setTotalErrors(record.getProperty("total_errors"));
			state.setTotalUniqueHints(record.getProperty("total_unique_hints"));
			state.setTotalUniqueErrors(record.getProperty("total_unique_errors"));
			state.setRestartCount(record.getProperty("restart_count"));
			state.setStartTime(record.getProperty("start_time"));
			state.setTotalTime(record.getProperty("total_time"));
			if (includeAdd)
			{
				Long now = Long.valueOf(System.currentTimeMillis());
				state.setStartTime(now.longValue());
				update(trans, studentData, curriculum, Collections.singletonMap("start_time", now));
			}
		}
		catch (NumberFormatException | LMS_DataWriteError e)
		{
			throw new LMS_DataError("Bad problem data of student " + studentData.getId() + ": " + e.getMessage());
		}
		status.mergeUpdates(state);
		return status;
	}

	/** Writes the problem data; on Done and Skip also a Problem event. */
	public boolean saveStudentProblemData(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String timestamp)
		throws LMS_DataWriteError
	{
		CL_StudentStatus status = student.getStudentStatus(curriculum);
		Map values = new HashMap();
		values.put("action", status.getAction());
		values.put("state", status.getCurrentProblemState());
		values.put("hints", status.getHints());
		values.put("errors", status.getErrors());
		values.put("unique_hints", status.getUniqueHints());
		values.put("unique_errors", status.getUniqueErrors());
		values.put("total_hints", status.getTotalHints());
		values.put("total_errors", status.getTotalErrors());
		values.put("total_unique_hints", status.getTotalUniqueHints());
		values.put("total_unique_errors", status.getTotalUniqueErrors());
		values.put("restart_count", status.getRestartCount());
		values.put("start_time", status.getStartTime());
		values.put("total_time", status.getTotalTime());
		update(trans, student, curriculum, values);
		if ("Done".equals(status.getAction()) || "Skip".equals(status.getAction()))
			appendLine(trans, studentFile(student, curriculum.getId(), HISTORY), new Object[] { "Problem", timestamp,
					id(status.getCurrentUnit()), id(status.getCurrentSection()), id(status.getCurrentProblem()), status.getAction(),
					status.getRestartCount(), status.getTotalTime(), status.getTotalHints(), status.getTotalErrors(),
					status.getTotalUniqueHints(), status.getTotalUniqueErrors(), Boolean.valueOf(status.foundDataIssue()) });
		return true;
	}

	/** The compiled list and the done list; entries are problem stubs, runtime lists carry their loaded set. */
	public CL_StudentStatus loadStudentProblemList(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable
	{
		Properties record = record(trans, student, curriculum);
		CL_StudentStatus status = status(trans, student, curriculum, record);
		List list = new ArrayList();
		String[] lines = record.getProperty("list", "").split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String[] fields = lines[i].split(" ");
			if (fields[0].equals("p"))
				list.add(CL_Problem.create(fields[1]));
			else if (fields[0].equals("l"))
				list.add(CL_ProblemList.create(problems(fields, 2), curriculum_manager_d.loadProblemSet(trans, fields[1])));
		}
		CL_StudentStatus.State state = new CL_StudentStatus.State();
		state.setCompiledProblemList(list);
		state.setDoneProblems(problems(record.getProperty("done", "").split(" "), 0));
		status.mergeUpdates(state);
		return status;
	}

	public boolean saveStudentProblemList(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataWriteError
	{
		CL_StudentStatus status = student.getStudentStatus(curriculum);
		StringBuffer list = new StringBuffer();
		for (Iterator i = status.getCompiledProblemList().iterator(); i.hasNext(); )
		{
			Object entry = i.next();
			if (entry instanceof CL_ProblemList)
				list.append("l ").append(((CL_ProblemList)entry).getParentProblemSet().getId()).append(' ')
					.append(ids(((CL_ProblemList)entry).getProblemList()));
			else
				list.append("p ").append(((CL_Problem)entry).getId());
			list.append('\n');
		}
		Map values = new HashMap();
		values.put("list", list);
		values.put("done", status.getDoneProblems() == null ? "" : ids(status.getDoneProblems()));
		update(trans, student, curriculum, values);
		return true;
	}

	/** The events of the student's history in the curriculum, in file order; a damaged line is skipped. */
	public List loadStudentHistory(ILMS_Transaction trans, CL_Student studentData, CL_Curriculum curriculum)
		throws LMS_DataError
	{
		String text;
		try
		{
			text = FileTransactionHandler.readText(trans, studentFile(studentData, curriculum.getId(), HISTORY));
		}
		catch (IOException e)
		{
			throw new LMS_DataError(e.toString());
		}
		List events = new ArrayList();
		String[] lines = text == null ? new String[0] : text.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = lines[i].split("\t", -1);
			for (int n = 0; n < f.length; n++)
				f[n] = unescape(f[n]);
			try
			{
				events.add(event(f));
			}
			catch (RuntimeException e)
			{
				Logger.log("FileStudentData: skips history line of " + studentData.getId() + ": " + lines[i]);
			}
		}
		return events;
	}

	private static Object event(String[] f)
	{
		if (f[0].equals("Advance"))
			return new StudentAdvance(f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
		if (f[0].equals("Problem"))
			return new ProblemEvent(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12]);
		if (f[0].equals("Skill"))
			return new StudentSkillEvent(f[1], f[2], f[3]);
		if (f[0].equals("Report"))
			return new ReportEvent(f[1], f[2], f[3]);
		if (f[0].equals("Note"))
		{
			StudentNotes note = new StudentNotes(f[1], f[2], f[3]);
			note.setNote(f[4]);
			note.setOtherInfo(f[5]);
			return note;
		}
		if (!f[0].equals("Protocol"))
			throw new IllegalArgumentException(f[0]);
		ProtocolEvent protocol = new ProtocolEvent(f[1], f[2]);
		protocol.setOtherInfo(f[3]);
		return protocol;
	}

	private static void appendLine(ILMS_Transaction trans, String path, Object[] fields)
		throws LMS_DataWriteError
	{
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
		{
			String field = fields[i] == null ? "\\N" : fields[i].toString().replace("\\", "\\\\").replace("\t", "\\t")
				.replace("\n", "\\n").replace("\r", "\\r");
			line.append(i == 0 ? "" : "\t").append(field);
		}
		try
		{
			FileTransactionHandler.append(trans, path, line.toString());
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
	}

	private static String unescape(String field)
	{
		if (field.equals("\\N"))
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < field.length(); i++)
		{
			char c = field.charAt(i);
			if (c == '\\' && ++i < field.length())
			{
				c = field.charAt(i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Called with (school id, student id, curriculum). Rebuilds the student's files in the
	 * curriculum from the position of the last Advance event in the history (completed again if that
	 * advance ended the curriculum), else from the first section, by moving the student there.
	 */
	public CL_Student repairStudentFiles(ILMS_Transaction trans, String schoolID, String emailID, CL_Curriculum curr)
		throws LMS_DataError, LMS_DataWriteError
	{
		try
		{
			CL_Student student = loadBasicStudent(trans, schoolID, emailID);
			Properties record = new Properties();
			try
			{
				record = readRecord(trans, student, curr);
			}
			catch (LMS_DataError e)
			{
				Logger.log(e.getMessage());
			}
			StudentAdvance last = new StudentAdvance(null, null, null, null, null, null, null);
			for (Iterator i = loadStudentHistory(trans, student, curr).iterator(); i.hasNext(); )
			{
				Object event = i.next();
				if (event instanceof StudentAdvance)
					last = (StudentAdvance)event;
			}
			CL_Unit unit;
			CL_Section section;
			CL_Problem problem;
			try
			{
				unit = curriculum_manager_d.loadUnit(trans, last.getUnitId());
				section = curriculum_manager_d.loadSection(trans, last.getSectionId());
				problem = curriculum_manager_d.loadProblem(trans, last.getProblemId());
			}
			catch (LMS_BadCurriculum e)
			{
				unit = curriculum_manager_d.loadUnit(trans, ((CL_Unit)curr.getUnits().get(0)).getId().toString());
				section = curriculum_manager_d.loadSection(trans, ((CL_Section)unit.getSections().get(0)).getId().toString());
				problem = null;
			}
			FileTransactionHandler.delete(trans, studentFile(student, curr.getId(), RECORD));
			CL_StudentStatus.State state = new CL_StudentStatus.State();
			state.setCurriculum(curr);
			state.setCurriculumFlags(flags(curr, record == null ? new Properties() : record));
			CL_StudentStatus status = attach(student, CL_StudentStatus.create(state));
			LMS_Advance_Utils.moveStudentToSection(trans, student, status, unit, section, problem);
			if ("End Curriculum".equals(last.getProblemStatus()))
			{
				CL_StudentStatus.State completed = new CL_StudentStatus.State();
				completed.setCompleted();
				status.mergeUpdates(completed);
				saveStudentPosition(trans, student, curr);
			}
			return student;
		}
		catch (LMS_BadCurriculum | LMS_NoDataAvailable | IOException e)
		{
			throw new LMS_DataError("Cannot repair student " + emailID + ": " + e.getMessage());
		}
	}

	/** Removes the status record (the history stays); nothing to do when not enrolled. */
	public void deleteStudentFromCurriculum(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_DataWriteError, LMS_NoDataAvailable
	{
		try
		{
			FileTransactionHandler.delete(trans, studentFile(student, curriculum.getId(), RECORD));
		}
		catch (IOException e)
		{
			throw new LMS_DataWriteError(e.toString());
		}
	}

	/** Called with (school id, student id, curriculum id, List of LMS_ResearchProtocol); a line per event. */
	public boolean saveResearchProtocol(ILMS_Transaction trans, String schoolID, String studentID, String curriculumID, List events)
		throws LMS_DataWriteError
	{
		String path = FileRosterData.studentDir(schoolID, studentID) + "/" + FileTransactionHandler.encode(curriculumID.toLowerCase()) + ".research";
		String now = now();
		for (Iterator i = events.iterator(); i.hasNext(); )
		{
			LMS_ResearchProtocol event = (LMS_ResearchProtocol)i.next();
			List fields = new ArrayList();
			fields.add(now);
			fields.add(event.getEventType());
			fields.add(Long.valueOf(event.getDelta()));
			for (Iterator p = event.getProperties().entrySet().iterator(); p.hasNext(); )
			{
				Map.Entry property = (Map.Entry)p.next();
				fields.add(property.getKey() + "=" + property.getValue());
			}
			appendLine(trans, path, fields.toArray());
		}
		return true;
	}

	/**
	 * Pops the leading problems and exhausted runtime lists (no candidates left, or as many done
	 * problems of its set as the set's problem count): a problem is resolved (an EQUIV_SET to a
	 * member not done), added to the done list and returned; a runtime list that is not exhausted
	 * is returned; null when the list is empty.
	 */
	public Object computeNextProblemInfo(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum)
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError
	{
		CL_StudentStatus status = loadStudentProblemList(trans, student, curriculum);
		List list = status.getCompiledProblemList();
		Object next = null;
		while (next == null && !list.isEmpty())
		{
			Object head = list.get(0);
			if (head instanceof CL_Problem)
			{
				list.remove(0);
				next = LMS_Advance_Utils.checkEquivalentSet(trans, (CL_Problem)head, status);
				status.getDoneProblems().add(next);
			}
			else if (exhausted((CL_ProblemList)head, status.getDoneProblems()))
				list.remove(0);
			else
				next = head;
		}
		saveStudentProblemList(trans, student, curriculum);
		return next;
	}

	private static boolean exhausted(CL_ProblemList entry, List done)
	{
		CL_ProblemSet set = entry.getParentProblemSet();
		int count = 0;
		for (Iterator i = done.iterator(); i.hasNext(); )
		{
			if (LMS_Advance_Utils.problemInList((CL_Problem)i.next(), set.getProblemList()))
				count++;
		}
		return entry.getProblemList().isEmpty() || count >= set.getProblemCount();
	}

	/** Removes currentProblem (if any) from the candidates of the head runtime list; nextProblem is done. */
	public CL_Student updateProblemList(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, CL_Problem currentProblem, CL_Problem nextProblem)
		throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable, LMS_DataWriteError
	{
		CL_StudentStatus status = loadStudentProblemList(trans, student, curriculum);
		List list = status.getCompiledProblemList();
		if (currentProblem != null && !list.isEmpty() && list.get(0) instanceof CL_ProblemList)
			((CL_ProblemList)list.get(0)).getProblemList().remove(currentProblem);
		status.getDoneProblems().add(nextProblem);
		saveStudentProblemList(trans, student, curriculum);
		return student;
	}

	/** Saves the student's new unit and section, with the time it started (a ts). */
	public boolean saveStudentNewSection(ILMS_Transaction trans, CL_Student student, CL_Curriculum curriculum, String sectionStart)
		throws LMS_DataWriteError
	{
		CL_StudentStatus status = student.getStudentStatus(curriculum);
		Map values = new HashMap();
		values.put("unit", id(status.getCurrentUnit()));
		values.put("section", id(status.getCurrentSection()));
		values.put("section_start", sectionStart);
		update(trans, student, curriculum, values);
		return true;
	}
}
