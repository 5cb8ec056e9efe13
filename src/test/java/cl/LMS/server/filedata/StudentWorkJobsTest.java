/*
 * Drives the per-student tutor calls of LMS_Client over the network against a freshly started
 * server, and checks both the replies and what the file store keeps. Before each test, enrol()
 * starts a TestServer in a JUnit temporary folder and creates a school, an instructor, a class
 * flagged for BTA and one student. It then caches the class, student and school in fields that
 * every test reuses. Most tests read results back through the same client. Two go around it, one
 * reading the research file and one loading the history with a FileRosterData of its own, and the
 * skills test restarts the server to show the data reached disk.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.ProblemEvent;
import cl.LMS.ProtocolEvent;
import cl.LMS.StudentAdvance;
import cl.LMS.StudentNotes;
import cl.LMS.client.LMS_Client;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_NotInCurriculum;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Executable;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_School;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.CL_ToolSpec;
import cl.common.CL_Unit;
import cl.common.ExecutableType;
import cl.common.PlatformType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * StudentWorkJobsTest
 *
 * The jobs a tutor calls while a student works, through a network LMS_Client against a started
 * server, for the student ann added to a bridge-to-algebra class; and the history they leave.
 */
public class StudentWorkJobsTest
{
	/**
	 * The one curriculum the fixture class is flagged for. Tests pass it so the server resolves
	 * the student's position within it, and the custom-curriculum test contrasts it with a
	 * curriculum the student has no place in.
	 */
	static final CL_Curriculum		BTA = CL_Curriculum.create("bridge-to-algebra");

	/**
	 * Gives each test a fresh root directory that TestServer uses as its data directory, so
	 * rosters, histories and research files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	/**
	 * Set afresh by enrol() before each test. client_d stays the client of the first start: the
	 * skills test uses the new client that restart() returns instead of this field.
	 */
	private TestServer		server_d;
	private LMS_Client		client_d;
	private CL_Class		class_d;
	private CL_Student		student_d;
	private CL_School		school_d;

	@Before
	public void enrol() throws Exception
	{
		server_d = new TestServer(tmp_d.getRoot());
		client_d = server_d.client_d;
		class_d = classWithStudent(client_d, "work hs-30001");
		// Reads the student back from the class object after addStudentsToClass; with exactly one
		// student added, index 0 is that student.
		student_d = (CL_Student)class_d.getStudentList().get(0);
		// Takes the school from the student, so later calls pass the school as the enrolled
		// student carries it.
		school_d = student_d.getSchool();
	}

	/** A new school's bridge-to-algebra class of teacher1 with the student ann added. */
	static CL_Class classWithStudent(LMS_Client client, String school_id) throws Exception
	{
		// Each caller passes its own school id, so the school is new to the data directory;
		// createSchool gives it a bridge-to-algebra license.
		CL_School school = TestServer.createSchool(client, school_id);
		CL_Instructor.State teacher = new CL_Instructor.State();
		teacher.setSchool(school);
		teacher.setLogin("teacher1");
		teacher.setPassword("secret1");
		teacher.setPrivilege("instructor");
		CL_Class.State state = new CL_Class.State();
		state.setSchool(school);
		state.setClassPeriod("1st");
		state.addCurriculumFlags(new CL_CurriculumFlags(BTA));
		// Stores the instructor first and adds the returned instance, so the class is created
		// already linked to a stored teacher.
		state.addInstructor(client.putNewInstructor(teacher));
		CL_Class clazz = client.putNewClass(state);
		CL_Student.State ann = new CL_Student.State();
		ann.setFirstName("Ann");
		ann.setLastName("Lee");
		ann.setLogin("ann");
		// Passes a mutable list holding the student's State rather than a created CL_Student; the
		// test then reads the enrolled student back from the class.
		client.addStudentsToClass(clazz, new ArrayList(Arrays.asList(new Object[] { ann })));
		return clazz;
	}

	/** The problem report of a tutor: action, hints, errors, problem state and skills. */
	static CL_StudentStatus report(String problem, String action, String state, CL_StudentSkill skill)
	{
		CL_StudentStatus.State report = new CL_StudentStatus.State();
		// The counts are fixed text: 2 hints and 1 error, with 1 of each unique. The history test
		// expects a Done report to be stored with 2 total hints.
		report.setCurrentProblem(CL_Problem.create(problem));
		report.setAction(action);
		report.setHints("2");
		report.setErrors("1");
		report.setUniqueHints("1");
		report.setUniqueErrors("1");
		report.setCurrentProblemState(state);
		// With a null skill the report carries no skill list, so it updates no skill.
		if (skill != null)
			report.setStudentSkills(Arrays.asList(new Object[] { skill }));
		return CL_StudentStatus.create(report);
	}

