/*
 * Drives the school jobs through the client that a TestServer holds, then calls server_d.restart()
 * and checks the data through the new client it returns. Each test gets its own temporary folder
 * and server from the @Before method, so no data carries from one test to the next. Tests compare
 * curriculum lists by reducing them to ids with the ids helper.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_Client;
import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_Instructor;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;
import cl.common.CL_Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SchoolClientJobsTest
 *
 * The school jobs through a network LMS_Client against a started server, and what they write read
 * back after the server restarts. Duplicate schools and renames are in SchoolJobsTest.
 */
public class SchoolClientJobsTest
{
	/**
	 * A new folder is made for each test and removed after it; its root is handed to TestServer.
	 */
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	/**
	 * Replaced before every test; after a restart the tests use the client that restart() returns,
	 * not server_d.client_d.
	 */
	private TestServer server_d;

	@Before
	public void startServer() throws Exception
	{
		server_d = new TestServer(tmp_d.getRoot());
	}

	/**
	 * Maps each CL_Curriculum to getId() and keeps list order, so lists can be compared with
	 * Arrays.asList; an empty list gives an empty list.
	 */
	private static List ids(List curricula)
	{
		List ids = new ArrayList();
		for (Iterator i = curricula.iterator(); i.hasNext(); )
			ids.add(((CL_Curriculum)i.next()).getId());
		return ids;
	}

	@Test
	public void createAndUpdateSchoolSurviveRestart() throws Exception
	{
		CL_School.State state = new CL_School.State();
		state.setSchoolName("North HS");
		state.setSchoolDistrict("Allegheny");
		state.addSchoolPreference("color", "green");
		// Only the instructor policy is set, which is why the student policy is expected to read
		// back as null after the restart.
		state.setInstructorPasswordPolicy(CL_PasswordPolicy.create(Boolean.TRUE, "8", "60", "5", Boolean.TRUE, "20", "10"));
		CL_School school = server_d.client_d.createNewSchool("north hs-20001", state);
		// Read before the update, to show that the create itself stored the district.
		assertEquals("Allegheny", server_d.client_d.getSchoolInfo("north hs-20001").getInternalState().getSchoolDistrict());
		CL_School.State update = new CL_School.State();
		update.setSchoolName("North High");
		update.setSchoolCity("Erie");
		update.setSchoolDistrict("Erie County");
		// The update leaves out the preference and the password policy, yet both are still found
		// after the restart, so fields left unset in an update are kept; null as the new id keeps
		// the current one.
		server_d.client_d.updateSchool(school, update, null);

		LMS_Client client = server_d.restart();
		assertEquals(Arrays.asList("north hs-20001"), client.getAllSchoolIDs());
		CL_School.State loaded = client.getSchoolInfo("north hs-20001").getInternalState();
		assertEquals("North High", loaded.getSchoolName());
		assertEquals("Erie County", loaded.getSchoolDistrict());
		assertEquals("Erie", loaded.getSchoolCity());
		CL_School prefs = client.getSchoolPreferences("north hs-20001");
		assertEquals("green", prefs.getInternalState().getSchoolPreferences().getProperty("color"));
		// The "8" given second to CL_PasswordPolicy.create comes back as the Integer 8 from
		// getMininumLength.
		assertEquals(Integer.valueOf(8), prefs.getInstructorPasswordPolicy().getMininumLength());
		assertNull(prefs.getStudentPasswordPolicy());
	}

	@Test
	public void ttLogSurvivesRestart() throws Exception
	{
		CL_School school = TestServer.createSchool(server_d.client_d, "log hs-20002");
		server_d.client_d.putTTLog(school, CL_Instructor.create("teacher1"), "a < b & c");
		server_d.client_d.putTTLog(school, CL_Instructor.create("teacher2"), "second");
		String log = server_d.restart().getTTLog(school);
		// The (?s) flag lets .* cross lines; entries must appear in the order they were written,
		// each ending in " login: text" and a newline, with the "<" and "&" returned as written.
		assertTrue(log, log.matches("(?s).* teacher1: a < b & c\n.* teacher2: second\n"));
	}

	@Test
	public void expiredLicenceWarnsAndStaysExpired() throws Exception
	{
		CL_Curriculum bta = CL_Curriculum.create("bridge-to-algebra");
		CL_School.State state = new CL_School.State();
		state.setSchoolName("Old HS");
		// The licence ran from 2000 to 2001, so it has expired.
		state.addSchoolCurriculum(CL_CurriculumLicense.createLicense(bta, "site", "30", "01/01/2000", "12/31/2001"));
		CL_School school = server_d.client_d.createNewSchool("old hs-20003", state);

		// The expired curriculum is still listed, and this call also sets the warning on the
		// school object it is given, so it must come before the read of the warning.
		assertEquals(Arrays.asList("bridge-to-algebra"), ids(server_d.client_d.getAllCurriculaNames(school)));
		String warning = school.getInternalState().getLicenseWarningMessage();
		assertTrue(warning, warning.startsWith("The licenses of these curricula have expired:<BR><UL><UL><LI>Bridge to Algebra</LI>"));
		assertTrue(server_d.client_d.getSchoolInfo("old hs-20003").isExpiredCurriculum(bta));

		// A school from TestServer.createSchool lists bridge-to-algebra (see the custom curriculum
		// test), and here its licence must not count as expired.
		CL_School current = TestServer.createSchool(server_d.client_d, "new hs-20004");
		// Called only to fill in the warning, which must then stay null.
		server_d.client_d.getAllCurriculaNames(current);
		assertNull(current.getInternalState().getLicenseWarningMessage());
		assertFalse(server_d.client_d.getSchoolInfo("new hs-20004").isExpiredCurriculum(bta));
	}

	@Test
	public void customCurriculumCreatedAndRemoved() throws Exception
	{
		CL_School school = TestServer.createSchool(server_d.client_d, "custom hs-20005");
		CL_Curriculum.State state = new CL_Curriculum.State();
		state.setCurriculumName("My Integers");
		// The cast picks the String overload of create; the unit's name is null here, yet it reads
		// back as "Integers 1" below.
		state.addUnit(CL_Unit.create("integers-1", (String)null));
		CL_Curriculum custom = server_d.client_d.createCustomCurriculum(school, state);
		// The id is made from the curriculum name, so "My Integers" becomes "my-integers".
		assertEquals("my-integers", custom.getId());

		LMS_Client client = server_d.restart();
		// The custom curriculum comes after the licensed one.
		assertEquals(Arrays.asList("bridge-to-algebra", "my-integers"), ids(client.getAllCurriculaNames(school)));
		// Looked up through a new CL_Curriculum that carries only the id, not through the object
		// returned at creation.
		CL_Unit unit = (CL_Unit)client.getCurriculumComponents(CL_Curriculum.create("my-integers")).getUnits().get(0);
		assertEquals("Integers 1", unit.getUnitName());

		client.removeCustomCurriculum(school, custom);
		assertEquals(Arrays.asList("bridge-to-algebra"), ids(client.getAllCurriculaNames(school)));
		// After removal the lookup must throw an LMS_Exception; reaching fail means the curriculum
		// was still served.
		try
		{
			client.getCurriculumComponents(CL_Curriculum.create("my-integers"));
			fail("removed curriculum still served");
		}
		catch (LMS_Exception expected)
		{
		}
	}
}
