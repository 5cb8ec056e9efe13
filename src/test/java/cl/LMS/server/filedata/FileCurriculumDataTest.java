/*
 * Reads the shipped curriculum straight through FileCurriculumData, with no server or client in
 * between. Each test gets a fresh temporary folder and a FileTransactionHandler built over it
 * before the data object. The tests check what the network jobs do not show: that a load returns a
 * new copy, how executables are filtered by platform, how equivalent sets and a remedial section
 * come back, and that an unknown curriculum throws. ids reduces a problem list to its ids so whole
 * orders compare as one string.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.server.LMS_Advance_Utils;
import cl.LMS.server.Remedial;
import cl.common.CL_Problem;
import cl.common.CL_ProblemList;
import cl.common.CL_ProblemSet;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.PlatformType;
import cl.common.ProblemType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileCurriculumDataTest
 *
 * What the jobs do not show of the shipped curriculum: each load of a section is a fresh copy,
 * executables by platform, equivalent sets and the remedial problem list as LMS_Advance_Utils
 * compiles them, and an unknown curriculum refused. The jobs themselves are in CurriculumJobsTest.
 */
public class FileCurriculumDataTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	private FileCurriculumData data_d;

	@Before
	public void setUp() throws Exception
	{
		// The handler is built and dropped, but it is made before FileCurriculumData, so whatever
		// its constructor sets up over the folder is in place for the loads.
		new FileTransactionHandler(tmp_d.getRoot().getPath());
		data_d = new FileCurriculumData();
	}

	/**
	 * Keeps list order; any element that is not a CL_Problem fails the cast.
	 */
	private static List ids(List problems)
	{
		List ids = new ArrayList();
		for (Iterator i = problems.iterator(); i.hasNext(); )
			ids.add(((CL_Problem)i.next()).getId());
		return ids;
	}

	@Test
	public void sectionLoadsAsAFreshCopyWithItsSkillsAndExecutables() throws Exception
	{
		// The section is asked for in upper case here and in lower case two lines below, and both
		// find it.
		CL_Section section = data_d.loadSection(null, "PA1-TWO-STEP");
		assertEquals("[pa1-taxi, pa1-gym, pa1-phone]", ids(section.getProblemList()).toString());
		// Clearing the returned list and then reloading still gives 3 problems, so a load never
		// hands out a list shared with earlier callers.
		section.getProblemList().clear();
		assertEquals(3, data_d.loadSection(null, "pa1-two-step").getProblemList().size());
		CL_SectionSkill skill = (CL_SectionSkill)section.getSectionSkills().get(0);
		assertEquals("two-step-equations", skill.getSkill().getId());
		assertEquals(2, skill.getSectionSubskills().size());
		// Filtering by OSX leaves 1 of the section's executables; a null platform returns all 3.
		assertEquals(1, data_d.loadSectionExecutables(null, section, PlatformType.OSX).size());
		assertEquals(3, data_d.loadSectionExecutables(null, section, null).size());
	}

	@Test
	public void equivalentSetsAndTheRemedialProblemList() throws Exception
	{
		CL_ProblemSet ordered = data_d.loadSection(null, "pa1-one-step").getProblemSet();
		// The ordered set's members are lists; the first entry of the third one is the problem
		// standing for the two tickets variants.
		CL_Problem tickets = (CL_Problem)((List)ordered.getMembers().get(2)).get(0);
		assertSame(ProblemType.EQUIV_SET, tickets.getProblemType());
		assertEquals("[pa1-tickets-a, pa1-tickets-b]", ids(tickets.getEquivalentProblemSet()).toString());

		CL_Section remedial = data_d.loadSection(null, "int1-adding");
		assertTrue(remedial.getProblemSet().getSelectionAlgorithm() instanceof Remedial);
		// With null as second argument, the first compiled list for the remedial section holds 4
		// problems.
		List compiled = LMS_Advance_Utils.compileProblemList(remedial, null);
		assertEquals(4, ((CL_ProblemList)compiled.get(0)).getProblemList().size());
	}

	@Test
	public void unknownCurriculumFails() throws Exception
	{
		// Only LMS_BadCurriculum is caught, so any other exception fails the test as well.
		try
		{
			data_d.loadCurriculum(null, "no-such-curriculum");
			fail("unknown curriculum loaded");
		}
		catch (LMS_BadCurriculum expected)
		{
		}
	}
}
