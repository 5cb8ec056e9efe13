/*
 * Returns a problem for a quantity-labels request: the response carries the loaded problem itself,
 * with no separate label lookup in this handler. The id comes from an LMS:Problem element, and a
 * null id yields an invalid-parameter response before any transaction is taken. Inside a read
 * transaction the problem is loaded; a null result, a transaction failure or a bad curriculum each
 * abort and return an error with no problem.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetProblemQuantityLabels_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Problem;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetProblemQuantityLabels extends LMS_MessageHandler {

    /**
     * Null until startElement sees LMS:Problem; a later LMS:Problem element overwrites it.
     */
    String problem_id_d = null;

    protected String toDebugString() {
	StringBuffer s = new StringBuffer();
	s.append( "GetProblemQuantityLabels (prob_id=" );
	s.append( problem_id_d );
	s.append( ")" );
	return s.toString();
    } // end toDebugString




    protected LMS_Response handleMessage() {
	
        // for the response
        CL_Problem problem = null;
        
        // first, check for a valid and supplied param
        if (problem_id_d == null) {
            return new GetProblemQuantityLabels_R( message_type_d, null, 
                                                   new LMS_InvalidParam( "Problem ID" ) );
        }

        // then check for a valid problem
	LMS_Response return_response = null;
	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

	try {
	    transaction.startTransaction();
	    problem = curriculum_manager_d.loadProblem( transaction, problem_id_d );
            // loadProblem can return null rather than throw; that case is reported as no data
            // available instead of as an error from the store.
            if (problem == null) {
                transaction.abortTransaction();
                transaction = null;
                return new GetProblemQuantityLabels_R( message_type_d, null, 
                                                       new LMS_NoDataAvailable( "Problem's quantity labels could not be retrieved" ) );
            }
	} catch (LMS_TransactionFailure tf) {
	    Logger.log( "transaction could not be started" );
	    Logger.log( tf );
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemQuantityLabels_R( message_type_d, null, tf );
	    return return_response;
	} catch (LMS_BadCurriculum badcur) {
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemQuantityLabels_R( message_type_d, null, badcur );
	    return return_response;
	}

	// Commit and release happen only on the success path, after the null check above.
	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

	return_response = new GetProblemQuantityLabels_R( message_type_d, problem, null );

	return return_response;	
    } // end handleMessage




    public void startElement(String uri, String local_name, String raw_name, Attributes atts) 
	throws SAXException {
	contents_d.reset();

	// Elements other than LMS:Problem are ignored without logging.
	if (raw_name.equals( "LMS:Problem" )) {
	    problem_id_d = atts.getValue( "id" );
	}
    } // end startElement


} // end class
