package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cl.LMS.client.LMS_Client;
import cl.LMS.server.LMS_Advance_Utils;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CompletionCodeTest
 *
 * With USE_COMPLETION_CODES set (AdvanceToNextProblem keeps it on once seen, hence a class of its
 * own), an advance in a section whose codes come per problem answers with a completion code that
 * holds the instructor code of the problem left; one within a section coded at its end, with none.
 */
public class CompletionCodeTest
{
	static
	{
		System.setProperty("USE_COMPLETION_CODES", "true");
	}

	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void completionCodeOfEachProblem() throws Exception
	{
		LMS_Client client = new TestServer(tmp_d.getRoot()).client_d;
		CL_Student student = (CL_Student)StudentWorkJobsTest.classWithStudent(client, "codes hs-30003").getStudentList().get(0);
		String code = client.advanceToNextProblem(student.getSchool(), student, StudentWorkJobsTest.BTA).completion_code_d;
		assertTrue(code, code.length() >= 12);
		// the code of the problem left, by its name in upper case as AdvanceToNextProblem passes it
		assertTrue(code, code.contains(LMS_Advance_Utils.generateInstructorCompletionCode("APPLES", "problem")));
		assertEquals("pa1-marbles", StudentWorkJobsTest.problemId(client, student));
	}

	/** In a section whose code comes at its end, an advance within it is kept and has no code. */
	@Test
	public void advanceWithinASectionCodedAtItsEnd() throws Exception
	{
		LMS_Client client = new TestServer(tmp_d.getRoot()).client_d;
		CL_Student student = (CL_Student)StudentWorkJobsTest.classWithStudent(client, "codes hs-30004").getStudentList().get(0);
		client.changeStudentPlacement(student, StudentWorkJobsTest.BTA, CL_Unit.create("picture-algebra-1", (String)null),
				CL_Section.create("pa1-two-step", (String)null), CL_Problem.create("pa1-taxi"), CL_Instructor.create("teacher1"), "moved");
		LMS_Client.Problem_N_Activity_Status status = client.advanceToNextProblem(student.getSchool(), student, StudentWorkJobsTest.BTA);
		assertEquals("New Problem", status.problem_status_d);
		assertNull(status.completion_code_d);
		String problem = StudentWorkJobsTest.problemId(client, student);
		assertTrue(problem, problem.equals("pa1-gym") || problem.equals("pa1-phone"));
	}
}
