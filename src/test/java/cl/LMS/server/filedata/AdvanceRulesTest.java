/*
 * Each test starts a TestServer in its own temporary folder and enrols one student through
 * StudentWorkJobsTest.classWithStudent. It then drives the student with advanceToNextProblem or
 * changeStudentPlacement and reads back the current problem id. The advance and place helpers each
 * pair one such call with that read. server_d.restart() returns a new client, so client_d is
 * reassigned after every restart.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cl.LMS.client.LMS_Client;
import cl.common.CL_Instructor;
import cl.common.CL_School;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AdvanceRulesTest
 *
 * How advanceToNextProblem moves a student through bridge-to-algebra, through a network
 * LMS_Client: the choice of each selection algorithm (Ordered in pa1-one-step, Random in
 * pa1-two-step, Remedial in int1-adding), moving on at the end of a section, a unit and the
 * curriculum, progress kept over a restart and the repair of damaged files.
 */
public class AdvanceRulesTest
{
	/**
	 * The folder is fresh and empty for each test, so files written by one test never reach the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	private TestServer		server_d;
	private LMS_Client		client_d;
	private CL_Student		student_d;
	private CL_School		school_d;

	@Before
	public void enrol() throws Exception
	{
		server_d = new TestServer(tmp_d.getRoot());
		client_d = server_d.client_d;
		// The student is the first entry of the class's list, and the school is taken from that
		// student so every later call uses the same school.
		student_d = (CL_Student)StudentWorkJobsTest.classWithStudent(client_d, "rules hs-30002").getStudentList().get(0);
		school_d = student_d.getSchool();
	}

	/** Advances, checks the statuses returned and gives the new problem's id. */
	private String advance(String problem_status, String activity_status) throws Exception
	{
		// Both status strings are checked before the new problem is read, so a wrong move fails
		// here and not on the problem id.
		LMS_Client.Problem_N_Activity_Status status = client_d.advanceToNextProblem(school_d, student_d, StudentWorkJobsTest.BTA);
		assertEquals(problem_status, status.problem_status_d);
		assertEquals(activity_status, status.activity_status_d);
		return StudentWorkJobsTest.problemId(client_d, student_d);
	}

	private String place(String unit, String section) throws Exception
	{
		// The (String)null casts select the create overloads that take a name, not the ones that
		// take a State. The unit and section are named by id alone.
		client_d.changeStudentPlacement(student_d, StudentWorkJobsTest.BTA, CL_Unit.create(unit, (String)null),
				CL_Section.create(section, (String)null), null, CL_Instructor.create("teacher1"), "placed");
		return StudentWorkJobsTest.problemId(client_d, student_d);
	}

	@Test
	public void orderedSectionInOrderOverARestartThenNewSection() throws Exception
	{
		assertEquals("pa1-apples", StudentWorkJobsTest.problemId(client_d, student_d));
		assertEquals("pa1-marbles", advance("New Problem", "Continue"));
		// Progress made before the restart has to survive it, since the next advance carries on
		// after pa1-marbles.
		client_d = server_d.restart();
		assertTrue(Arrays.asList("pa1-tickets-a", "pa1-tickets-b").contains(advance("New Problem", "Continue")));
		assertTrue(Arrays.asList("pa1-taxi", "pa1-gym", "pa1-phone").contains(advance("New Section", "Continue")));
	}

	@Test
	public void randomSectionAsksItsProblemCountThenNewUnit() throws Exception
	{
		String first = place("picture-algebra-1", "pa1-two-step");
		String second = advance("New Problem", "Continue");
		assertTrue(Arrays.asList("pa1-taxi", "pa1-gym", "pa1-phone").containsAll(Arrays.asList(first, second)));
		assertNotEquals(first, second);
		// After two problems in pa1-two-step, the next advance leaves the unit: the status is "New
		// Unit", the activity ends, and integers-1 starts at int1-elevator.
		assertEquals("int1-elevator", advance("New Unit", "End Activity"));
	}

	@Test
	public void remedialSectionPicksTheBestSkillMatchUpToItsRepeats() throws Exception
	{
		assertEquals("int1-elevator", place("integers-1", "int1-adding"));
		// The same problem comes back once before the section moves on to one of the three other
		// problems.
		assertEquals("int1-elevator", advance("New Problem", "Continue"));
		assertTrue(Arrays.asList("int1-cold", "int1-debt", "int1-dive").contains(advance("New Problem", "Continue")));
		assertEquals("int1-review-warmup", advance("New Section", "Continue"));
	}

	@Test
	public void lastSectionEndsTheCurriculum() throws Exception
	{
		assertEquals("int1-review-warmup", place("integers-1", "int1-review"));
		assertTrue(Arrays.asList("int1-review-bank", "int1-review-hike").contains(advance("New Problem", "Continue")));
		// The returned problem id is not used; only the statuses and the completion flag read
		// after the restart matter.
		advance("End Curriculum", "End Activity");
		client_d = server_d.restart();
		assertTrue(client_d.getStudentPosition(school_d, student_d, StudentWorkJobsTest.BTA).getStudentStatus(StudentWorkJobsTest.BTA).completed());
	}

	@Test
	public void damagedFilesAreRepairedFromTheLastAdvance() throws Exception
	{
		advance("New Problem", "Continue");
		Properties damaged = new Properties();
		damaged.setProperty("unit", "nowhere");
		// The student's curriculum file is overwritten with a single entry naming a unit that does
		// not exist.
		FileTransactionHandler.write(null, FileRosterData.studentDir("rules hs-30002", "ann") + "/bridge-to-algebra.properties", damaged);
		// The current problem still reads as pa1-marbles after the overwrite.
		assertEquals("pa1-marbles", StudentWorkJobsTest.problemId(client_d, student_d));
		assertTrue(client_d.checkStudentData(school_d, student_d, StudentWorkJobsTest.BTA));
		CL_StudentStatus status = client_d.getStudentPosition(school_d, student_d, StudentWorkJobsTest.BTA).getStudentStatus(StudentWorkJobsTest.BTA);
		assertFalse(status.completed());
		// Advancing again carries on from pa1-marbles into one of the two tickets problems.
		assertTrue(advance("New Problem", "Continue").startsWith("pa1-tickets-"));
	}
}
