/*
 * Handles an UpdateInstructor message. startElement fills in the school ID, the instructor ID, a
 * list of class IDs and a CL_Instructor.State holding only the attributes present in the message.
 * handleMessage applies that state in one write transaction: a new login is first checked for
 * uniqueness within the school, then the instructor is loaded and passed, with the state and class
 * list, to the roster manager. The password is encrypted during parsing, so the state only ever
 * receives the encrypted form. Errors come back inside an UpdateInstructor_R instead of being
 * thrown.
 */
package cl.LMS.server;

import cl.LMS.LMS_Constants;
import cl.LMS.exception.LMS_DuplicateInstructor;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.UpdateInstructor_R;
import cl.common.CL_Encryption;
import cl.common.CL_Instructor;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*******************************************************************************
   class UpdateInstructor handler for xml
**************************************************************************format
<LMS:UpdateInstructor>
	<LMS:School		id="string"/>
	<LMS:Instructor 	id="string"
						[ first_name="string" ]
						[ last_name="string" ]
						[ login="string" ]
						[ password="string" ]
						[privilege="string"]
						/>
	[<LMS:Class id="string" />]
	*
</LMS:UpdateInstructor>
*****************************************************************************/
class UpdateInstructor extends LMS_MessageHandler
{
	/**
	 * Collects only the fields the message supplies; an absent attribute leaves its matching
	 * setter uncalled.
	 */
	CL_Instructor.State new_state_d;
	/**
	 * Class IDs from each Class element, in order; the list is empty when none are given.
	 */
	List class_id_list_d = new ArrayList();
	String notes_d;

/******************************************************************************
   constructor
******************************************************************************/
UpdateInstructor()
	{
	new_state_d = new CL_Instructor.State();
	}
/******************************************************************************
	toDebugString
******************************************************************************/
protected String toDebugString()
	{
	// Builds the school part of the debug text, then appends the instructor ID and a closing
	// parenthesis.
	StringBuffer rc = new StringBuffer(toDebugString_School(false));
	rc.append(", inst_id=");
	rc.append(instructor_id_d);
	rc.append(")");
	return rc.toString();
	}
/******************************************************************************
   handle the message
******************************************************************************/
protected LMS_Response handleMessage()
	{
	LMS_Exception x;
	CL_Instructor inst_o;
	ILMS_Transaction its;

	/*--- verify parameters ---*/
	x = checkInfo();
	if (x != null) return new UpdateInstructor_R(
			message_type_d, null, x);

	/*--- update the instructor ---*/
	inst_o = null;
	its = transaction_handler_d.getWriteTransaction();
	try	{
		its.startTransaction();

		/*-- check for a unique login --*/
		String new_login = new_state_d.getLogin();
		// Uniqueness is checked only when the message changes the login; the check also receives
		// this instructor's ID and the INSTRUCTOR role.
		if (new_login != null)
			{
			if (!roster_manager_d.confirmUniqueLogin(its, school_id_d, new_login,
				instructor_id_d, LMS_Constants.INSTRUCTOR))
				{
				// A duplicate login aborts the transaction before anything is loaded or written.
				its.abortTransaction();
				its = null;
				return new UpdateInstructor_R(message_type_d, null,
					new LMS_DuplicateInstructor());
				}
			}
		// Loading and updating share one transaction, so a failure in either reaches the catch and
		// is rolled back.
		inst_o = roster_manager_d.loadInstructor(its, school_id_d,
			instructor_id_d);
		roster_manager_d.updateInstructor(its, inst_o,
			new_state_d, class_id_list_d );
		}
	catch (LMS_Exception e)
		{
		its.abortTransaction();
		its = null;
		return new UpdateInstructor_R(message_type_d, null, e);
		}
	// The success response carries inst_o, the instructor object loaded before updateInstructor
	// was called.
	its.commitTransaction();

	/*--- release the transaction handler ---*/
	transaction_handler_d.releaseTransaction(its);
	its = null;

	/*--- return ---*/
	return new UpdateInstructor_R(message_type_d, inst_o, null);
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
		class_id_list_d.add(atts.getValue("id"));
	else if (qName.equals("LMS:Instructor"))
		{
		instructor_id_d = atts.getValue("id");

		// Each optional attribute is copied only when present, so a partial message changes only
		// those fields.
		if (atts.getValue("first_name") != null)
			new_state_d.setFirstName(atts.getValue("first_name"));

		if (atts.getValue("last_name") != null)
			new_state_d.setLastName(atts.getValue("last_name"));

		if (atts.getValue("login") != null)
			new_state_d.setLogin(atts.getValue("login"));

		if (atts.getValue("password") != null)
			{
			// The password is encrypted here, and the encrypted result is also kept in the
			// inherited password_d field.
			password_d = new CL_Encryption(true).encrypt(atts.getValue("password"));
			new_state_d.setPassword(password_d);
			}

		if (atts.getValue("privilege") != null)
			new_state_d.setPrivilege(atts.getValue("privilege"));

		// Only the presence of disable_login counts: any value, including "false", sets the
		// disabled-timestamp flag.
		if (atts.getValue("disable_login") != null)
			new_state_d.setLoginDisabledTimestamp(true);
		}
	else Logger.log("UPDATE INSTRUCTOR ERROR! ignoring unexpected " +
		"element [" + qName + "]");
	}
/******************************************************************************
   checkinfo
******************************************************************************/
private LMS_Exception checkInfo()
	{
	// Both IDs are required; the instructor ID comes only from an Instructor element, so a message
	// without one fails here.
	if (school_id_d == null) return new LMS_InvalidParam("School ID");
	if (instructor_id_d == null) return new LMS_InvalidParam("Instructor ID");

	return null;
	}

}
