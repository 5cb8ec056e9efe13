/*
 * Builds one class on a server shared by every test, with four students whose work, notes and
 * report marker are all in place before the first test. Each test then asks a report job for XML
 * and reads values out with XPath through all and at. Tests on the sample class only read the
 * reports, so their order does not matter. The two tests that alter files use schools of their
 * own. work is the one step that moves a student on: read the current problem, set the first
 * skill's p known, post a Done report, then advance.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cl.LMS.client.LMS_Client;
import cl.common.CL_Class;
import cl.common.CL_Instructor;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_Unit;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * ReportJobsTest
 *
 * The report jobs (GenerateReport) through a network LMS_Client against a started server, each
 * report read back against what the students of one class did: sampleClass (ann through both
 * sections of picture-algebra-1, bob through the first, cy one problem), then a restart note for
 * cy, the report marker "mid term", one more problem of bob, and dan, whose history is lost. The
 * sample data in src/main/resources/cl/LMS/server/filedata/sample is what sampleClass writes for
 * the school "sample hs-10001", on which XMLRequestHandlerMainTest runs XMLRequestHandler.main.
 * Damaged files and a note with no type are tried on a class of one student in a school of its
 * own.
 */
public class ReportJobsTest
{
	/**
	 * A ClassRule, so the shared server's folder lasts through every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp_d = new TemporaryFolder();
	private static LMS_Client		client_d;
	private static CL_Class			class_d;
	private static CL_Student		ann_d, bob_d, cy_d, dan_d;

	@BeforeClass
	public static void workThroughTheClass() throws Exception
	{
		client_d = new TestServer(tmp_d.getRoot()).client_d;
		// The order below matters: cy's restart note comes before the marker and bob's extra
		// problem after it, so the report since the marker shows bob's problem but not cy's note.
		class_d = sampleClass(client_d, "report hs-40001");
		ann_d = student(0);
		bob_d = student(1);
		cy_d = student(2);
		// The note is written into cy's history and read back in
		// studentReportsOfTheClassWithNotesAndClassStatistics.
		client_d.restartCurrentProblem(class_d.getSchool(), cy_d, StudentWorkJobsTest.BTA, CL_Instructor.create("teacher1"), "try again");
		client_d.addReportMarker(class_d, new CL_ReportMarker("mid term"));
		// Bob's fourth problem, at p known 0.7, is the one in Two-Step Equations that every report
		// counts for him.
		work(client_d, bob_d, "0.7");
		client_d.addStudentsToClass(class_d, StudentJobsTest.states(new String[] { "dan" }));
		// The history file is deleted with a null transaction, straight on disk. Dan stays in the
		// class with no history, so reports give him a data issue and class statistics leave him
		// out.
		FileTransactionHandler.delete(null, FileRosterData.studentDir("report hs-40001", "dan") + "/bridge-to-algebra.history");
		// Dan is fourth in the student list because he was added after the other three.
		dan_d = student(3);
	}

	private static CL_Student student(int index)
	{
		// The index follows the order the students were added to the class.
		return (CL_Student)class_d.getStudentList().get(index);
	}

	/**
	 * The class "1st per" of teacher1 in a new school, with the students ANN, BOB and CY Smith:
	 * ann graduates from pa1-one-step and is promoted from pa1-two-step, bob is promoted from
	 * pa1-one-step, cy does one problem; the p known of each problem is the tutor's.
	 */
	static CL_Class sampleClass(LMS_Client client, String school_id) throws Exception
	{
		CL_School school = TestServer.createSchool(client, school_id);
		CL_Class clazz = ClassJobsTest.newClass(client, school, "1st per", InstructorJobsTest.newInstructor(client, school, "teacher1", "Pw1"));
		client.addStudentsToClass(clazz, StudentJobsTest.states(new String[] { "ann", "bob", "cy" }));
		// One row per student: ann does 5 problems, 3 of them in pa1-one-step at 0.5, 0.8 and 0.97
		// and 2 in pa1-two-step at 0.4 and 0.6. Bob does 3 and cy 1, which gives the totals 5, 3
		// plus one later, and 1 checked in the reports.
		String[][] work = { { "0.5", "0.8", "0.97", "0.4", "0.6" }, { "0.3", "0.4", "0.5" }, { "0.4" } };
		for (int i = 0; i < work.length; i++)
			for (int n = 0; n < work[i].length; n++)
				work(client, (CL_Student)clazz.getStudentList().get(i), work[i][n]);
		return clazz;
	}

