/*
 * Returns the list of classes for one school: startElement takes the school id from an LMS:School
 * element, and handleMessage checks it and loads the classes in a read transaction. The
 * transaction is then committed and released before the list is returned.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GetAllClasses_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetAllClasses extends LMS_MessageHandler
{
    protected String toDebugString()
    {
	return toDebugString_School(true);
    }

    protected LMS_Response handleMessage()
    {
	LMS_InvalidParam ivp = checkSchool();
	if (ivp != null) {
	    return new GetAllClasses_R(message_type_d, null, ivp);
	}

	// Only the id is needed to look up classes, so a school object is built from it rather than
	// loaded.
	CL_School school = CL_School.create(school_id_d);
	List class_list = null;

        ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();
	try {
	    transaction.startTransaction();
	    class_list = roster_manager_d.loadAllClasses(transaction, school);
	} catch (LMS_Exception e) {
	    // A failed load returns the error with no class list.
	    transaction.abortTransaction();
	    transaction = null;
	    return new GetAllClasses_R(message_type_d, null, e);
	}
	transaction.commitTransaction();
	// put transaction back in pool which really opens it and
	// allows it to be reused
	transaction_handler_d.releaseTransaction(transaction);
	return new GetAllClasses_R(message_type_d, class_list, null);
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
	else
	    {
		Logger.log("GET ALL CLASSES ! ignoring unexpected element [" + qName + "]");
		return;
	    }
    }


}
