package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.server.ILMS_Transaction;
import cl.LMS.server.LMS_Advance_Utils;
import cl.LMS.server.Ordered;
import cl.LMS.server.Random;
import cl.LMS.server.Remedial;
import cl.LMS.server.VersionInfo;
import cl.common.CL_Curriculum;
import cl.common.CL_Problem;
import cl.common.CL_ProblemList;
import cl.common.CL_ProblemSet;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_ToolSpec;
import cl.common.CL_Unit;
import cl.common.PlatformType;
import cl.common.ProblemType;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * FileCurriculumDataTest
 *
 * The shipped curriculum loads in order with ids looked up ignoring case, its problem sets
 * compile the way LMS_Advance_Utils expects, and custom curricula come from the data directory.
 */
public class FileCurriculumDataTest
{
	private FileCurriculumData data_d;

	public FileCurriculumDataTest() throws Exception
	{
		data_d = new FileCurriculumData();
	}

	private static List ids(List objects)
	{
		List ids = new ArrayList();
		for (Iterator i = objects.iterator(); i.hasNext(); )
		{
			Object o = i.next();
			ids.add(o instanceof CL_Unit ? ((CL_Unit)o).getId() : o instanceof CL_Section ? ((CL_Section)o).getId()
				: o instanceof CL_Problem ? ((CL_Problem)o).getId() : ((CL_ProblemSet)o).getId());
		}
		return ids;
	}

	@Test
	public void bridgeToAlgebraLoadsInOrderIgnoringCase() throws Exception
	{
		CL_Curriculum cur = data_d.loadCurriculum(null, "BRIDGE-TO-ALGEBRA");
		assertEquals("bridge-to-algebra", cur.getId());
		data_d.loadAllUnits(null, cur);
		assertEquals("[picture-algebra-1, integers-1]", ids(cur.getUnits()).toString());
		CL_Unit unit = (CL_Unit)cur.getUnits().get(0);
		assertTrue(unit.isLoaded());
		assertEquals("[pa1-one-step, pa1-two-step]", ids(unit.getSections()).toString());
		assertNotNull(data_d.loadUnitIntroduction(null, cur, unit));

		CL_Section section = data_d.loadSection(null, "PA1-TWO-STEP");
		assertEquals(1, section.getSequenceNumber());
		assertEquals("[pa1-taxi, pa1-gym, pa1-phone]", ids(section.getProblemList()).toString());
		section.getProblemList().clear();
		assertEquals(3, data_d.loadSection(null, "pa1-two-step").getProblemList().size());
		CL_SectionSkill skill = (CL_SectionSkill)section.getSectionSkills().get(0);
		assertEquals("two-step-equations", skill.getSkill().getId());
		assertEquals(2, skill.getSectionSubskills().size());

		CL_Problem problem = data_d.loadProblem(null, "PA1-APPLES");
		assertEquals("pa1-apples", problem.getId());
		assertEquals("x + 3 = 7, so x = 4", data_d.loadProblemSolution(null, problem));
		assertEquals(1, data_d.loadSectionExecutables(null, section, PlatformType.OSX).size());
		assertEquals(3, data_d.loadSectionExecutables(null, section, null).size());
		assertEquals("equation-solver", ((CL_ToolSpec)data_d.loadSectionTools(null, section).get(0)).getTool().getId());

		VersionInfo version = data_d.loadServerVersion(null, "bin", PlatformType.LINUX);
		assertNotNull(version.minimumVersion_d);
		assertNotNull(version.maximumVersion_d);
		assertTrue(version.updateZipURL_d.contains("linux"));
	}

	@Test
	public void problemSetsCarryTheirAlgorithmAndMembers() throws Exception
	{
		CL_ProblemSet ordered = data_d.loadSection(null, "pa1-one-step").getProblemSet();
		assertTrue(ordered.getSelectionAlgorithm() instanceof Ordered);
		assertEquals("[[pa1-apples], [pa1-marbles], [pa1-tickets]]", membersToString(ordered));
		CL_Problem tickets = (CL_Problem)((List)ordered.getMembers().get(2)).get(0);
		assertSame(ProblemType.EQUIV_SET, tickets.getProblemType());
		assertEquals("[pa1-tickets-a, pa1-tickets-b]", ids(tickets.getEquivalentProblemSet()).toString());

		CL_ProblemSet random = data_d.loadProblemSet(null, "PA1-TWO-STEP-SET");
		assertTrue(random.getSelectionAlgorithm() instanceof Random);
		assertEquals("precompile", random.getSelectionAlgorithm().getExecutionPoint());
		assertEquals(2, LMS_Advance_Utils.compileProblemList(data_d.loadSection(null, "pa1-two-step"), null).size());

		CL_Section remedial_section = data_d.loadSection(null, "int1-adding");
		CL_ProblemSet remedial = remedial_section.getProblemSet();
		assertTrue(remedial.getSelectionAlgorithm() instanceof Remedial);
		assertEquals("runtime", remedial.getSelectionAlgorithm().getExecutionPoint());
		assertEquals(3, remedial.getProblemCount());
		assertEquals(2, remedial.getRepeatProblemCount());
		List compiled = LMS_Advance_Utils.compileProblemList(remedial_section, null);
		assertEquals(4, ((CL_ProblemList)compiled.get(0)).getProblemList().size());

		CL_Section nested = data_d.loadSection(null, "int1-review");
		assertEquals("[[int1-review-warmup], [int1-review-mix]]", membersToString(nested.getProblemSet()));
		assertEquals(2, LMS_Advance_Utils.compileProblemList(nested, null).size());
	}

	private static String membersToString(CL_ProblemSet set)
	{
		List members = new ArrayList();
		for (Iterator i = set.getMembers().iterator(); i.hasNext(); )
			members.add(ids((List)i.next()));
		return members.toString();
	}

	@Test
	public void unknownCurriculumFailsAndCustomOnesComeFromTheDataDirectory() throws Exception
	{
		try
		{
			data_d.loadCurriculum(null, "no-such-curriculum");
			fail("unknown curriculum loaded");
		}
		catch (LMS_BadCurriculum expected)
		{
		}

		new FileTransactionHandler(Files.createTempDirectory("cdata").toString());
		Properties custom = new Properties();
		custom.setProperty("name", "My Integers");
		custom.setProperty("type", CL_Curriculum.CURRICULUM_CUSTOM);
		custom.setProperty("unit.count", "1");
		custom.setProperty("unit.0", "integers-1");
		FileTransactionHandler.write(null, FileTransactionHandler.customCurriculumPath("my-integers"), custom);

		CL_Curriculum cur = data_d.loadCurriculum(null, "MY-INTEGERS");
		assertEquals("[integers-1]", ids(cur.getUnits()).toString());
		assertEquals(2, data_d.getAllCurricula(null).size());

		ILMS_Transaction trans = new FileTransactionHandler.FileTransaction(false);
		data_d.deleteCustomCurriculum(trans, cur);
		assertEquals(1, data_d.getAllCurricula(trans).size());
		trans.commitTransaction();
		try
		{
			data_d.loadCurriculum(null, "my-integers");
			fail("deleted curriculum loaded");
		}
		catch (LMS_BadCurriculum expected)
		{
		}
	}
}
