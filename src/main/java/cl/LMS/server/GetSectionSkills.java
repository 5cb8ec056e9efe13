package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetSectionSkills_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Returns the student's current section after loading its skills.
 */
class GetSectionSkills extends LMS_MessageHandler {

    protected String toDebugString() {
	return toDebugString_SchoolStuCur( true );
    } // end toDebugString




    /**
     * Same school, student and curriculum check as GetCurrentProblemState, but this handler reads
     * under a read transaction.
     */
    protected LMS_Response handleMessage() {
	LMS_InvalidParam student_param_error = checkSchoolStudentCurriculum();
	if (student_param_error != null) {
	    return new GetSectionSkills_R( message_type_d, null, student_param_error );
	}
		
	LMS_Response return_response = null;
	CL_Student student = null;
	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

	try {
	    transaction.startTransaction();

	    // load the student's current study state
	    student = buildCurrentStudentState( transaction );
	}
	catch (LMS_TransactionFailure tf) {
	    Logger.log( "transaction could not be started" );
	    Logger.log( tf );
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetSectionSkills_R( message_type_d, null, tf );
	    return return_response;
	}
	catch (LMS_BadCurriculum bc) {
	    transaction.abortTransaction();
	    transaction_handler_d.releaseTransaction( transaction );
	    return_response = new GetSectionSkills_R( message_type_d, null, bc );
	    return return_response;
	}
	catch (LMS_Exception ex) {
	    transaction.abortTransaction();
	    transaction = null;
	    // append the teacher reset message to the exception's message
	    StringBuffer alt_exception = new StringBuffer();
	    alt_exception.append( ex.getMessage() );
	    alt_exception.append( "<P>" );
	    alt_exception.append( ExceptionKeys.getString("Exception.TeacherReset.message") );
	    ex.setMessage( alt_exception.toString() );

	    return_response = new GetSectionSkills_R( message_type_d, null, ex );
	    return return_response;
	}

	// currently active section, null if the student has no status for this curriculum
	CL_Section section = null;
	
	try {
	    CL_StudentStatus status = student.getStudentStatus( curriculum_d );
	    // With no status for this curriculum, section stays null and the response reports success
	    // with a null section.
	    if (status != null) {
		section = status.getCurrentSection();

		// load the section skills for the student's current section of work
		curriculum_manager_d.loadSectionSkills( transaction, section );
	    } 
	} catch (LMS_BadCurriculum bc) {
	    transaction.abortTransaction();
	    transaction = null;
	    return_response = new GetSectionSkills_R( message_type_d, null, bc );
	    return return_response;
	}	

	// Commit is reached with or without a student status.
	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

	return_response = new GetSectionSkills_R( message_type_d, section, null );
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
	    Logger.log( "GET SECTION SKILLS ERROR!  ignoring unexpected element [" + raw_name + "]" );
	}
    }// end startElement


} // end class
