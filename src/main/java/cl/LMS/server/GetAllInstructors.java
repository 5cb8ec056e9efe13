/*
 * Returns every instructor of one school: startElement records the school id from an LMS:School
 * element, and handleMessage checks it, loads the instructors in a read transaction, then commits
 * and releases it.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GetAllInstructors_R;
import cl.LMS.responses.LMS_Response;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetAllInstructors extends LMS_MessageHandler
{
    protected String toDebugString()
    {
	return toDebugString_School(true);
    }

    protected LMS_Response handleMessage()
    {
	LMS_InvalidParam ivp = checkSchool();
	if (ivp != null) {
	    return new GetAllInstructors_R(message_type_d, null, ivp);
	}

	// Starting with an empty list means a failed load still hands the response a non-null, empty
	// list along with the error.
	List instructor_list = new ArrayList();

        ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();
	try {
	    transaction.startTransaction();
	    instructor_list = roster_manager_d.getAllInstructors(transaction, school_id_d);
	} catch (LMS_Exception e) {
	    transaction.abortTransaction();
	    transaction = null;
	    return new GetAllInstructors_R(message_type_d, instructor_list, e);
	}
	transaction.commitTransaction();
	// put transaction back in pool which really opens it and
	// allows it to be reused
	transaction_handler_d.releaseTransaction(transaction);
	return new GetAllInstructors_R(message_type_d, instructor_list, null);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
	contents_d.reset();

	if (qName.equals("LMS:School")) 
	    {
		String id = atts.getValue("id");
		school_id_d = id;
		return;
	    } 
    }


}
