/*
 * Returns the ids of all schools. The request takes no parameters, so startElement ignores every
 * element and handleMessage only runs one read transaction.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetAllSchoolIds_R;
import cl.LMS.responses.LMS_Response;
import cl.utilities.Logging.Logger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetAllSchoolIds extends LMS_MessageHandler
{
    protected String toDebugString()
    {
	return "GetAllSchoolIds";
    }

    protected LMS_Response handleMessage()
    {
	List id_list = null;

        ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();
	try {
	    transaction.startTransaction();
	    id_list = roster_manager_d.getAllSchoolIds(transaction);
    } catch (LMS_Exception e) {
	    transaction.abortTransaction();
	    transaction = null;
        Logger.log(e);
        // The cause is logged and then wrapped in a transaction failure that keeps its error
        // codes.
        LMS_TransactionFailure tf = new LMS_TransactionFailure("Error while loading school ids.");
        tf.copyErrorCodes(e);
	    return new GetAllSchoolIds_R(message_type_d, id_list, tf);
	}

	// A null result from the roster manager is reported as no data rather than as an empty list.
	if (id_list == null) {
	    transaction.abortTransaction();
	    transaction = null;
	    return new GetAllSchoolIds_R(message_type_d, null, 
					 new LMS_NoDataAvailable());
	}
	
	transaction.commitTransaction();
	// put transaction back in pool which really opens it and
	// allows it to be reused
	transaction_handler_d.releaseTransaction(transaction);
	return new GetAllSchoolIds_R(message_type_d, id_list, null);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {

    }


}