	static String problemId(LMS_Client client, CL_Student student) throws Exception
	{
		// Asks the server for the position each time and reads the problem id as text, so a test
		// sees where an advance, restart or placement left the student and not a status cached on
		// the student object.
		return client.getStudentPosition(student.getSchool(), student, BTA).getStudentStatus(BTA).getCurrentProblem().getId().toString();
	}

	@Test
	public void getCurrentExecutablesOfTheSectionAndPlatform() throws Exception
	{
		List exes = client_d.getCurrentExecutables(school_d, student_d, BTA, PlatformType.LINUX);
		assertEquals(1, exes.size());
		CL_Executable exe = (CL_Executable)exes.get(0);
		assertEquals("tutor-linux", exe.getId());
		assertEquals(PlatformType.LINUX, exe.getPlatform());
		// assertSame rather than assertEquals, so the type must come back as the canonical JAVA
		// instance.
		assertSame(ExecutableType.JAVA, exe.getType());
		assertEquals("tutor.AlgebraTutor", exe.getEntryPoint());
	}

	@Test
	public void jobsOfACurriculumTheStudentIsNotIn() throws Exception
	{
		CL_Curriculum.State state = new CL_Curriculum.State();
		state.setCurriculumName("My Integers");
		state.addUnit(CL_Unit.create("integers-1", (String)null));
		// A custom curriculum of the same school with one unit; the student was enrolled only in
		// BTA, so it holds no position for them.
		CL_Curriculum custom = client_d.createCustomCurriculum(school_d, state);
		try
		{
			// The two calls fail differently: the executable lookup throws LMS_NoDataAvailable,
			// while advancing throws LMS_NotInCurriculum.
			client_d.getCurrentExecutables(school_d, student_d, custom, PlatformType.LINUX);
			fail("executables of a curriculum the student is not in");
		}
		catch (LMS_NoDataAvailable e)
		{
		}
		try
		{
			client_d.advanceToNextProblem(school_d, student_d, custom);
			fail("advance in a curriculum the student is not in");
		}
		catch (LMS_NotInCurriculum e)
		{
		}
	}

	@Test
	public void checkStudentDataOfAnEnrolledStudent() throws Exception
	{
		// An enrolled student checks true. A student created only from a login and never added to
		// the class must throw LMS_DataError rather than return false.
		assertTrue(client_d.checkStudentData(school_d, student_d, BTA));
		try
		{
			client_d.checkStudentData(school_d, CL_Student.create("nobody", null), BTA);
			fail("data of an unknown student checked");
		}
		catch (LMS_DataError e)
		{
		}
	}

	@Test
	public void getStudentPositionAtTheFirstProblem() throws Exception
	{
		// Before any work the student sits on the opening problem and has not completed it.
		CL_StudentStatus status = client_d.getStudentPosition(school_d, student_d, BTA).getStudentStatus(BTA);
		assertEquals("Picture Algebra 1", status.getCurrentUnit().getUnitName());
		assertEquals("One-Step Equations", status.getCurrentSection().getSectionName());
		assertEquals("Apples", status.getCurrentProblem().getProblemName());
		assertTrue(!status.completed());
	}

	@Test
	public void getStudentPositionsForClassUpdatesTheClassStudents() throws Exception
	{
		// Returns the class's students with their statuses filled in; only one student is
		// enrolled, so index 0 is the fixture student.
		List students = client_d.getStudentPositionsForClass(school_d, class_d, BTA);
		CL_StudentStatus status = ((CL_Student)students.get(0)).getStudentStatus(BTA);
		assertEquals("pa1-one-step", status.getCurrentSection().getId());
		assertEquals("pa1-apples", status.getCurrentProblem().getId());
	}

	@Test
	public void getCurrentProblemStateGivesTheSavedState() throws Exception
	{
		// The report names the problem in upper case and the id comes back exactly as sent. The
		// unit name here carries a number prefix, unlike the plain name that getStudentPosition
		// gives.
		client_d.putStudentProblemData(school_d, student_d, BTA, report("PA1-APPLES", "Current", "(step 1)", null));
		CL_StudentStatus status = client_d.getCurrentProblemState(school_d, student_d, BTA);
		assertEquals("PA1-APPLES", status.getCurrentProblem().getId());
		assertEquals("1  Picture Algebra 1", status.getCurrentUnit().getUnitName());
		assertEquals("(step 1)", status.getCurrentProblemState());
	}

