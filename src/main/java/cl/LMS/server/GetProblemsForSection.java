package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetProblemsForSection_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Problem;
import cl.common.ProblemType;
import cl.utilities.Logging.Logger;

import java.util.List;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Returns the problems of one section, each reloaded, with equivalent sets replaced by their
 * member problems.
 */
class GetProblemsForSection extends LMS_MessageHandler {




    protected String toDebugString() {
	StringBuffer s = new StringBuffer();

	s.append( "GetProblemsForSection (" );
	s.append( section_id_d );
	s.append( ")" );
	return s.toString();
    } // end toDebugString




    /**
     * The section id is checked before any transaction is taken.
     */
    protected LMS_Response handleMessage() {
	// first, check for invalid or unsupplied section ID
	LMS_InvalidParam invalid_section = checkSection();
	if (invalid_section != null) {
	    return new GetProblemsForSection_R( message_type_d, null, invalid_section );
	}
	
	LMS_Response return_response = null;
	ILMS_Transaction  transaction = transaction_handler_d.getReadTransaction();
	List problem_list = null;

	try {
	    transaction.startTransaction();

	    // Load problems and solve synchronization issues
	    problem_list = curriculum_manager_d.loadSection( transaction, section_id_d ).getProblemList();
	    // A section with no problem list gives a successful response with a null list.
	    if (problem_list != null)  {
		ListIterator problem_iterator = problem_list.listIterator();
		while (problem_iterator.hasNext()) {

		    // Load the problem itself to be sure we get the absolute most up to date information.
		    CL_Problem check_problem = (CL_Problem) problem_iterator.next();
		    // loadProblem may hand back another instance. It is compared by identity, and the list
		    // slot is replaced only when the instance differs.
		    CL_Problem sync_problem = curriculum_manager_d.loadProblem( transaction, check_problem );
		    if (check_problem != sync_problem) {
			problem_iterator.set( sync_problem );
		    }

		    // An equivalent problem set is replaced in the list by its loaded member problems.
		    if (sync_problem.getProblemType() == ProblemType.EQUIV_SET) {
			List set_list = sync_problem.getEquivalentProblemSet();
			if (set_list != null) {
			    // remove() drops the set entry. Each add() then inserts a member before the
			    // cursor, so next() skips the added members and they are not expanded again.
			    // Example: [A, S, B] with S = {x, y} becomes [A, x, y, B].
			    problem_iterator.remove();
			    ListIterator set_iterator = set_list.listIterator();
			    if (set_iterator != null) {
				while (set_iterator.hasNext()) {
				    CL_Problem equiv_problem = (CL_Problem) set_iterator.next();
				    // Members are reloaded too, so they are as current as the other entries.
				    problem_iterator.add( curriculum_manager_d.loadProblem( transaction, equiv_problem ) );
				}
			    }
			}
		    }
		}
	    }
	} catch (LMS_TransactionFailure tf) {
            Logger.log("transaction could not be started");
            Logger.log(tf);
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemsForSection_R( message_type_d, null, tf );
	    return return_response;
	} catch (LMS_BadCurriculum bc) {
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetProblemsForSection_R( message_type_d, null, bc );
	    return return_response;
	}

	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

	return_response = new GetProblemsForSection_R( message_type_d, problem_list, null );
	return return_response;	
    } // end handleMessage




    /** 
     * Tags we support:
     *    LMS:Section
     *
     * if new tags are added here then they must be supported in toDebugString
     *
     */
    public void startElement(String uri, String local_name, 
			     String raw_name, Attributes attributes) 
	throws SAXException {
	contents_d.reset();

	if (raw_name.equals( "LMS:Section" )) {
	    section_id_d = attributes.getValue( "id" );
	} // end if
    } // end startElement


} // end class
