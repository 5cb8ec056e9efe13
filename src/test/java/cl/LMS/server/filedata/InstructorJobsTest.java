/*
 * Each test starts a fresh server in its own temporary folder and creates the school "north
 * hs-20001" with a custom instructor password policy. It then adds teacher1 with password Pw1
 * before driving the instructor jobs through the client. server_d.restart gives a client to a
 * server reopened over the same folder, so anything read through it came back from disk.
 * newInstructor and ids are package-visible so the other job tests build instructors and compare
 * entity lists the same way.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_Client;
import cl.LMS.exception.LMS_DisabledLogin;
import cl.LMS.exception.LMS_DuplicateInstructor;
import cl.LMS.exception.LMS_InvalidLogin;
import cl.LMS.exception.LMS_InvalidPassword;
import cl.common.CL_Class;
import cl.common.CL_ClassEntity;
import cl.common.CL_Instructor;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * InstructorJobsTest
 *
 * The instructor jobs through a network LMS_Client against a started server, in a school whose
 * instructor policy disables a login for 15 minutes.
 */
public class InstructorJobsTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	private TestServer server_d;
	private LMS_Client client_d;
	private CL_School school_d;
	private CL_Instructor teacher_d;

	@Before
	public void startServer() throws Exception
	{
		// Kept beside its client so a test can restart the server over the same data.
		server_d = new TestServer(tmp_d.getRoot());
		client_d = server_d.client_d;
		CL_School.State state = new CL_School.State();
		state.setSchoolName("North HS");
		state.setInstructorPasswordPolicy(CL_PasswordPolicy.create(Boolean.FALSE, null, null, null, Boolean.FALSE, null, "15"));
		school_d = client_d.createNewSchool("north hs-20001", state);
		teacher_d = newInstructor(client_d, school_d, "teacher1", "Pw1");
	}

	/**
	 * Every instructor gets the same names and the TEACHER privilege; only login and password
	 * differ, so a repeated login is the only way two calls clash.
	 */
	static CL_Instructor newInstructor(LMS_Client client, CL_School school, String login, String password) throws Exception
	{
		CL_Instructor.State state = new CL_Instructor.State();
		state.setSchool(school);
		state.setFirstName("Ada");
		state.setLastName("Byron");
		state.setLogin(login);
		state.setPassword(password);
		state.setPrivilege("TEACHER");
		return client.putNewInstructor(state);
	}

	/**
	 * Entity ids in list order, for comparing against Arrays.asList.
	 */
	static List ids(List entities)
	{
		List ids = new ArrayList();
		for (Iterator i = entities.iterator(); i.hasNext(); )
			ids.add(((CL_ClassEntity)i.next()).getId());
		return ids;
	}

	@Test
	public void putNewInstructorAndGetAllInstructorsSurviveRestart() throws Exception
	{
		try
		{
			// The login from setUp with another password is refused as a duplicate, and the
			// restart below still finds one instructor.
			newInstructor(client_d, school_d, "teacher1", "other");
			fail("duplicate instructor created");
		}
		catch (LMS_DuplicateInstructor e)
		{
		}
		// Reading through the restarted server's client shows that the login became the id and the
		// password was stored as given.
		List all = server_d.restart().getAllInstructors(school_d);
		assertEquals(1, all.size());
		CL_Instructor loaded = (CL_Instructor)all.get(0);
		assertEquals("teacher1", loaded.getId());
		assertEquals("teacher1", loaded.getLogin());
		assertEquals("Pw1", loaded.getPassword());
		assertEquals("Byron", loaded.getLastName());
		assertEquals("TEACHER", loaded.getPrivilege());
	}

	@Test
	public void validateInstructor() throws Exception
	{
		CL_Instructor valid = client_d.validateInstructor(school_d, "teacher1", "Pw1");
		assertEquals("teacher1", valid.getId());
		assertEquals("Ada", valid.getFirstName());
		assertEquals("PasswordOK", valid.getPasswordStatus());
		// The four-argument form with "TT" accepts the same login and password.
		assertEquals("teacher1", client_d.validateInstructor(school_d, "teacher1", "Pw1", "TT").getId());
		try
		{
			// "pw1" differs from "Pw1" only in case, and it is refused.
			client_d.validateInstructor(school_d, "teacher1", "pw1");
			fail("wrong password accepted");
		}
		catch (LMS_InvalidPassword e)
		{
		}
		try
		{
			client_d.validateInstructor(school_d, "nobody", "Pw1");
			fail("unknown login accepted");
		}
		catch (LMS_InvalidLogin e)
		{
		}
		// With READ_ONLY set, an unknown login with any password comes back as an instructor whose
		// id is that login. The property is cleared in finally so later tests in this JVM run
		// without it.
		System.setProperty("READ_ONLY", "true");
		try
		{
			assertEquals("nobody", client_d.validateInstructor(school_d, "nobody", "x").getId());
		}
		finally
		{
			System.clearProperty("READ_ONLY");
		}
	}

	@Test
	public void updateInstructor() throws Exception
	{
		newInstructor(client_d, school_d, "teacher2", "Pw2");
		CL_Instructor.State taken = new CL_Instructor.State();
		taken.setLogin("teacher2");
		try
		{
			client_d.updateInstructor(teacher_d, taken);
			fail("login of another instructor taken");
		}
		catch (LMS_DuplicateInstructor e)
		{
		}
		// This update sets only the first name and the login; the password stays Pw1.
		CL_Instructor.State update = new CL_Instructor.State();
		update.setFirstName("Grace");
		update.setLogin("grace");
		client_d.updateInstructor(teacher_d, update);
		// The new login with the old password validates to id teacher1, so renaming the login
		// leaves the id as it was.
		CL_Instructor valid = server_d.restart().validateInstructor(school_d, "grace", "Pw1");
		assertEquals("teacher1", valid.getId());
		assertEquals("Grace", valid.getFirstName());
	}

	@Test
	public void updateInstructorPassword() throws Exception
	{
		// After the change, the new password validates and the old one is refused.
		client_d.updateInstructorPassword(teacher_d, "New2");
		assertEquals("teacher1", client_d.validateInstructor(school_d, "teacher1", "New2").getId());
		try
		{
			client_d.validateInstructor(school_d, "teacher1", "Pw1");
			fail("old password accepted");
		}
		catch (LMS_InvalidPassword e)
		{
		}
	}

	@Test
	public void disableInstructorLogin() throws Exception
	{
		client_d.disableInstructorLogin("teacher1", school_d);
		try
		{
			client_d.validateInstructor(school_d, "teacher1", "Pw1");
			fail("disabled login accepted");
		}
		catch (LMS_DisabledLogin e)
		{
		}
	}

	@Test
	public void deleteInstructorLeavesItsClasses() throws Exception
	{
		CL_Instructor other = newInstructor(client_d, school_d, "teacher2", "Pw2");
		CL_Class clazz = ClassJobsTest.newClass(client_d, school_d, "1st", teacher_d);
		CL_Class.State add = new CL_Class.State();
		add.addInstructor(other);
		client_d.updateClassInstructor(clazz, add);
		// Deleting teacher1 keeps the class, whose instructor list then holds only teacher2.
		client_d.deleteInstructor(teacher_d);
		assertEquals(Arrays.asList("teacher2"), ids(client_d.getAllInstructors(school_d)));
		assertEquals(Arrays.asList("teacher2"), ids(((CL_Class)client_d.getAllClasses(school_d).get(0)).getInstructorList()));
	}
}
