/*
 * Handles an UpdateClassInstructor message. SAX callbacks collect the school and class IDs and two
 * lists of instructor IDs, one to add and one to remove. handleMessage then checks those IDs, and
 * inside one write transaction it builds instructor objects, loads the class and applies a
 * CL_Class.State that adds and removes instructors. Parsing must finish before handleMessage runs,
 * because handleMessage reads only the fields that startElement filled. Each ID to add is checked
 * against the roster first; IDs to remove are not checked. Every failure comes back as an
 * UpdateClassInstructor_R that carries the exception, rather than being thrown.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.UpdateClassInstructor_R;
import cl.common.CL_Class;
import cl.common.CL_Instructor;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*******************************************************************************
   class UpdateClassInstructor handler for xml
****************************************************************************format
<LMS:UpdateClassInstructor>
	<LMS:School		id="string"/>
	<LMS:Class		id="string"/>
	<LMS:InstructorsToAdd>
		<LMS:Instructor 	id="string"/>
		*
	</LMS:InstructorsToAdd>
	<LMS:InstructorsToRemove>
		<LMS:Instructor 	id="string"/>
		*
	</LMS:InstructorsToRemove>
</LMS:UpdateClassInstructor>
********************************************************************************/
class UpdateClassInstructor extends LMS_MessageHandler
{
	/**
	 * Raw ID strings from Instructor elements, kept in document order; duplicates are kept too.
	 */
	List instructor_id_add_list;
	List instructor_id_remove_list;
	/**
	 * Chooses the list that the next Instructor element goes into: "A" for add, "R" for remove. It
	 * starts as "A", so Instructor elements that come before any InstructorsToAdd or
	 * InstructorsToRemove wrapper count as additions. No end handler resets it, so a mode stays in
	 * force until the next wrapper element.
	 */
	String add_or_remove = "A";


/******************************************************************************
   constructor
******************************************************************************/
UpdateClassInstructor()
	{
	instructor_id_add_list = new ArrayList();
	instructor_id_remove_list = new ArrayList();
	}
/******************************************************************************
   toDebugString
******************************************************************************/
protected String toDebugString()
	{
	return super.toDebugString_SchoolClass(true);
	}
/******************************************************************************
 handle the message
******************************************************************************/
protected LMS_Response handleMessage()
	{
	LMS_Exception exception;
	CL_Class class_o;
	CL_Class reloaded;
	CL_Class.State new_state;
	List instructor_list;
	List instructor_remove_list;
	CL_Instructor inst_o;
	ILMS_Transaction its;

	/*--- verify parameters ---*/
	exception = checkSchoolClassInstructor();
	// A missing school or class ID stops the request here, before any transaction is opened.
	if (exception != null)
		return new UpdateClassInstructor_R(
			message_type_d, null, exception);

	/*--- get a transaction handler ---*/
	its = transaction_handler_d.getWriteTransaction();
	class_o = null;

	/*--- update class ---*/
	try	{
		its.startTransaction();

		instructor_list = new ArrayList();
		for (int inx = 0, limit = instructor_id_add_list.size(); inx < limit; inx++)
			{
			// A single unknown instructor aborts the whole transaction, so nothing changes even if
			// earlier IDs were valid; the response names the failing ID.
			boolean exists = roster_manager_d.isExistingInstructor(
					its, school_id_d, (String)instructor_id_add_list.get(inx));

			if (!exists)
				{
				its.abortTransaction();
				return new UpdateClassInstructor_R(message_type_d, null,
					new LMS_NoDataAvailable(
					"LOGIN:  " + (String)instructor_id_add_list.get(inx)));
				}
			inst_o = CL_Instructor.create((String)instructor_id_add_list.get(inx));
			instructor_list.add(inst_o);
			}

		instructor_remove_list = new ArrayList();
		for (int inx = 0, limit = instructor_id_remove_list.size();
				inx < limit; inx++)
			{
			// Removal IDs are wrapped as instructors without any existence check.
			inst_o = CL_Instructor.create(
					(String)instructor_id_remove_list.get(inx));

			instructor_remove_list.add(inst_o);
			}

		class_o = roster_manager_d.loadClass(its, school_id_d, class_id_d);

		new_state = new CL_Class.State();
		// Both lists go into the same state object, additions first and then removals; an empty
		// list is skipped, so that part of the state stays unset.
		if (instructor_list.size() > 0)
			new_state.setInstructorList(instructor_list);
		if (instructor_remove_list.size() > 0)
			new_state.removeInstructors(instructor_remove_list);

		// reloaded is the class as returned by the update, and it is what the success response
		// carries.
		reloaded =
			roster_manager_d.updateClass(its, class_o, new_state);
		}
	catch (LMS_Exception e)
		{
		// Any LMS_Exception from the existence check, loadClass or updateClass lands here, and the
		// abort rolls back every change made in this transaction.
		its.abortTransaction();
		its = null;
		return new UpdateClassInstructor_R(message_type_d, null, e);
		}
	// The commit comes only after all additions and removals are applied, so the update is all or
	// nothing.
	its.commitTransaction();

	/*--- release the transaction handler ---*/
	transaction_handler_d.releaseTransaction(its);
	its = null;

	/*--- return ---*/
	return new UpdateClassInstructor_R(message_type_d, reloaded, null);
	}
/*****************************************************************************
   startElement
******************************************************************************/
public void startElement (String  namespaceURI,	String localName,
	String qName, Attributes atts)
	throws SAXException
	{
	// Text gathered for the previous element is cleared at the start of each element.
	contents_d.reset();

	// School and Class elements are consumed by the shared handler; any element it accepts ends
	// processing here.
	if (startSchoolClass(namespaceURI, localName, qName, atts))
		return;

	if (qName.equals("LMS:InstructorsToAdd"))
		add_or_remove = "A";
	else if (qName.equals("LMS:InstructorsToRemove"))
		add_or_remove = "R";
	else if (qName.equals("LMS:Instructor"))
		{
		// The id attribute is stored as given, so a missing id adds null to the list.
		if (add_or_remove.equals("A"))
			instructor_id_add_list.add(atts.getValue("id"));
		else
			instructor_id_remove_list.add(atts.getValue("id"));
		}
	else Logger.log("UPDATE CLASS INSTRUCTOR ERROR!  ignoring unexpected " +
									"element [" + qName + "]");
	}
/******************************************************************************
   checkSchoolClassInstructor
******************************************************************************/
protected LMS_InvalidParam checkSchoolClassInstructor()
	{
	// Only presence is checked; both instructor lists may be empty, in which case the update runs
	// with an empty state.
	if (school_id_d == null) return new LMS_InvalidParam("School ID");
	if (class_id_d == null) return new LMS_InvalidParam("Class ID" + class_id_d);

	return null;
	}
}
