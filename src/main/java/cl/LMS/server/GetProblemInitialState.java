/*
 * Returns a problem together with its initial state. startElement takes the problem id from an
 * LMS:Problem element; handleMessage rejects a missing id with an invalid-parameter error, and
 * otherwise loads the problem and then its initial state in one read transaction, committing and
 * releasing it on success. Either load failure aborts the transaction, and the response carries no
 * problem or state, only the exception.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetProblemInitialState_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Problem;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetProblemInitialState extends LMS_MessageHandler {

    /**
     * Stays null until an LMS:Problem element with an id attribute is parsed; handleMessage checks
     * it before touching the database.
     */
    String problem_id_d = null;

    protected String toDebugString() {
	StringBuffer s = new StringBuffer();
	s.append( "GetProblemInitialState (prob_id=" );
	s.append( problem_id_d );
	s.append( ")" );
	return s.toString();
    } // end toDebugString




    protected LMS_Response handleMessage() {
	if (problem_id_d == null) {
	    return new GetProblemInitialState_R( message_type_d, null, null, 
						 new LMS_InvalidParam( "Problem ID" ) );
	}
		

	CL_Problem problem = null;
        String problem_initial_state = null;
	LMS_Response return_response = null;
	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

	try {
	    transaction.startTransaction();
	    problem = curriculum_manager_d.loadProblem( transaction, problem_id_d );
	    // The initial state is looked up from the loaded problem object, not from the id, so
	    // loadProblem must run first.
	    problem_initial_state = curriculum_manager_d.loadProblemInitialState( transaction, problem );
	} catch (LMS_TransactionFailure tf) {
	    Logger.log( "transaction could not be started" );
	    Logger.log( tf );
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemInitialState_R( message_type_d, null, null, tf );
	    return return_response;
	} catch (LMS_BadCurriculum badcur) {
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemInitialState_R( message_type_d, null, null, badcur );
	    return return_response;
	}

	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

	// On success the error slot is null.
	return_response = new GetProblemInitialState_R( message_type_d, problem, problem_initial_state, null );

	return return_response;	
    } // end handleMessage



    public void startElement(String uri, String local_name, String raw_name, Attributes atts) 
	throws SAXException {
	contents_d.reset();

	if (raw_name.equals( "LMS:Problem" )) {
	    problem_id_d = atts.getValue( "id" );
	}
    } // end startElement


} // end class
