/*
 * Starts one server for the whole class in a temporary folder. Through its network client, it
 * checks the curriculum, problem, unit text, system path and version jobs against fixed values of
 * the shipped bridge-to-algebra curriculum. The server and client are static, set up once in
 * startServer, and shared by every test. So each test runs against the same server and data
 * folder, in whatever order JUnit picks.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cl.LMS.client.LMS_Client;
import cl.common.CL_Curriculum;
import cl.common.CL_Problem;
import cl.common.CL_School;
import cl.common.CL_Section;
import cl.common.CL_Unit;
import cl.common.PlatformType;
import cl.common.ProblemType;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CurriculumJobsTest
 *
 * The curriculum jobs through a network LMS_Client against a started server, checked against the
 * shipped bridge-to-algebra curriculum, system paths and version info.
 */
public class CurriculumJobsTest
{
	/**
	 * A ClassRule so the folder lives until after the last test; a per-test Rule would delete it
	 * while the static server still uses it.
	 */
	@ClassRule
	public static TemporaryFolder tmp_d = new TemporaryFolder();
	/**
	 * The one client of the shared server, set only in startServer.
	 */
	private static LMS_Client client_d;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// TestServer starts a server over the folder root, and its client_d is already connected
		// to it.
		client_d = new TestServer(tmp_d.getRoot()).client_d;
	}

	@Test
	public void getCurriculumComponents() throws Exception
	{
		// The argument carries only the curriculum id; the units and sections are read from what
		// comes back.
		CL_Curriculum cur = client_d.getCurriculumComponents(CL_Curriculum.create("bridge-to-algebra"));
		// Index 1 is the second of the two units, so this also checks the order the units arrive
		// in.
		CL_Unit unit = (CL_Unit)cur.getUnits().get(1);
		assertEquals("integers-1", unit.getId());
		assertEquals("Integers 1", unit.getUnitName());
		assertEquals(2, cur.getUnits().size());
		CL_Section section = (CL_Section)unit.getSections().get(1);
		assertEquals("int1-review", section.getId());
		assertEquals("Integer Review", section.getSectionName());
		// The section at list index 1 has sequence number 1, so here the numbering matches the
		// list position rather than starting at 1.
		assertEquals(1, section.getSequenceNumber());
	}

	@Test
	public void getProblemsForSection() throws Exception
	{
		// The section is sent with its id only; the server finds its three problems by that id.
		List problems = client_d.getProblemsForSection(CL_Section.create("pa1-two-step", (String)null));
		assertEquals(3, problems.size());
		CL_Problem gym = (CL_Problem)problems.get(1);
		// This job gives problem ids in upper case, while FileCurriculumDataTest reads the same
		// problems with lower-case ids from loadSection.
		assertEquals("PA1-GYM", gym.getId());
		assertEquals("Gym", gym.getProblemName());
		assertSame(ProblemType.STANDARD, gym.getProblemType());
		assertEquals("A gym costs 10 dollars to join and 5 per visit; Dan paid 40.", gym.getProblemDescription());
	}

	@Test
	public void getProblemSolutionInitialStateAndQuantityLabels() throws Exception
	{
		// The problem is named by the upper-case id, the form getProblemsForSection returns.
		CL_Problem problem = CL_Problem.create("PA1-APPLES");
		assertEquals("x + 3 = 7, so x = 4", client_d.getProblemSolution(problem));
		assertEquals("(equation \"x + 3 = 7\")", client_d.getProblemInitialState(problem));
		assertEquals("x: apples Ann had at first", client_d.getProblemQuantityLabels(problem));
	}

	@Test
	public void getUnitIntroductionSummary() throws Exception
	{
		CL_Curriculum cur = client_d.getCurriculumComponents(CL_Curriculum.create("bridge-to-algebra"));
		CL_Unit unit = (CL_Unit)cur.getUnits().get(0);
		// Nothing is taken from the return value; the texts are filled into the curriculum object
		// passed, which the next lines read through findCurriculum_Unit.
		client_d.getUnitIntroductionSummary(cur, unit);
		assertEquals("In this unit you will use pictures to write and solve equations.", cur.findCurriculum_Unit(unit).getIntroductionText());
		assertEquals("You can now solve one-step and two-step equations.", cur.findCurriculum_Unit(unit).getSummaryText());
	}

	@Test
	public void getSystemPaths() throws Exception
	{
		String paths = client_d.getSystemPaths(CL_School.create("any"));
		// The answer is one string of name=value lines, trimmed of outer whitespace before the
		// comparison.
		assertEquals("TutorHome=tutor\nCurriculumHome=tutor/curricula\nHelpHome=tutor/help\nLogHome=tutor/logs", paths.trim());
	}

	@Test
	public void checkApplicationVersion() throws Exception
	{
		// The version 2009.3.1 gets null back, while 2009.2.0 gets a status and the address of the
		// 2009.3.1 package.
		assertNull(client_d.checkApplicationVersion(PlatformType.LINUX, "bin", "LMS 2009.3.1", false, null));
		LMS_Client.VersionStatusInfo info = client_d.checkApplicationVersion(PlatformType.LINUX, "bin", "LMS 2009.2.0", false, null);
		assertEquals("LVM", info.status_d);
		assertEquals("http://updates.example.com/lms/bin-linux-2009.3.1.zip", info.URL_d);
		// above the maximum 2009.99.99, though "100" sorts before "99" as text
		assertEquals("FVM", client_d.checkApplicationVersion(PlatformType.LINUX, "bin", "LMS 2009.100.0", false, null).status_d);
	}
}