	@Test
	public void getSectionToolsOfTheProblemSet() throws Exception
	{
		List tools = client_d.getSectionTools(school_d, student_d, BTA);
		assertEquals("pa1-one-step-solver", ((CL_ToolSpec)tools.get(0)).getId());
		assertEquals("Equation Solver", ((CL_ToolSpec)tools.get(0)).getTool().getName());
	}

	@Test
	public void getSectionSkillsOfTheSection() throws Exception
	{
		// 0.25 is the skill's initial probability of being known, the same value getStudentSkills
		// reports before any update.
		CL_SectionSkill skill = (CL_SectionSkill)client_d.getSectionSkills(school_d, student_d, BTA).get(0);
		assertEquals("one-step-equations", skill.getSkill().getId());
		assertEquals(Float.valueOf(0.25f), skill.getInitialPKnown());
	}

	@Test
	public void putStudentProblemDataSavesSkillsAndQuitClearsTheLock() throws Exception
	{
		// Starts from the stored skill at 0.25 and merges in 0.6 given as text, which getPKnown
		// later returns as a Float.
		CL_StudentSkill skill = (CL_StudentSkill)client_d.getStudentSkills(school_d, student_d, BTA).get(0);
		assertEquals(Float.valueOf(0.25f), skill.getPKnown());
		CL_StudentSkill.State known = new CL_StudentSkill.State();
		known.setPKnown("0.6");
		skill.mergeUpdates(known);
		// Logs the student in so the Done and Quit reports are made inside a session; in the
		// history test a Quit report is stored as a Logout.
		client_d.loginStudent(school_d, "ann", null, null, true);
		client_d.putStudentProblemData(school_d, student_d, BTA, report("pa1-apples", "Done", null, skill));
		client_d.putStudentProblemData(school_d, student_d, BTA, report("pa1-apples", "Quit", "(done)", null));
		client_d.loginStudent(school_d, "ann", null, null, true);
		// Restarts the server on the same data directory and asks through the new client, so the
		// skill name and 0.6 must have been written to the store, not just held in memory.
		skill = (CL_StudentSkill)server_d.restart().getStudentSkills(school_d, student_d, BTA).get(0);
		assertEquals("Solve one-step equations", skill.getSkill().getSkillName());
		assertEquals(Float.valueOf(0.6f), skill.getPKnown());
	}

	@Test
	public void advanceToNextProblemWithinTheSection() throws Exception
	{
		// An advance made by an instructor, with a note, moves to the next problem in the same
		// section and reports a new problem with the activity continuing.
		LMS_Client.Problem_N_Activity_Status status = client_d.advanceToNextProblem(school_d, student_d, BTA, CL_Instructor.create("teacher1"), "skipped");
		assertEquals("New Problem", status.problem_status_d);
		assertEquals("Continue", status.activity_status_d);
		// Within the section, pa1-apples is followed by pa1-marbles.
		assertEquals("pa1-marbles", problemId(client_d, student_d));
	}

	@Test
	public void restartCurrentProblemClearsTheState() throws Exception
	{
		// Saves a tutor state so that the restart has something to clear; afterwards either null
		// or empty text is accepted, and the student stays on the same problem.
		client_d.putStudentProblemData(school_d, student_d, BTA, report("pa1-apples", "Current", "(step 3)", null));
		client_d.restartCurrentProblem(school_d, student_d, BTA, CL_Instructor.create("teacher1"), "again");
		String state = client_d.getCurrentProblemState(school_d, student_d, BTA).getCurrentProblemState();
		assertTrue(state, state == null || state.length() == 0);
		assertEquals("pa1-apples", problemId(client_d, student_d));
	}

	@Test
	public void changeStudentPlacementMovesToTheProblem() throws Exception
	{
		// Placement names unit, section and problem by id only, with null names. The section and
		// problem names asserted afterwards must therefore come from the curriculum.
		CL_Unit unit = CL_Unit.create("integers-1", (String)null);
		CL_Section section = CL_Section.create("int1-adding", (String)null);
		client_d.changeStudentPlacement(student_d, BTA, unit, section, CL_Problem.create("int1-dive"), CL_Instructor.create("teacher1"), "moved");
		CL_StudentStatus status = client_d.getStudentPosition(school_d, student_d, BTA).getStudentStatus(BTA);
		assertEquals("Adding Integers", status.getCurrentSection().getSectionName());
		assertEquals("Dive", status.getCurrentProblem().getProblemName());
	}

