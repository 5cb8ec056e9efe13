package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.CheckStudentData_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//===========================================================================
class CheckStudentData         
  extends LMS_MessageHandler
{
//==========================================================================
protected String
toDebugString()
{
  // Make a string representation of this transaction for debug log file:
  return toDebugString_SchoolStuCur( true );
}

/**
 * Handle a message of this type.
 * It does the operation of this transaction, then builds the
 * associated Response object and returns it.
 *<p>
 * Manages the start, commit, and abort of its transaction.
 *<p>
 * This method does not throw exceptions; errors are
 * included in the generated Response object sent back to the client.
 * @return Response object... the response to the message that this method handled.
 */
//==========================================================================
protected LMS_Response
handleMessage()
{
  // This is a read-only check. Success means the curriculum, problem data, skills and problem list
  // all loaded without error.
  ILMS_Transaction t = null;
  CL_Student      student;

  // Verify we got all the info necessary for this request:
  LMS_InvalidParam ip = checkSchoolStudentCurriculum();
  if (ip != null)
  {
    return new CheckStudentData_R(message_type_d, ip);
  }

  // Get a transaction object to work with:
  t = transaction_handler_d.getReadTransaction();
  try
  {
    //-----------------------------------------------------------------------
    // Start transaction, load the curriculum
    //-----------------------------------------------------------------------
    
    t.startTransaction();

    // The curriculum is loaded here explicitly, before the student state is built from it.
    curriculum_d = curriculum_manager_d.loadCurriculum( t, curriculum_id_d );

    student = buildCurrentStudentState(t);

    roster_manager_d.loadStudentProblemData(t,student,curriculum_d);
    roster_manager_d.loadStudentSkills( t, student, curriculum_d );

    // if load problem list is without error, assume everything's fine
    roster_manager_d.loadStudentProblemList(t, student, curriculum_d).getCurriculum();
  }
  catch (LMS_TransactionFailure ex)
  {
    t.abortTransaction();
    t = null;
    Logger.log("Transaction could not be started");
    Logger.log(ex);
    return new CheckStudentData_R(message_type_d, ex);
  }
  catch (LMS_BadCurriculum ex)
  {
    Logger.log("Curriculum error while CheckStudentPData");
    t.abortTransaction();
    t = null;
    return new CheckStudentData_R(message_type_d, ex);
  }
  catch (LMS_Exception ex) // a broader exception; means it might be a repairable higher level error
  {
     t.abortTransaction();
     t = null;
     Logger.log("Possibly repairable LMS Exception while checking student data ");
     // The cause is reported as an LMS_DataError that keeps the original message and error codes.
     LMS_DataError lms = new LMS_DataError(ex.getMessage());
     lms.copyErrorCodes(ex);
     return new CheckStudentData_R(message_type_d, lms );
  }


  t.commitTransaction();
  transaction_handler_d.releaseTransaction( t );
  t = null;

  return new CheckStudentData_R(message_type_d, null);
}


//==========================================================================
  public void
startElement ( String uri, String localName, String qName, Attributes atts )
  throws SAXException
{
    contents_d.reset();

  // Try handling for base class data:
  if ( startSchoolStudentCurriculum(uri,localName,qName,atts) == false )
  {
    // Not handled -- log error:
    Logger.log("CHECK_STUDENT_DATA ERROR!  " +
                 "ignoring unexpected element [" + qName + "]");
  }
}

}
