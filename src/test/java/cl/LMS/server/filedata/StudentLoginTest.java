/*
 * Builds a school with a student password policy, a class taught by teacher1 and the student ann,
 * then has each test call loginStudent through login() or refused(). refused() expects one exact
 * exception class. setDaysAgo and the curricula test change records on disk with
 * FileTransactionHandler, bypassing the client, so the time rules and the completed rule can be
 * reached without waiting.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_Client;
import cl.LMS.exception.LMS_CompletedCurriculum;
import cl.LMS.exception.LMS_DisabledAccount;
import cl.LMS.exception.LMS_DisabledLogin;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidLogin;
import cl.LMS.exception.LMS_InvalidPassword;
import cl.LMS.exception.LMS_InvalidPasswordContent;
import cl.LMS.exception.LMS_StudentLockException;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;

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
 * StudentLoginTest
 *
 * The rules of loginStudent, through a network LMS_Client against a started server, for the
 * student ann of a class of bridge-to-algebra. The school's student policy asks for 6
 * characters and disables a login for 15 minutes, an account after 30 days without login and a
 * password after 30 days; the times that must have passed are set by writing the dates into the
 * student's record (FileRosterData.studentPath, milliseconds) through FileTransactionHandler.
 */
public class StudentLoginTest
{
	private static final String	SCHOOL = "north hs-20001";
	/**
	 * Milliseconds per day, 24*60*60*1000 = 86,400,000; the L keeps the math in long, so 31 days,
	 * 2,678,400,000, does not overflow an int.
	 */
	private static final long	DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	private TestServer server_d;
	private LMS_Client client_d;
	private CL_School school_d;
	private CL_Class class_d;

	@Before
	public void startServer() throws Exception
	{
		server_d = new TestServer(tmp_d.getRoot());
		client_d = server_d.client_d;
		CL_School.State state = new CL_School.State();
		state.setSchoolName("North HS");
		// The minimum length of 6 is why "abc" is refused in passwordBreakingThePolicy.
		state.setStudentPasswordPolicy(CL_PasswordPolicy.create(Boolean.FALSE, "6", "30", null, Boolean.FALSE, "30", "15"));
		state.addSchoolCurriculum(CL_CurriculumLicense.createLicense(CL_Curriculum.create("bridge-to-algebra"), "site", "30", "01/01/2020", "12/31/2099"));
		school_d = client_d.createNewSchool(SCHOOL, state);
		class_d = ClassJobsTest.newClass(client_d, school_d, "1st", InstructorJobsTest.newInstructor(client_d, school_d, "teacher1", "Pw1"));
		// The answer is not checked here; StudentJobsTest covers that.
		client_d.addStudentsToClass(class_d, StudentJobsTest.states(new String[] { "ann" }));
	}

	private LMS_Client.Student_N_Curricula login(String login, String password, boolean check_locks) throws Exception
	{
		// Passes a null curriculum; check_locks decides whether a student lock is checked.
		return client_d.loginStudent(school_d, login, password, null, check_locks);
	}

	private void refused(String login, String password, Class refusal) throws Exception
	{
		try
		{
			login(login, password, false);
			fail("login accepted");
		}
		catch (LMS_Exception e)
		{
			// The classes are compared for equality, so a subclass of the expected exception fails
			// the test.
			assertEquals(refusal, e.getClass());
		}
	}

	/** Sets a date of ann's record to that many days ago. */
	private void setDaysAgo(String key, int days) throws Exception
	{
		// For example, 31 days stores the current time minus 2,678,400,000 milliseconds.
		String path = FileRosterData.studentPath(SCHOOL, "ann");
		// Read, change and write back, so the record's other keys are kept.
		Properties record = FileTransactionHandler.read(null, path);
		record.setProperty(key, String.valueOf(System.currentTimeMillis() - days * DAY));
		FileTransactionHandler.write(null, path, record);
	}

	/**
	 * Maps each CL_Curriculum to its id in order, for comparison with Arrays.asList.
	 */
	private static List ids(List curricula)
	{
		List ids = new ArrayList();
		for (Iterator i = curricula.iterator(); i.hasNext(); )
			ids.add(((CL_Curriculum)i.next()).getId());
		return ids;
	}

	/** The first password given is stored, over a restart too; the student's curriculum is active. */
	@Test
	public void goodLoginSurvivesRestart() throws Exception
	{
		// The first password given is taken as ann's password, and the status is PasswordOK.
		LMS_Client.Student_N_Curricula first = login("ann", "Secret1", false);
		assertEquals("ann", first.student.getId());
		assertEquals("ANN", first.student.getFirstName());
		assertEquals("PasswordOK", first.student.getPasswordStatus());
		assertEquals(Arrays.asList("bridge-to-algebra"), ids(first.activeCurriculaList));
		// Calls after the restart use the new client.
		client_d = server_d.restart();
		refused("ann", "Secret2", LMS_InvalidPassword.class);
		// The stored password in lower case is accepted, so the check ignores case.
		assertEquals("ann", login("ann", "secret1", false).student.getId());
	}

