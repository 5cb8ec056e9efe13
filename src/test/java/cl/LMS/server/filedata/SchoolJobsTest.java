/*
 * Runs the server in this JVM by pointing LMS_DATA_DIR at a temporary folder and calling
 * Startup.initialize. It then calls LMS_Client.create() or XMLRequestHandler directly, without a
 * TestServer or a network port. Each test sets the property before initialize.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_Client;
import cl.LMS.server.XMLRequestHandler;
import cl.LMS.exception.LMS_DuplicateSchool;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_School;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SchoolJobsTest
 *
 * Schools through a local LMS_Client: created, renamed with their data, and never duplicated.
 * What a school holds is read back in SchoolClientJobsTest. A message that names a document type
 * is answered without the server reading it.
 */
public class SchoolJobsTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void createReadRenameSchool() throws Exception
	{
		// A system property applies to the whole JVM, so each test sets it again to its own
		// folder.
		System.setProperty("LMS_DATA_DIR", tmp_d.getRoot().getPath());
		new Startup().initialize();
		LMS_Client client = LMS_Client.create();

		CL_School.State state = new CL_School.State();
		state.setSchoolName("Sample HS");
		state.setSchoolCity("Pittsburgh");
		state.addSchoolCurriculum(CL_CurriculumLicense.createLicense(CL_Curriculum.create("bridge-to-algebra"), "site", "30", "01/01/2020", "12/31/2099"));
		CL_School school = client.createNewSchool("sample hs-10001", state);
		try
		{
			// A second create with the same id must throw LMS_DuplicateSchool.
			client.createNewSchool("sample hs-10001", state);
			fail("duplicate school created");
		}
		catch (LMS_DuplicateSchool e)
		{
		}

		CL_School other = client.createNewSchool("other-10002", state);
		CL_School.State update = new CL_School.State();
		update.setSchoolName("Renamed HS");
		// Renaming changes the id of the school object passed in.
		client.updateSchool(school, update, "renamed hs-10003");
		assertEquals("renamed hs-10003", school.getId());
		// A null new id keeps the current one.
		client.updateSchool(school, update, null);
		assertEquals("renamed hs-10003", school.getId());
		try
		{
			// Renaming onto an id that is already taken is refused with LMS_DuplicateSchool.
			client.updateSchool(other, update, "renamed hs-10003");
			fail("school renamed onto an existing one");
		}
		catch (LMS_DuplicateSchool e)
		{
		}

		// The old id is gone, and other-10002 is listed first although it was created second.
		assertEquals(Arrays.asList("other-10002", "renamed hs-10003"), client.getAllSchoolIDs());
		CL_School.State loaded = client.getSchoolInfo("renamed hs-10003").getInternalState();
		assertEquals("Renamed HS", loaded.getSchoolName());
		assertEquals("Pittsburgh", loaded.getSchoolCity());
		// The licence given at creation is still there, although the update carried none.
		assertEquals(1, loaded.getLicensedCurricula().size());
	}

	@Test
	public void messageNamingADocumentTypeIsAnswered() throws Exception
	{
		System.setProperty("LMS_DATA_DIR", tmp_d.getRoot().getPath());
		new Startup().initialize();
		// The message starts with a DOCTYPE that names an external DTD; the handler must still
		// answer with LMS_OK.
		String response = new XMLRequestHandler().handleMessage("<!DOCTYPE LMS:Message SYSTEM \"lms-message.dtd\">"
				+ "<LMS:Message type=\"GetAllSchoolIds\" ></LMS:Message>");
		assertTrue(response, response.contains("\"LMS_OK\""));
	}
}
