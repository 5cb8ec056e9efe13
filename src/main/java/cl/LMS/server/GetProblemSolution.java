/*
 * Returns a problem's solution: startElement records the problem id from LMS:Problem, and
 * handleMessage loads the problem and then its solution in one read transaction. A transaction
 * failure or bad curriculum aborts and returns the error with whatever problem had loaded. A null
 * solution also aborts and is reported as no data available, with neither problem nor solution.
 * Only a non-null solution commits, releases and returns both.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetProblemSolution_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Problem;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetProblemSolution extends LMS_MessageHandler {

    /**
     * Set from the id attribute of an LMS:Problem element; it starts as null like any unassigned
     * reference field.
     */
    String problem_id_d;

    protected String toDebugString() {
	StringBuffer s = new StringBuffer();
	s.append( "GetProblemSolution (prob_id=" );
	s.append( problem_id_d );
	s.append( ")" );
	return s.toString();
    } // end toDebugString




    protected LMS_Response handleMessage() {
	CL_Problem problem = null;
        String problem_solution = null;
	LMS_Response return_response = null;
	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

	try {
	    transaction.startTransaction();
	    problem = curriculum_manager_d.loadProblem( transaction, problem_id_d );
	    problem_solution = curriculum_manager_d.loadProblemSolution( transaction, problem );
	} catch (LMS_TransactionFailure tf) {
	    Logger.log( "transaction could not be started" );
	    Logger.log( tf );
	    transaction.abortTransaction();
	    transaction = null;
	    // problem is null if loadProblem threw, or the loaded problem if only loadProblemSolution
	    // failed.
	    return_response = new GetProblemSolution_R( message_type_d, problem, null, tf );
	    return return_response;
	} catch (LMS_BadCurriculum badcur) {
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemSolution_R( message_type_d, problem, null, badcur );
	    return return_response;
	}

	// A missing solution is a read outcome rather than an exception, so it is checked after the
	// try block, and the transaction is aborted rather than committed in this case.
	if (problem_solution == null) {
	    transaction.abortTransaction();
	    transaction = null;
	    return new GetProblemSolution_R( message_type_d, null, null, 
					     new LMS_NoDataAvailable( ExceptionKeys.getString("Exception.NoProblems.message"))
	                                     );
	}	
	else {	
	    transaction.commitTransaction();
	    transaction_handler_d.releaseTransaction( transaction );
	    
	    return_response = new GetProblemSolution_R( message_type_d, problem, problem_solution, null );
	    
	    return return_response;	
	}
	
    } // end handleMessage




    public void startElement(String uri, String local_name, String raw_name, Attributes atts) 
	throws SAXException {
	contents_d.reset();

	if (raw_name.equals( "LMS:Problem" )) {
	    problem_id_d = atts.getValue( "id" );
	}
    } // end startElement


} // end class
