/*
 * Handles an UpdateStudent message. startElement gathers the school ID, optional class IDs and a
 * CL_Student.State holding only the supplied fields, and note data goes through the inherited note
 * handlers. handleMessage checks the IDs, confirms that a changed login is unique, loads the
 * student, remembers the current name, and applies the state and class list in a write
 * transaction. Before committing, it tries to save a student note in the same transaction,
 * recording the former name when a name changes. A note failure is only logged, so the update
 * still commits.
 */
package cl.LMS.server;

import cl.LMS.LMS_Constants;
import cl.LMS.exception.LMS_DuplicateStudent;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.UpdateStudent_R;
import cl.common.CL_Encryption;
import cl.common.CL_Instructor;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*******************************************************************************
   class UpdateStudent (first name, last name, ID, login, password) handler
	for xml
**************************************************************************format
<LMS:UpdateStudent>
	<LMS:School			id="string"/>
	<LMS:Class			id="string"/>  *
	<LMS:Student id = "string" [first_name="string"]  [last_name="string"]
		[alternative_identifier="string"]  [login="string"] [reset_password="true"]
		[password="string"] [ disable_login = "true" ]	/>
	[ <LMS:Note note = "string"  / >
		( <LMS:Instructor id="string" / > )]
</LMS:UpdateStudent>
******************************************************************************/
class UpdateStudent extends LMS_MessageHandler
{
	/**
	 * Copies of attributes that are also placed in new_state_d; first_name_d and last_name_d later
	 * decide whether the note records a name change.
	 */
	String first_name_d = null;
	String last_name_d = null;
	String alternative_id_d = null;
	String login_d = null;
	String password_d = null;
	/**
	 * Stays null unless at least one Class element appears, and is passed to updateStudent as it
	 * is.
	 */
	List class_id_list_d = null;
	/**
	 * Created on the first Student element, in the same step that sets student_id_d, so once
	 * checkInfo passes this is non-null.
	 */
	CL_Student.State new_state_d = null;
	boolean disable_login_d = false;

/******************************************************************************
   constructor
******************************************************************************/
UpdateStudent()
	{
	}
/******************************************************************************
   toDebugString
******************************************************************************/
protected String toDebugString()
	{
	return super.toDebugString_SchoolStuCur(true);
	}
/******************************************************************************
   handleMessage
******************************************************************************/
protected LMS_Response handleMessage()
	{
	LMS_InvalidParam exception;
	CL_Student reloaded;
	ILMS_Transaction its;

	/*--- verify parameters ---*/
	exception = checkInfo();
	if (exception != null)
		return new UpdateStudent_R(message_type_d, null, exception);

	/*--- update the student ---*/
	its = transaction_handler_d.getWriteTransaction();
	reloaded = null;
	String note_msg = null;
	CL_Student old_student = null; 
	String former_name;

	try	{
		its.startTransaction();

		/*-- Check for unique login --*/
		String new_login = new_state_d.getLogin();
		// Uniqueness is checked only when the login changes; the student ID and the STUDENT role
		// are passed along with the login.
		if (new_login != null)
			{
			if (!roster_manager_d.confirmUniqueLogin(its, school_id_d, new_login,
				student_id_d, LMS_Constants.STUDENT))
				{
				// Aborts the transaction before the student is loaded or changed.
				its.abortTransaction();
				its = null;
				return new UpdateStudent_R(message_type_d, null,
					new LMS_DuplicateStudent());
				}
			}

		old_student = roster_manager_d.loadBasicStudent(its, school_id_d,
			student_id_d);
		// The name is read before updateStudent runs, so the note can record the value being
		// replaced.
		former_name = old_student.getPrettyName();
		reloaded = roster_manager_d.updateStudent(its, 
			old_student, new_state_d, class_id_list_d );
		}
	catch (LMS_Exception e)
		{
		its.abortTransaction();
		its = null;
		return new UpdateStudent_R(message_type_d, null, e);
		}
	/*--- save a note ---*/
	try	{
		// The category defaults to Edit Student and becomes Change Name when either name attribute
		// was given. For example, a message with only last_name yields a note_msg of "former name:
		// " followed by the old pretty name.
		String note_cat = "Edit Student";
		if (first_name_d != null || last_name_d != null)
			{
			note_cat = "Change Name";
			note_msg = "former name:  " + former_name;
			}

		/*-- if we have something to say --*/
		if (note_msg != null || note_d != null)
			{
			// A note is written only when there is a name change or a note from the message; the
			// timestamp uses month/day/two-digit year and 24-hour time.
			String ts = new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date());
			// The note is saved inside the update transaction, before the commit, and credits the
			// instructor built from instructor_id_d.
			roster_manager_d.saveStudentNote(its, reloaded, null,
				note_cat, CL_Instructor.create(instructor_id_d), note_d, note_msg, ts);
			}
		}
	catch (LMS_Exception e)
		{
		// A failed note does not undo the update: the exception is logged and the commit below
		// still runs.
		Logger.log("Ignoring exception while trying to save student note");
		Logger.log(e.toString());
		}

