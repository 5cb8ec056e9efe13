/*
 * Each test starts a TestServer in a fresh temporary folder, makes the school "north hs-20001"
 * with teacher1 and teacher2, and gives teacher1 one class. It then runs one class job and checks
 * the result by reloading every class of the school. Most tests do that reload through
 * loadOnlyClass, which also asserts that exactly one class exists. newClass and flags are
 * package-visible static helpers, so other tests can build classes and flags the same way.
 * Logger.LoggingOn is a static field shared across the JVM, so the test that clears it restores it
 * in a finally block.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_Client;
import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Internal;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ClassJobsTest
 *
 * The class jobs through a network LMS_Client against a started server, on classes without
 * students (the students' side is in StudentJobsTest).
 */
public class ClassJobsTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	private TestServer server_d;
	private LMS_Client client_d;
	private CL_School school_d;
	private CL_Instructor teacher_d;
	private CL_Instructor other_d;
	private CL_Class class_d;

	@Before
	public void startServer() throws Exception
	{
		server_d = new TestServer(tmp_d.getRoot());
		client_d = server_d.client_d;
		// Every later call uses this school, so reloads see only the classes made in this test.
		school_d = TestServer.createSchool(client_d, "north hs-20001");
		teacher_d = InstructorJobsTest.newInstructor(client_d, school_d, "teacher1", "Pw1");
		other_d = InstructorJobsTest.newInstructor(client_d, school_d, "teacher2", "Pw2");
		class_d = newClass(client_d, school_d, "1st Per", teacher_d);
	}

	/** A class "Algebra" of bridge-to-algebra. */
	static CL_Class newClass(LMS_Client client, CL_School school, String period, CL_Instructor instructor) throws Exception
	{
		// The State carries the school, the period, the description "Algebra", one
		// bridge-to-algebra flags entry and one instructor. putNewClass turns it into a stored
		// class and returns that class.
		CL_Class.State state = new CL_Class.State();
		state.setSchool(school);
		state.setClassPeriod(period);
		state.setCourseDescription("Algebra");
		state.addCurriculumFlags(new CL_CurriculumFlags(CL_Curriculum.create("bridge-to-algebra")));
		state.addInstructor(instructor);
		return client.putNewClass(state);
	}

	static CL_CurriculumFlags flags(String curriculum_id, String activation, Boolean disable_progress)
	{
		// The activation string and the progress Boolean are public fields, set directly after
		// construction.
		CL_CurriculumFlags flags = new CL_CurriculumFlags(CL_Curriculum.create(curriculum_id));
		flags.activationStatus = activation;
		flags.disableProgressBar = disable_progress;
		return flags;
	}

	private CL_Class loadOnlyClass(LMS_Client client) throws Exception
	{
		List classes = client.getAllClasses(school_d);
		// Asserting a size of one also checks that no extra class was made and that no deleted
		// class was left behind.
		assertEquals(1, classes.size());
		return (CL_Class)classes.get(0);
	}

	@Test
	public void putNewClassAndGetAllClassesSurviveRestart() throws Exception
	{
		// The expected ids trace as the lower-cased instructor id, the lower-cased period and a
		// number. The second class's number is one higher: 10000000002 against 10000000001.
		assertEquals("teacher1-1st per-10000000001", class_d.getId());
		assertEquals("teacher1-2nd-10000000002", newClass(client_d, school_d, "2nd", teacher_d).getId());
		// The restart returns a new client, so the reload reads what the server stored and not any
		// client-side copy.
		List classes = server_d.restart().getAllClasses(school_d);
		assertEquals(2, classes.size());
		CL_Class loaded = (CL_Class)classes.get(0);
		assertEquals(class_d.getId(), loaded.getId());
		assertEquals("1st Per", loaded.getClassPeriod());
		assertEquals("Algebra", loaded.getCourseDescription());
		assertEquals(Arrays.asList("teacher1"), InstructorJobsTest.ids(loaded.getInstructorList()));
		CL_CurriculumFlags flags = (CL_CurriculumFlags)loaded.getCurriculumList().get(0);
		assertEquals("bridge-to-algebra", flags.getCurriculum().getId());
		// The flags were built with the constructor alone, yet they load as ACTIVE with
		// SHOW_PROGRESS_PANEL.
		assertEquals("ACTIVE", flags.activationStatus);
		assertEquals(CL_CurriculumFlags.SHOW_PROGRESS_PANEL, flags.disableProgressBar);
	}

	/** With logging off too, a new class of two curricula is refused, not made with the first. */
	@Test
	public void putNewClassOfTwoCurriculaRefused() throws Exception
	{
		CL_Class.State state = new CL_Class.State();
		state.setSchool(school_d);
		state.setClassPeriod("2nd");
		state.addCurriculumFlags(new CL_CurriculumFlags(CL_Curriculum.create("bridge-to-algebra")));
		state.addCurriculumFlags(new CL_CurriculumFlags(CL_Curriculum.create("algebra-1")));
		state.addInstructor(teacher_d);
		// The refusal must hold even with this static switch off, and finally restores it even
		// when an assertion fails.
		Logger.LoggingOn = false;
		try
		{
			client_d.putNewClass(state);
			// fail throws an AssertionError, not an LMS_Internal, so the empty catch below cannot
			// swallow it.
			fail("class made without its second curriculum");
		}
		catch (LMS_Internal e)
		{
		}
		finally
		{
			Logger.LoggingOn = true;
		}
		// The original class is still the only one, so the refused put stored nothing.
		loadOnlyClass(client_d);
	}

	@Test
	public void updateClass() throws Exception
	{
		CL_Class.State update = new CL_Class.State();
		update.setClassPeriod("2nd Per");
		update.addInstructor(other_d);
		// One update both adds teacher2 and removes teacher1, whose removal is passed as a List.
		update.removeInstructors(Arrays.asList(new Object[] { teacher_d }));
		update.addCurriculumFlags(flags("bridge-to-algebra", "INACTIVE", CL_CurriculumFlags.DISABLE_PROGRESS_PANEL));
		client_d.updateClass(class_d, update);
		CL_Class.State unknown = new CL_Class.State();
		unknown.addInstructor(CL_Instructor.create("nobody"));
		try
		{
			// Adding an instructor id that does not exist is refused with LMS_NoDataAvailable.
			client_d.updateClass(class_d, unknown);
			fail("unknown instructor added");
		}
		catch (LMS_NoDataAvailable e)
		{
		}
		CL_Class.State no_curriculum = new CL_Class.State();
		no_curriculum.setClassPeriod("3rd Per");
		no_curriculum.addCurriculumFlags(flags("no-such-curriculum", "ACTIVE", CL_CurriculumFlags.SHOW_PROGRESS_PANEL));
		try
		{
			// Flags for a curriculum that does not exist are refused with LMS_BadCurriculum.
			client_d.updateClass(class_d, no_curriculum);
			fail("unknown curriculum's flags reported set");
		}
		catch (LMS_BadCurriculum e)
		{
		}
		CL_Class loaded = loadOnlyClass(client_d);
		// Only the first update shows: the period is "2nd Per", not "3rd Per", so the refused
		// update changed nothing. "Algebra" is kept from newClass because no update set a
		// description.
		assertEquals("2nd Per", loaded.getClassPeriod());
		assertEquals("Algebra", loaded.getCourseDescription());
		assertEquals(Arrays.asList("teacher2"), InstructorJobsTest.ids(loaded.getInstructorList()));
		CL_CurriculumFlags flags = (CL_CurriculumFlags)loaded.getCurriculumList().get(0);
		assertEquals("INACTIVE", flags.activationStatus);
		assertEquals(CL_CurriculumFlags.DISABLE_PROGRESS_PANEL, flags.disableProgressBar);
	}

	@Test
	public void updateClassInstructor() throws Exception
	{
		CL_Class.State update = new CL_Class.State();
		update.addInstructor(other_d);
		update.removeInstructors(Arrays.asList(new Object[] { teacher_d }));
		// updateClassInstructor performs the same swap as updateClass, with an update holding only
		// instructor changes.
		client_d.updateClassInstructor(class_d, update);
		assertEquals(Arrays.asList("teacher2"), InstructorJobsTest.ids(loadOnlyClass(client_d).getInstructorList()));
	}

	@Test
	public void deleteClass() throws Exception
	{
		// A second class, owned by teacher2, makes sure that deleting class_d removes just that
		// one class.
		CL_Class other = newClass(client_d, school_d, "2nd", other_d);
		client_d.deleteClass(class_d);
		assertEquals(other.getId(), loadOnlyClass(client_d).getId());
	}

	@Test
	public void addReportMarker() throws Exception
	{
		client_d.addReportMarker(class_d, new CL_ReportMarker("mid term"));
		// The label goes out as "mid term" and comes back unchanged in the first report marker of
		// the reloaded class.
		assertEquals("mid term", ((CL_ReportMarker)loadOnlyClass(client_d).getReportMarkers().get(0)).getLabel());
	}

	@Test
	public void putClassCurriculumFlags() throws Exception
	{
		CL_Curriculum curriculum = CL_Curriculum.create("bridge-to-algebra");
		CL_CurriculumFlags sent = new CL_CurriculumFlags(curriculum);
		sent.activationStatus = "INACTIVE";
		sent.disableProgressBar = CL_CurriculumFlags.DISABLE_PROGRESS_PANEL;
		CL_Class.State state = new CL_Class.State();
		state.addCurriculumFlags(sent);
		// The curriculum is passed on its own, next to a State that carries the new flags for it.
		client_d.putClassCurriculumFlags(school_d, class_d, curriculum, state);
		CL_CurriculumFlags flags = (CL_CurriculumFlags)loadOnlyClass(client_d).getCurriculumList().get(0);
		assertEquals("INACTIVE", flags.activationStatus);
		assertEquals(CL_CurriculumFlags.DISABLE_PROGRESS_PANEL, flags.disableProgressBar);
	}
}
