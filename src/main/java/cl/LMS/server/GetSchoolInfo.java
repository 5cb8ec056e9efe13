/*
 * Returns a school's record for a school-info request. The school id is taken from an LMS:School
 * element, and a null id returns an invalid-parameter response at once. Otherwise the school is
 * loaded in a read transaction; any LMS_Exception aborts it and is reported as a transaction
 * failure carrying the original error codes. On success the transaction is committed and released,
 * and the id is echoed back with the school.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetSchoolInfo_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetSchoolInfo extends LMS_MessageHandler {



    protected String toDebugString() {
        return toDebugString_School( true );
    } // end toDebugString




    protected LMS_Response handleMessage() {
        if (school_id_d == null) {
            return new GetSchoolInfo_R( message_type_d, school_id_d, null, 
                                         new LMS_InvalidParam( "School ID" ) );
        }
		
	LMS_Response return_response = null;
	CL_School school = null;
	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();


	try {
	    transaction.startTransaction();
	    school = roster_manager_d.loadSchool( transaction, school_id_d );
	}
	catch (LMS_Exception ex) {
	    transaction.abortTransaction();
	    transaction = null;
	    Logger.log( ex );
            // Every LMS_Exception, whatever its kind, is reported as one transaction failure;
            // copyErrorCodes moves the codes of the original exception onto the new one.
            LMS_TransactionFailure tf = new LMS_TransactionFailure( "Error while loading school ids." );
            tf.copyErrorCodes( ex );
	    return_response = new GetSchoolInfo_R( message_type_d, school_id_d, school, tf );
	    return return_response;
	}

	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

        // school was loaded, so it is given back along with its ID
	return_response =  new GetSchoolInfo_R( message_type_d, school_id_d, school, 
                                                null // no error
	    );

	return return_response;	
    } // end handleMessage




    /**
     *
     * Tags we support:
     *    LMS:School
     *
     * If new tags are added here then they must be supported in toDebugString()
     *
     */
    public void startElement(String uri, String local_name, String raw_name, Attributes attributes) 
	throws SAXException {
	contents_d.reset();
	
	if (raw_name.equals( "LMS:School" )) {
	    school_id_d = attributes.getValue( "id" );
	} else {
	    // Unexpected elements are logged and skipped, so parsing continues.
	    Logger.log( "GET_SCHOOL_INFO ERROR!  ignoring unexpected element [" + raw_name + "]" );
	} // end else
    } // end startElement


} // end class