	/** The student starts the current problem, is done with it, the skill at p_known, and advances. */
	static void work(LMS_Client client, CL_Student student, String p_known) throws Exception
	{
		// The problem id is read before posting, so the report names the problem the student is
		// on.
		String problem = client.getCurrentProblemState(student.getSchool(), student, StudentWorkJobsTest.BTA).getCurrentProblem().getId().toString();
		CL_StudentSkill skill = (CL_StudentSkill)client.getStudentSkills(student.getSchool(), student, StudentWorkJobsTest.BTA).get(0);
		CL_StudentSkill.State known = new CL_StudentSkill.State();
		known.setPKnown(p_known);
		// The skill as the server gave it is merged with a state holding only p known, so nothing
		// else in it changes.
		skill.mergeUpdates(known);
		client.putStudentProblemData(student.getSchool(), student, StudentWorkJobsTest.BTA, StudentWorkJobsTest.report(problem, "Done", null, skill));
		client.advanceToNextProblem(student.getSchool(), student, StudentWorkJobsTest.BTA);
	}

	private static List all(String xml, String path) throws Exception
	{
		// getNodeValue gives the value of attribute nodes. For element paths such as //Unit it
		// gives null entries, so those calls are useful only to check that the list is empty.
		NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(path, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
		List values = new ArrayList();
		for (int i = 0; i < nodes.getLength(); i++)
			values.add(nodes.item(i).getNodeValue());
		return values;
	}

	private static String at(String xml, String path) throws Exception
	{
		// Evaluating as a string gives the text of the first match, or an empty string when
		// nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(path, new InputSource(new StringReader(xml)));
	}

	private static List names(String[] reports) throws Exception
	{
		List names = new ArrayList();
		for (int i = 0; i < reports.length; i++)
			names.add(reports[i].startsWith("<") ? at(reports[i], "/*/@name") + " " + at(reports[i], "//Student/@login") : reports[i]);
		return names;
	}

	@Test
	public void classProgressSummaryPlacesEachStudent() throws Exception
	{
		String report = client_d.generateClassProgressSummary(class_d, StudentWorkJobsTest.BTA);
		assertEquals("Class Summary Progress Report", at(report, "/Report/@name"));
		assertEquals(Arrays.asList("ANN Smith", "BOB Smith", "CY Smith", "DAN Smith"), all(report, "//Student/@name"));
		// Ann has left unit 1 for integers-1, and bob is in the second section after his
		// promotion; cy and dan stay at the start.
		assertEquals(Arrays.asList("2", "1", "1", "1"), all(report, "//Student/@current_unit"));
		assertEquals(Arrays.asList("1", "2", "1", "1"), all(report, "//Student/@current_section"));
		assertEquals(Arrays.asList("1", "0", "0", "0"), all(report, "//Student/@units_completed"));
	}

	@Test
	public void curriculumProgressSummaryCountsTheStudentsPerUnit() throws Exception
	{
		String report = client_d.generateCurriculumProgressSummary(class_d, StudentWorkJobsTest.BTA);
		// The third row counts students past the last unit; here 3 are in the first unit and ann
		// alone in the second.
		assertEquals(Arrays.asList("Picture Algebra 1", "Integers 1", "Curriculum Completed"), all(report, "//Unit/@name"));
		assertEquals(Arrays.asList("3", "1", "0"), all(report, "//Unit/@student_count"));
	}

	@Test
	public void studentReportsOfNamedStudentsWithoutClassStatistics() throws Exception
	{
		String[] reports = client_d.generateStudentReports(class_d, StudentWorkJobsTest.BTA, Arrays.asList(new Object[] { ann_d, bob_d }), null);
		assertEquals(Arrays.asList("Detailed Student Report ann", "Detailed Student Report bob"), names(reports));
		assertEquals("5", at(reports[0], "//Student/@total_problems"));
		assertEquals("1", at(reports[0], "//Student/@completed_units"));
		// Units and sections come latest first: Integers 1 before Picture Algebra 1, and Adding
		// Integers before Two-Step before One-Step.
		assertEquals(Arrays.asList("Integers 1", "Picture Algebra 1"), all(reports[0], "//Unit/@name"));
		assertEquals(Arrays.asList("Adding Integers", "Two-Step Equations", "One-Step Equations"), all(reports[0], "//Section/@name"));
		// Ann's 5 problems split 0 in Adding Integers, 2 in Two-Step and 3 in One-Step, matching
		// the rows of sampleClass.
		assertEquals(Arrays.asList("0", "2", "3"), all(reports[0], "//Section/@total_problems"));
		assertEquals(Arrays.asList("false", "true", "false"), all(reports[0], "//Section/@promoted"));
		assertEquals(Arrays.asList("false", "false", "true"), all(reports[0], "//Section/@graduated"));
		assertEquals(Arrays.asList("0", "0", "1"), all(reports[0], "//Section/@mastered_skill_count"));
		assertEquals("4", at(reports[1], "//Student/@total_problems"));
		// Bob's 4 problems are 1 in Two-Step (the 0.7 one) and 3 in One-Step.
		assertEquals(Arrays.asList("1", "3"), all(reports[1], "//Section/@total_problems"));
	}

	@Test
	public void studentReportsOfTheClassWithNotesAndClassStatistics() throws Exception
	{
		// A null student list means the whole class, followed by one class statistics report.
		String[] reports = client_d.generateStudentReports(class_d, StudentWorkJobsTest.BTA, null, null);
		assertEquals(Arrays.asList("Detailed Student Report ann", "Detailed Student Report bob", "Detailed Student Report cy",
				"Detailed Student Report dan", "Class Statistics Report "), names(reports));
		String note = at(reports[2], "//Note");
		// The note's leading date and time vary, so only their characters are matched; the problem
		// name is that of cy's current problem.
		assertTrue(note, note.matches("[0-9/: ]+ \\*\\* Restart \\*\\* teacher1 \\*\\* try again \\*\\* Current problem NAME = Marbles"));
		// dan has no history: the class statistics are ann's, bob's and cy's
		assertEquals(Arrays.asList("Picture Algebra 1", "Integers 1"), all(reports[4], "//Unit/@name"));
		assertEquals(Arrays.asList("3", "1"), all(reports[4], "//Unit/@student_count"));
		// Totals 10 = 5 + 4 + 1 over 3 students give an average of "3", a whole number.
		assertEquals(Arrays.asList("10", "0"), all(reports[4], "//Unit/@total_problems"));
		assertEquals(Arrays.asList("3", "0"), all(reports[4], "//Unit/@average_problems"));
	}

	@Test
	public void unitSummaryReportsAndClassStatistics() throws Exception
	{
		String[] reports = client_d.generateUnitSummaryReport(class_d, StudentWorkJobsTest.BTA, null, null);
		assertEquals(Arrays.asList("Unit Summary Report ann", "Unit Summary Report bob", "Unit Summary Report cy",
				"Unit Summary Report dan", "Class Statistics Report "), names(reports));
		assertEquals(Arrays.asList("Integers 1", "Picture Algebra 1"), all(reports[0], "//Unit/@name"));
		assertEquals(Arrays.asList("0", "5"), all(reports[0], "//Unit/@total_problems"));
		assertEquals(Arrays.asList("0", "2"), all(reports[0], "//Unit/@num_hints"));
		assertEquals("1", at(reports[2], "//Student/@total_problems"));
		assertEquals(Arrays.asList("3", "1"), all(reports[4], "//Unit/@student_count"));
	}

	@Test
	public void skillsReportByStudentListsTheUnmasteredSkillsOfTheSectionsLeft() throws Exception
	{
		String[] reports = client_d.generateSkillsReportByStudent(class_d, StudentWorkJobsTest.BTA, null, null);
		// Only ann and bob get reports; cy and dan get the plain string in their place.
		assertEquals(Arrays.asList("Skills Alert Report ann", "Skills Alert Report bob", "No Unmastered Skills to Report",
				"No Unmastered Skills to Report"), names(reports));
		assertEquals(Arrays.asList("Two-Step Equations"), all(reports[0], "//Section/@name"));
		assertEquals(Arrays.asList("Solve two-step equations"), all(reports[0], "//Skill/@name"));
		// A p known of 0.6, ann's last in Two-Step, is given as 60; bob's last One-Step value 0.5
		// gives 50.
		assertEquals(60f, Float.parseFloat(at(reports[0], "//Skill/@value")), 0.001f);
		assertEquals(Arrays.asList("One-Step Equations"), all(reports[1], "//Section/@name"));
		assertEquals(50f, Float.parseFloat(at(reports[1], "//Skill/@value")), 0.001f);
	}

	/** One report per section of the unit that students have left, in the order the sections were left. */
	static void assertClassSkills(String[] reports) throws Exception
	{
		// One-Step is left by ann and bob, so its count is 2. Ann's 0.97 is the one mastered, and
		// bob is listed with 0.5. Two-Step is left by ann alone, at 0.6, with none mastered.
		assertEquals(2, reports.length);
		assertEquals("Class Skills Alert Report", at(reports[0], "/Report/@name"));
		assertEquals(Arrays.asList("One-Step Equations", "2", "one-step-equations", "1", "bob", "0.5"),
				Arrays.asList(new Object[] { at(reports[0], "//Section/@name"), at(reports[0], "//Section/@student_count"),
						at(reports[0], "//Skill/@id"), at(reports[0], "//Skill/@mastered_stu_count"),
						at(reports[0], "//Skill/Student/@login"), at(reports[0], "//Skill/Student/@p_know") }));
		assertEquals(Arrays.asList("Two-Step Equations", "1", "two-step-equations", "0", "ann", "0.6"),
				Arrays.asList(new Object[] { at(reports[1], "//Section/@name"), at(reports[1], "//Section/@student_count"),
						at(reports[1], "//Skill/@id"), at(reports[1], "//Skill/@mastered_stu_count"),
						at(reports[1], "//Skill/Student/@login"), at(reports[1], "//Skill/Student/@p_know") }));
	}

	@Test
	public void classSkillsReportOfTheUnit() throws Exception
	{
		// The unit is sent with its id only.
		assertClassSkills(client_d.generateClassSkillsReport(class_d, StudentWorkJobsTest.BTA, CL_Unit.create("picture-algebra-1", (String)null)));
	}

	@Test
	public void schoolSummaryReportGivesPositionsAndTotalsFromTheHistory() throws Exception
	{
		String[] reports = client_d.generateSchoolSummaryReport(class_d, StudentWorkJobsTest.BTA);
		assertEquals(1, reports.length);
		assertEquals(class_d.getId(), at(reports[0], "/Class/@id"));
		assertEquals("bridge-to-algebra", at(reports[0], "/Class/Curriculum/@id"));
		assertEquals(Arrays.asList("ann", "bob", "cy", "dan"), all(reports[0], "//Student/@id"));
		assertEquals(Arrays.asList("2", "1", "1", "1"), all(reports[0], "//Student/@unit_id"));
		assertEquals(Arrays.asList("1", "2", "1", "1"), all(reports[0], "//Student/@section_id"));
		// Dan's total is 0 because his history was deleted; the positions match those in the class
		// progress summary.
		assertEquals(Arrays.asList("5", "4", "1", "0"), all(reports[0], "//Student/@total_problems"));
	}

	@Test
	public void reportSinceTheMarkerHoldsOnlyWhatCameAfterIt() throws Exception
	{
		String[] reports = client_d.generateStudentReports(class_d, StudentWorkJobsTest.BTA, null, new CL_ReportMarker("mid term"));
		assertEquals("mid term", at(reports[0], "/Report/@marker"));
		// Ann did nothing after the marker, so she has no history in that period.
		assertEquals("No Student History during this time period.", at(reports[0], "//Student/@data_issue"));
		assertEquals("1", at(reports[1], "//Student/@total_problems"));
		assertEquals(Arrays.asList("Two-Step Equations"), all(reports[1], "//Section/@name"));
		assertEquals("No Student History during this time period.", at(reports[2], "//Student/@data_issue"));
		// Cy's restart note came before the marker and is left out.
		assertEquals(Arrays.asList(), all(reports[2], "//Note"));
		// Only bob worked after the marker, so class statistics hold 1 student with 1 problem.
		assertEquals(Arrays.asList("1"), all(reports[4], "//Unit/@student_count"));
		assertEquals(Arrays.asList("1"), all(reports[4], "//Unit/@total_problems"));
	}

	@Test
	public void aStudentWithNoHistoryIsReportedAsSuch() throws Exception
	{
		String summary = client_d.generateUnitSummaryReport(class_d, StudentWorkJobsTest.BTA, Arrays.asList(new Object[] { dan_d }), null)[0];
		assertEquals("No Student History during this time period.", at(summary, "//Student/@data_issue"));
		// An empty list means the report has no Unit element at all.
		assertEquals(Arrays.asList(), all(summary, "//Unit"));
	}

	@Test
	public void damagedFilesRepairedForAReportStayRepaired() throws Exception
	{
		// A school of its own, so the damage does not reach the sample class.
		CL_Class clazz = StudentWorkJobsTest.classWithStudent(client_d, "report hs-40002");
		Properties damaged = new Properties();
		damaged.setProperty("unit", "nowhere");
		String record = FileRosterData.studentDir("report hs-40002", "ann") + "/bridge-to-algebra.properties";
		// The unknown unit is written straight to disk, bypassing any job.
		FileTransactionHandler.write(null, record, damaged);
		String report = client_d.generateClassProgressSummary(clazz, StudentWorkJobsTest.BTA);
		assertEquals(Arrays.asList("1"), all(report, "//Student/@current_unit"));
		// Generating the report puts ann back in the first unit and also writes that unit back
		// into her record.
		assertEquals("picture-algebra-1", FileTransactionHandler.read(null, record).getProperty("unit"));
	}

	@Test
	public void reportSinceTheMarkerPassesOverANoteWithNoType() throws Exception
	{
		CL_Class clazz = StudentWorkJobsTest.classWithStudent(client_d, "report hs-40003");
		client_d.addReportMarker(clazz, new CL_ReportMarker("mid term"));
		// A raw history line appended after the marker, with \N where the note type goes; work
		// then adds one real problem.
		FileTransactionHandler.append(null, FileRosterData.studentDir("report hs-40003", "ann") + "/bridge-to-algebra.history",
				"Note\t01/02/30 08:00\t\\N\tteacher1\tsee me\t\\N");
		work(client_d, (CL_Student)clazz.getStudentList().get(0), "0.5");
		String[] reports = client_d.generateStudentReports(clazz, StudentWorkJobsTest.BTA, null, new CL_ReportMarker("mid term"));
		// The line with no type is skipped: one problem is counted and no Note appears.
		assertEquals("1", at(reports[0], "//Student/@total_problems"));
		assertEquals(Arrays.asList(), all(reports[0], "//Note"));
	}
}