	@Test
	public void putAndFlushResearchProtocol() throws Exception
	{
		Properties values = new Properties();
		values.setProperty("step", "x + 3 = 7");
		// Two protocol entries, one with a step value and one with none.
		client_d.putResearchProtocol(school_d, student_d, BTA, "hint", values);
		client_d.putResearchProtocol(school_d, student_d, BTA, "error", new Properties());
		// The research file sits in the student's directory and is named after the curriculum.
		String path = FileRosterData.studentDir("work hs-30001", "ann") + "/bridge-to-algebra.research";
		// Nothing is on disk before the flush, so entries are held until flushResearchProtocol
		// writes them.
		assertNull(FileTransactionHandler.readText(null, path));
		client_d.flushResearchProtocol(school_d, student_d, BTA);
		// Each line is tab separated: a timestamp, the event name, a number, then key=value pairs.
		// With no values the line ends after the number, and the + of the step is escaped in the
		// pattern.
		String[] lines = FileTransactionHandler.readText(null, path).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("[0-9/: ]+\thint\t[0-9]+\tstep=x \\+ 3 = 7"));
		assertTrue(lines[1], lines[1].matches("[0-9/: ]+\terror\t[0-9]+"));
	}

	@Test
	public void theJobsLeaveTheirHistoryInOrder() throws Exception
	{
		// The expected history has a Login entry second. No other call here logs in, so this
		// lookup is what opens the session.
		client_d.getCurrentExecutables(school_d, student_d, BTA, PlatformType.OSX);
		client_d.putStudentProblemData(school_d, student_d, BTA, report("pa1-apples", "Done", null, null));
		client_d.advanceToNextProblem(school_d, student_d, BTA);
		// The note holds a tab, a newline and a backslash, which the history must store and read
		// back unchanged.
		client_d.restartCurrentProblem(school_d, student_d, BTA, CL_Instructor.create("teacher1"), "a\tb\nc\\");
		client_d.putStudentProblemData(school_d, student_d, BTA, report("pa1-marbles", "Quit", "", null));

		CL_Student stub = CL_Student.create("ann", null);
		CL_Student.State state = new CL_Student.State();
		state.setSchool(school_d);
		// A stub carrying only the login and the school, enough for FileRosterData to find the
		// student's history. It reads the store directly, without the server.
		stub.mergeUpdates(state);
		List events = new FileRosterData(new FileCurriculumData()).loadStudentHistory(null, stub, BTA);
		List kinds = new ArrayList();
		for (Iterator i = events.iterator(); i.hasNext(); )
			kinds.add(i.next().getClass().getSimpleName());
		// Six entries in order: the initial placement made at enrolment, the Login, the Done
		// report, the advance, the restart note and the Logout that the Quit report leaves.
		assertEquals(Arrays.asList(new Object[] { "StudentAdvance", "ProtocolEvent", "ProblemEvent", "StudentAdvance", "StudentNotes", "ProtocolEvent" }), kinds);
		StudentAdvance initial = (StudentAdvance)events.get(0);
		// The initial placement counts as a new unit, with advance status Initial, at the opening
		// problem of the first section.
		assertEquals(Arrays.asList(new Object[] { "New Unit", "Continue", "Initial", "picture-algebra-1", "pa1-one-step", "pa1-apples" }),
				Arrays.asList(new Object[] { initial.getProblemStatus(), initial.getActivityStatus(), initial.getAdvanceStatus(), initial.getUnitId(), initial.getSectionId(), initial.getProblemId() }));
		assertEquals("Login", ((ProtocolEvent)events.get(1)).getEventType());
		ProblemEvent done = (ProblemEvent)events.get(2);
		assertEquals("Done", done.getStatus());
		// 2 is the hints value that report() sets.
		assertEquals(2, done.getTotalHints());
		assertEquals("pa1-marbles", ((StudentAdvance)events.get(3)).getProblemId());
		StudentNotes restart = (StudentNotes)events.get(4);
		assertEquals("Restart", restart.getEventType());
		assertEquals("teacher1", restart.getInstructorId());
		assertEquals("a\tb\nc\\", restart.getNote());
		assertEquals("Logout", ((ProtocolEvent)events.get(5)).getEventType());
	}
}
