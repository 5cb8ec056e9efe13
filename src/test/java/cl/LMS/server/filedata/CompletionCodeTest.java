package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cl.LMS.client.LMS_Client;
import cl.LMS.server.LMS_Advance_Utils;
import cl.common.CL_Student;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CompletionCodeTest
 *
 * With USE_COMPLETION_CODES set (AdvanceToNextProblem keeps it on once seen, hence a class of its
 * own), an advance in a section whose codes come per problem answers with a completion code that
 * holds the instructor code of the problem left.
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
}