	/*-- commit the changes --*/
	its.commitTransaction();

	/*--- release the transaction handler ---*/
	transaction_handler_d.releaseTransaction(its);
	its = null;

	/*--- return ---*/
	return new UpdateStudent_R(message_type_d, reloaded, null);
	}
/*****************************************************************************
   startElement
******************************************************************************/
public void startElement (String  namespaceURI,	String localName,
		String qName, Attributes atts)
		throws SAXException
	{
	contents_d.reset();
	if (qName.equals("LMS:School"))
		school_id_d = atts.getValue("id");
	else if (qName.equals("LMS:Class"))
		{
		// Each Class element adds one ID; the list is created on first use.
		if (class_id_list_d == null) class_id_list_d = new ArrayList();
		class_id_list_d.add(atts.getValue("id"));
		}
	else if (qName.equals("LMS:Student"))
		{
		if (new_state_d == null)
			new_state_d = new CL_Student.State();
		student_id_d = atts.getValue("id");

		if (atts.getValue("first_name") != null)
			{
			first_name_d = atts.getValue("first_name");
			new_state_d.setFirstName(first_name_d);
			}

		if (atts.getValue("last_name") != null)
			{
			last_name_d = atts.getValue("last_name");
			new_state_d.setLastName(last_name_d);
			}

		if (atts.getValue("alternative_identifier") != null)
			{
			alternative_id_d = atts.getValue("alternative_identifier");
			new_state_d.setAlternativeIdentifier(alternative_id_d);
			}

		if (atts.getValue("login") != null)
			{
			login_d = atts.getValue("login");
			new_state_d.setLogin(login_d);
			}

		// reset_password sets an empty password string; a password attribute on the same element
		// is applied afterwards and replaces it.
		if (atts.getValue("reset_password") != null)
			new_state_d.setPassword("");

		password_d = atts.getValue("password");
		if (password_d != null)
			{
			// The password is lowercased before encryption, so "Secret" and "secret" are both
			// encrypted from the same string.
			password_d = password_d.toLowerCase();
			String encrypted = new CL_Encryption(true).encrypt(password_d);
			new_state_d.setPassword(encrypted);
			}

		// Presence alone sets the flag; the attribute's value is not read.
		if (atts.getValue("disable_login") != null)
			new_state_d.setLoginDisabledTimestamp(true);
		}
	else if (!startNoteInstructor(namespaceURI, localName, qName, atts))
		Logger.log("UPDATE STUDENT ERROR! ignoring unexpected " +
		"element [" + qName + "]");
	}
/*****************************************************************************
   endElement
******************************************************************************/
public void endElement (String  namespaceURI,	String localName,
		String qName)
	{
	// Every end tag is forwarded to the inherited note handler.
	endNote(namespaceURI, localName, qName);
	}
/*****************************************************************************
  	checkInfo
******************************************************************************/
private LMS_InvalidParam checkInfo()
	{
	// Only the two IDs are required; student_id_d is set only by a Student element, so passing
	// this check also means new_state_d exists.
	if (school_id_d == null) return new LMS_InvalidParam("School ID");
	if (student_id_d == null) return new LMS_InvalidParam("Student ID");

	return null;
	}

}
