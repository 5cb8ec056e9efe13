package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetCurrentProblemState_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Student;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// Loads the student's current problem state and returns it in a single response.
class GetCurrentProblemState extends LMS_MessageHandler {


    protected String toDebugString() {
	return toDebugString_SchoolStuCur( true );
    } // end toDebugString




    /**
     * Checks school, student and curriculum first, then loads only the current problem, all in one
     * transaction. Every failure branch aborts and returns the exception with a null status.
     */
    protected LMS_Response handleMessage() {
	LMS_InvalidParam student_param_error = checkSchoolStudentCurriculum();
	if (student_param_error != null) {
	    return new GetCurrentProblemState_R( message_type_d, null, student_param_error );
	}
		

	CL_Student student = null;
	LMS_Response return_response = null;
	// This handler takes a write transaction, not a read one. All three load steps below run in it
	// and commit together.
	ILMS_Transaction transaction = transaction_handler_d.getWriteTransaction();

	try {
	    transaction.startTransaction();
	    student = buildCurrentStudentState( transaction );
	    roster_manager_d.loadStudentProblemData( transaction, student, 
						     curriculum_d, true /* true means only the current problem */);
	    // Needs the student built above, so it must stay after buildCurrentStudentState.
	    fixCurriculumReferences( transaction, student );
	}
	catch (LMS_TransactionFailure tf) {
	    Logger.log( "Transaction failure while loading student problem data" );
	    Logger.log( tf );
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetCurrentProblemState_R( message_type_d, null, tf );
	    return return_response;
	}
	catch (LMS_BadCurriculum bc) {
	    Logger.log( "LMS Exceptino while loading student problem data" );
	    Logger.log( bc.toString() );
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetCurrentProblemState_R( message_type_d, null, bc );
	    return return_response;
	}
	catch (LMS_Exception ex) {
	    transaction.abortTransaction();
	    Logger.log( "LMS bad data exception while loading student problem data" );
	    Logger.log( ex.toString() );
	    // append the teacher reset message to the exception's message
	    StringBuffer alt_exception = new StringBuffer();
	    alt_exception.append( ex.getMessage() );
	    alt_exception.append( "<P>" );
	    alt_exception.append( ExceptionKeys.getString("Exception.TeacherReset.message") );
	    // This changes the exception's own message, so the response carries the original text, an
	    // HTML <P> break, then the teacher-reset text.
	    ex.setMessage( alt_exception.toString() );

	    return_response = new GetCurrentProblemState_R( message_type_d, null, ex );
	    return return_response;
	}


	// Commit is reached only when all three load steps succeeded.
	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

	// return the current problem state of the student
	return_response = new GetCurrentProblemState_R( message_type_d, 
							student.getStudentStatus( curriculum_d ),
							null /* no error*/ ); 

	return return_response;	
    } // end handleMessage




    /** 
     * Tags we support:
     *    LMS:School
     *    LMS:Student
     *    LMS:Curriculum
     *
     * if new tags are added here then they must be supported in toDebugString
     *
     */
    public void startElement(String uri, String local_name, 
			     String raw_name, Attributes attributes) 
                             throws SAXException {
	// Cleared at every start tag, whether or not the element is recognised.
	contents_d.reset();

	if (startSchoolStudentCurriculum( uri, local_name, raw_name, attributes)) {
	    //successfully parsed all elements parsed by schoolStudentCurriculum
	}
	else {
	    // Unknown elements are logged and skipped; the parse goes on.
	    Logger.log( "GET CURRICULUM PROBLEM STATE ERROR!  ignoring unexpected element [" + raw_name + "]" );
	}
    } // end startElement


} // end class
