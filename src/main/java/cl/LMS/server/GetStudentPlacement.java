package cl.LMS.server;

import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetStudentPlacement_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements the Get Student Placement function of the LMS
 * 
 * The XML used to initiate the call is:
 * <LMS:getStudentPlacement>. . .
 * <LMS:School>
 * <LMS:Student>
 * <LMS:Curriculum>
 * required.
 * 
 **/
class GetStudentPlacement extends LMS_MessageHandler
{

   /** 
    * debug support -- override with handler specific info
    * @return String -- info for error messages for this class/message
    */
   protected String toDebugString()
   {
      return toDebugString_SchoolStuCur(true);
   }

   /**
    * this method implements the processing for this class of message
    *
    * @return LMS_Response - the response object to be packaged and sent
    * to the client.
    */
   protected LMS_Response handleMessage()
   {
      LMS_InvalidParam error = checkSchoolStudentCurriculum();
      if (error != null)
	{
	  return new GetStudentPlacement_R(message_type_d, null, error);
	}
      
      // all is well so far.  Start the read transaction and start looking
      // for the data.
      ILMS_Transaction tran = transaction_handler_d.getReadTransaction();
      CL_Student stu = null;
      CL_StudentStatus ss = null;

      // getStudentStatus is inside the try so any LMS_Exception from building or reading the state
      // goes to the repair path below.
      try
	{
	  tran.startTransaction();
	  stu = buildCurrentStudentState(tran);
	  ss = stu.getStudentStatus(curriculum_d);
	}
      catch (LMS_TransactionFailure e)
	{
	  // A failure to start the transaction is returned as is, with no repair attempt.
	  Logger.log ("transaction could not be started");
	  Logger.log (e);
	  tran.abortTransaction();
	  tran = null;
	  return new GetStudentPlacement_R(message_type_d, null, e);
	}
      catch (LMS_Exception e)
	{
	  // could not read the student state.  Try to repair the
	  // student files before giving up.
	  Logger.log ("LMS Exception while getting student placement : " 
		      + e.getMessage() + "  " + e.getErrorCode());
	  Logger.log ("Attempting to repair student files...");
	  try
	    {
	      // Repair needs the curriculum object; when curriculum_d has not been set it is loaded
	      // from curriculum_id_d in the same transaction.
	      if (curriculum_d == null)
		{
		curriculum_d = curriculum_manager_d.loadCurriculum(tran, curriculum_id_d);
		}
	      stu = roster_manager_d.repairStudentFiles(tran, school_id_d, student_id_d, curriculum_d);
	      ss = stu.getStudentStatus(curriculum_d);
	    }
	  catch (Exception ex) 
	    {
	      // could not repair the student files.  Return a data error 
	      // to the client
	      tran.abortTransaction();
	      // Any exception from the repair, checked or unchecked, ends the request with a data
	      // error.
	      tran = null;
	      Logger.log ("GetStudentPlacement: Student files could NOT be repaired!");
	      if (ex instanceof LMS_Exception)
		{
		  Logger.log (ex.toString());
		}
	      else
		{
		  Logger.log (ex);
		}
	      // Message arguments in order: the student id, the repair-failure text, the cause's own
	      // message and the UseTTChangePlacement hint.
	      LMS_DataError lmsEx = new LMS_DataError (ExceptionKeys.getFormattedString(
							      "Exception.GetPlacementFailure.message",
							      new Object[] {  student_id_d,
									      ExceptionKeys.getString("Exception.RepairStudentFilesFailure.message"),
									      ex.getMessage(),
									      ExceptionKeys.getString("Exception.UseTTChangePlacement.message") }));
	      if (ex instanceof LMS_Exception)
		{
		  // Keeps the cause's error codes on the data error, so the client receives them along
		  // with the formatted message.
		  lmsEx.copyErrorCodes((LMS_Exception)ex);
		}
	      return new GetStudentPlacement_R(message_type_d, null, lmsEx);
	    }
	}

      // final check on null data.  If the student status object is not null,
      // send it to the client but if it is, then there is an error besides
      // exceptions.
      if (ss == null)
	{
	  // Also reached when the read succeeded but gave no status; repair runs only when an
	  // exception is thrown.
	  tran.abortTransaction();
	  tran = null;
	  return new GetStudentPlacement_R(message_type_d, null,
					    new LMS_NoDataAvailable(ExceptionKeys.getString("Exception.NoPlacement.message")));
	}
      
      // got a valid student status.  Commit the read transaction and
      // send it along to the client.
      tran.commitTransaction();
      transaction_handler_d.releaseTransaction(tran);
      return new GetStudentPlacement_R(message_type_d, ss, null);
      
   }
   
   
   
   
   /**
    * when a new element of the incoming XML string is found.
    *
    * This method will drive the parsing of the incoming XML.
    *
    * @see org.xml.sax.helpers.DefaultHandler
    * @param uri - The Namespace URI, or the empty string if the
    *         element has no Namespace URI or if Namespace
    *         processing is not being performed.

    * @param localName - The local name (without prefix), or the
    *         empty string if Namespace processing is not being
    *         performed.

    * @param qName - The qualified name (with prefix), or the
    *         empty string if qualified names are not available.

    * @param atts - The attributes attached to the element.
    *         If there are no attributes, it shall be an
    *         empty Attributes object.
    */
   public void startElement(String uri, String localName,
			    String qName, Attributes atts)
      throws SAXException
   {
      contents_d.reset();
      if (! startSchoolStudentCurriculum (uri, localName, qName, atts))
	{
	  Logger.log ("GET STUDENT POSITION ERROR! ignoring unexpected element [" +
		      qName + "]");
	}
   }
}
