/*
 * Each test starts from a new server that holds school north hs-20001, instructor teacher1 and
 * class "1st", built with the helpers of InstructorJobsTest and ClassJobsTest, with ann and bob
 * added. students() asks the server for the class roster. student() looks a student up in
 * class_d's own list, which the tests rely on addStudentsToClass having filled. The static states
 * helper is also used by StudentLoginTest.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_Client;
import cl.LMS.exception.LMS_DuplicateStudent;
import cl.LMS.exception.LMS_InvalidPassword;
import cl.LMS.exception.LMS_NoEligibleCurriculum;
import cl.common.CL_Class;
import cl.common.CL_Instructor;
import cl.common.CL_School;
import cl.common.CL_Student;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * StudentJobsTest
 *
 * The student jobs through a network LMS_Client against a started server, with the students
 * ann and bob in a class of bridge-to-algebra. The login rules are in StudentLoginTest.
 */
public class StudentJobsTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();
	private TestServer server_d;
	private LMS_Client client_d;
	private CL_School school_d;
	private CL_Instructor teacher_d;
	private CL_Class class_d;

	@Before
	public void startServer() throws Exception
	{
		server_d = new TestServer(tmp_d.getRoot());
		client_d = server_d.client_d;
		school_d = TestServer.createSchool(client_d, "north hs-20001");
		teacher_d = InstructorJobsTest.newInstructor(client_d, school_d, "teacher1", "Pw1");
		class_d = ClassJobsTest.newClass(client_d, school_d, "1st", teacher_d);
		// A null answer means every student was added; otherwise the answer holds an entry for
		// each student, as the first test checks.
		assertNull(client_d.addStudentsToClass(class_d, states(new String[] { "ann", "bob" })));
	}

	/** New students named after their logins. */
	static List states(String[] logins)
	{
		// Each login gives a student with the login upper-cased as first name, "Smith" as last
		// name and "alt-" plus the login as alternative identifier; for example "cal" gives CAL
		// and alt-cal.
		List states = new ArrayList();
		for (int i = 0; i < logins.length; i++)
		{
			CL_Student.State state = new CL_Student.State();
			state.setFirstName(logins[i].toUpperCase());
			state.setLastName("Smith");
			state.setLogin(logins[i]);
			state.setAlternativeIdentifier("alt-" + logins[i]);
			states.add(state);
		}
		return states;
	}

	/** The students of the class as the server has them. */
	private List students(LMS_Client client, CL_Class clazz) throws Exception
	{
		// A new CL_Class carrying only the id as a string is passed, so the roster comes from the
		// server and not from the local object.
		return client.getStudentsForClass(school_d, CL_Class.create(clazz.getId().toString(), null));
	}

	private CL_Student student(String id)
	{
		// Relies on a CL_Student made from just the id being equal to the one in the list; an id
		// that is not there gives index -1, and get then throws.
		return (CL_Student)class_d.getStudentList().get(class_d.getStudentList().indexOf(CL_Student.create(id, null)));
	}

	@Test
	public void addStudentsWithADuplicateAndGetStudentsForClassSurviveRestart() throws Exception
	{
		// The answer has one entry per student in the order given: null for cal, who was added,
		// and the state handed back for ann, who is already in the class.
		List answer = client_d.addStudentsToClass(class_d, states(new String[] { "cal", "ann" }));
		assertNull(answer.get(0));
		assertEquals("ann", ((CL_Student.State)answer.get(1)).getLogin());
		List students = students(server_d.restart(), class_d);
		// After the restart the roster is ann, bob, cal, with no second ann.
		assertEquals(Arrays.asList("ann", "bob", "cal"), InstructorJobsTest.ids(students));
		CL_Student cal = (CL_Student)students.get(2);
		assertEquals("CAL", cal.getFirstName());
		assertEquals("cal", cal.getLogin());
		assertEquals("alt-cal", cal.getAlternativeIdentifier());
	}

	@Test
	public void deleteStudentsFromClass() throws Exception
	{
		client_d.deleteStudentsFromClass(class_d, Arrays.asList(new Object[] { student("ann") }));
		assertEquals(Arrays.asList("bob"), InstructorJobsTest.ids(students(client_d, class_d)));
	}

	@Test
	public void transferStudent() throws Exception
	{
		CL_Class other = ClassJobsTest.newClass(client_d, school_d, "2nd", teacher_d);
		CL_Class.State inactive = new CL_Class.State();
		// The target class has bridge-to-algebra set to INACTIVE, so once ann has moved she cannot
		// enter that curriculum.
		inactive.addCurriculumFlags(ClassJobsTest.flags("bridge-to-algebra", "INACTIVE", Boolean.FALSE));
		client_d.updateClass(other, inactive);
		// Returns 1 for the one student moved.
		assertEquals(1, client_d.transferStudent(Arrays.asList(new Object[] { student("ann") }), class_d, other, teacher_d, "moved"));
		assertEquals(Arrays.asList("bob"), InstructorJobsTest.ids(students(client_d, class_d)));
		assertEquals(Arrays.asList("ann"), InstructorJobsTest.ids(students(client_d, other)));
		try
		{
			// Asks for bridge-to-algebra by name; in ann's new class it is inactive, so
			// LMS_NoEligibleCurriculum is expected.
			client_d.loginStudent(school_d, "ann", null, "bridge-to-algebra", false);
			fail("curriculum of the new class is inactive");
		}
		catch (LMS_NoEligibleCurriculum e)
		{
		}
	}

	/** A new login becomes the student's id, in the class too, and the curricula follow. */
	@Test
	public void updateStudent() throws Exception
	{
		CL_Student.State taken = new CL_Student.State();
		taken.setLogin("bob");
		try
		{
			// Giving ann the login of bob is refused with LMS_DuplicateStudent.
			client_d.updateStudent(student("ann"), taken, null, teacher_d, "login");
			fail("login of another student taken");
		}
		catch (LMS_DuplicateStudent e)
		{
		}
		CL_Student ann = student("ann");
		CL_Student.State update = new CL_Student.State();
		update.setFirstName("Anna");
		update.setLogin("anna");
		update.setAlternativeIdentifier("alt-anna");
		client_d.updateStudent(ann, update, null, teacher_d, "renamed");
		// The id on the object passed in becomes the new login.
		assertEquals("anna", ann.getId());
		List students = students(client_d, class_d);
		assertEquals(Arrays.asList("anna", "bob"), InstructorJobsTest.ids(students));
		assertEquals("Anna", ((CL_Student)students.get(0)).getFirstName());
		assertEquals("alt-anna", ((CL_Student)students.get(0)).getAlternativeIdentifier());
		// A null password and a null curriculum are passed; the renamed student logs in and still
		// has one active curriculum.
		LMS_Client.Student_N_Curricula login = client_d.loginStudent(school_d, "anna", null, null, false);
		assertEquals("anna", login.student.getId());
		assertEquals(1, login.activeCurriculaList.size());
	}

	/** Names of 3-byte characters come back whole, whatever the read chunks cut; no password is sent. */
	@Test
	public void getStudentsForClassReadsLongNamesWholeAndNoPassword() throws Exception
	{
		// A password is set so that the end of the test can check it is not sent back.
		client_d.updateStudentPassword(student("ann"), "Secret1");
		StringBuffer name = new StringBuffer();
		// 200 copies of U+20AC, each 3 bytes in UTF-8, so each name is 600 bytes.
		for (int i = 0; i < 200; i++)
			name.append('\u20ac');
		String[] logins = { "cal", "dan", "eve" };
		// Added one at a time, so the three long names land at indexes 2 to 4, after ann and bob.
		for (int i = 0; i < logins.length; i++)
		{
			List states = states(new String[] { logins[i] });
			((CL_Student.State)states.get(0)).setFirstName(name.toString());
			assertNull(client_d.addStudentsToClass(class_d, states));
		}
		List students = students(client_d, class_d);
		for (int i = 2; i < 5; i++)
			assertEquals(name.toString(), ((CL_Student)students.get(i)).getFirstName());
		// Ann, at index 0, has a password, yet it comes back as an empty string.
		assertEquals("", ((CL_Student)students.get(0)).getPassword());
	}

	@Test
	public void updateStudentPassword() throws Exception
	{
		client_d.updateStudentPassword(student("ann"), "Secret1");
		// Once a password is set, a different one is refused.
		refusedPassword("Other1");
		// The stored password given in upper case is accepted, so the check ignores case.
		assertEquals("ann", client_d.loginStudent(school_d, "ann", "SECRET1", null, false).student.getId());
		// Once a password is set, logging in without one is refused as well.
		refusedPassword(null);
	}

	private void refusedPassword(String password) throws Exception
	{
		try
		{
			client_d.loginStudent(school_d, "ann", password, null, false);
			fail("login with another password than the one set");
		}
		catch (LMS_InvalidPassword e)
		{
		}
	}
}