	@Test
	public void unknownLogin() throws Exception
	{
		refused("nobody", "Secret1", LMS_InvalidLogin.class);
	}

	@Test
	public void wrongPassword() throws Exception
	{
		login("ann", "Secret1", false);
		refused("ann", "Secret2", LMS_InvalidPassword.class);
	}

	/** Not stored either: a good password still logs in afterwards. */
	@Test
	public void passwordBreakingThePolicy() throws Exception
	{
		// The refused password is not stored, which is why the next login can set a new one.
		refused("ann", "abc", LMS_InvalidPasswordContent.class);
		login("ann", "Secret1", false);
	}

	@Test
	public void studentLock() throws Exception
	{
		// Logging in with check_locks true locks the student, so a second such login throws; with
		// false the lock is not checked.
		login("ann", null, true);
		try
		{
			login("ann", null, true);
			fail("locked student logged in");
		}
		catch (LMS_StudentLockException e)
		{
		}
		login("ann", null, false);
	}

	/**
	 * Two more curricula (custom ones, written as FileCurriculumData reads them) come through the
	 * class: extra-a licensed and inactive, extra-b active but with an expired licence.
	 */
	@Test
	public void activeInactiveExpiredAndCompletedCurricula() throws Exception
	{
		// Writes extra-a and extra-b as custom curricula, each with the name Extra and the single
		// unit integers-1.
		for (int i = 0; i < 2; i++)
		{
			Properties custom = new Properties();
			custom.setProperty("name", "Extra");
			custom.setProperty("type", "custom");
			custom.setProperty("unit.count", "1");
			custom.setProperty("unit.0", "integers-1");
			FileTransactionHandler.write(null, FileTransactionHandler.customCurriculumPath(i == 0 ? "extra-a" : "extra-b"), custom);
		}
		CL_School.State licenses = new CL_School.State();
		licenses.setSchoolName("North HS");
		licenses.addSchoolCurriculum(CL_CurriculumLicense.createLicense(CL_Curriculum.create("bridge-to-algebra"), "site", "30", "01/01/2020", "12/31/2099"));
		licenses.addSchoolCurriculum(CL_CurriculumLicense.createLicense(CL_Curriculum.create("extra-a"), "site", "30", "01/01/2020", "12/31/2099"));
		// extra-b's licence ended in 2001, so it has expired.
		licenses.addSchoolCurriculum(CL_CurriculumLicense.createLicense(CL_Curriculum.create("extra-b"), "site", "30", "01/01/2000", "12/31/2001"));
		client_d.updateSchool(school_d, licenses, null);
		CL_Class.State flags = new CL_Class.State();
		flags.addCurriculumFlags(ClassJobsTest.flags("extra-a", "INACTIVE", Boolean.FALSE));
		flags.addCurriculumFlags(ClassJobsTest.flags("extra-b", "ACTIVE", Boolean.FALSE));
		client_d.updateClass(class_d, flags);

		LMS_Client.Student_N_Curricula login = login("ann", null, false);
		// extra-b is in neither list although it is flagged ACTIVE: its expired licence keeps it
		// out.
		assertEquals(Arrays.asList("bridge-to-algebra"), ids(login.activeCurriculaList));
		assertEquals(Arrays.asList("extra-a"), ids(login.inactiveCurriculaList));

		// Ann's record for one curriculum, in her student folder, is marked completed; asking to
		// enter that curriculum must then throw LMS_CompletedCurriculum.
		String path = FileRosterData.studentDir(SCHOOL, "ann") + "/bridge-to-algebra.properties";
		Properties record = FileTransactionHandler.read(null, path);
		record.setProperty("completed", "true");
		FileTransactionHandler.write(null, path, record);
		try
		{
			client_d.loginStudent(school_d, "ann", null, "bridge-to-algebra", false);
			fail("completed curriculum entered");
		}
		catch (LMS_CompletedCurriculum e)
		{
		}
	}

	@Test
	public void disabledLogin() throws Exception
	{
		client_d.disableStudentLogin("ann", school_d);
		// Refused with LMS_DisabledLogin even though no password is given.
		refused("ann", null, LMS_DisabledLogin.class);
	}

	@Test
	public void disabledAccount() throws Exception
	{
		// One day past the 30 days without a login allowed by the policy.
		setDaysAgo("last_login", 31);
		refused("ann", null, LMS_DisabledAccount.class);
	}

	@Test
	public void passwordChangeRequiredAfterLifespan() throws Exception
	{
		login("ann", "Secret1", false);
		setDaysAgo("password_changed", 31);
		// The login still succeeds, but 31 days after the password change, past the 30-day
		// lifespan, the status asks for a new password.
		assertEquals("PasswordChangeRequired", login("ann", "Secret1", false).student.getPasswordStatus());
	}
}
