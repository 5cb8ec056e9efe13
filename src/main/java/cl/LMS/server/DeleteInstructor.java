/*
 * Handles a request to delete an instructor from a school. startElement records the school id, the
 * instructor id and the id of every LMS:Class element. handleMessage checks both ids and passes
 * all three values to deleteInstructor in one write transaction, committing on success or aborting
 * and returning the fault.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.DeleteInstructor_R;
import cl.LMS.responses.LMS_Response;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 ** represents the "Delete Instructor" request to the LMS.
 **/
class DeleteInstructor extends LMS_MessageHandler
{
	/**
	 * Holds class ids in document order; duplicates are kept, and a Class element without an id
	 * adds null.
	 */
	List class_id_list_d = new ArrayList();

        protected String toDebugString()
        {
                StringBuffer tmp = new StringBuffer();
                tmp.append("DeleteInstructor (sch_id=");
                tmp.append(school_id_d);
		tmp.append(", inst_id=");
		tmp.append(instructor_id_d);
                tmp.append(")");
                return tmp.toString();
        }

       /**
        * Loads objects from database as necessary, building
        * response-message text for return to the client.
        **/
        protected LMS_Response handleMessage()
        {
		// The school id is checked first, so a request missing both ids reports only the school.
		LMS_InvalidParam err = checkInfo();
		if (err != null)
			return new DeleteInstructor_R(message_type_d, err );

		ILMS_Transaction transaction = null;
		transaction = transaction_handler_d.getWriteTransaction();
		try
		{
			transaction.startTransaction();
			// The class list is empty when no LMS:Class element was sent, and it is passed on as
			// it is.
			roster_manager_d.deleteInstructor(transaction, school_id_d, instructor_id_d, class_id_list_d);
		}
		catch (LMS_Exception exception)
		{
			transaction.abortTransaction();
			transaction = null; // Don't need to release those that were aborted.

			return new DeleteInstructor_R(message_type_d, exception);
		}

		transaction.commitTransaction();
		transaction_handler_d.releaseTransaction(transaction);

		return new DeleteInstructor_R(message_type_d, null);
	}


	/**
	 * construct the appropriate internal data objects to represent
	 * the message information...
	 **/
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs)
		throws SAXException
	{
		contents_d.reset();
		// A repeated School or Instructor element overwrites the earlier id, so the last one wins.
		if (qName.equals("LMS:School"))
		{
			school_id_d = attrs.getValue("id");
		}
		else if (qName.equals("LMS:Class"))
		{
			class_id_list_d.add(attrs.getValue("id"));
		}
		else if (qName.equals("LMS:Instructor"))
		{
			instructor_id_d = attrs.getValue("id");
		}
		else
		{
			Logger.log("DELETE INSTRUCTOR ERROR! ignoring unexpected element [" + qName + "]");
		}
	}


	private LMS_InvalidParam checkInfo()
	{
		if (school_id_d == null)
			return new LMS_InvalidParam("School ID");
		else if (instructor_id_d == null)
			return new LMS_InvalidParam("Instructor ID");
		return null;
	}


} //End class
