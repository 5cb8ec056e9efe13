package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetSectionTools_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements the Get Section Tools function of the LMS
 * 
 * The XML used to initiate the call is:
 * <LMS:getSectionTools>. . .
 * <LMS:School>
 * <LMS:Student>
 * <LMS:Curriculum>
 * required.
 * 
 **/
class GetSectionTools extends LMS_MessageHandler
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
      // Parameters are checked before a transaction is taken, so a bad request gets InvalidParam
      // without touching student or curriculum data.
      LMS_InvalidParam error = checkSchoolStudentCurriculum();
      if (error != null)
      {
	 // the args are bad.  Send off the response with an InvalidParam
	 // error.
	 return new GetSectionTools_R(message_type_d, null, error);
      }
      
      // all is well so far.  Start the read transaction and start looking
      // for the data.
      ILMS_Transaction tran = transaction_handler_d.getReadTransaction();

      // get the student state.
      CL_Student stu = null;
      // Stays null when the student has no status for this curriculum; the null check after the
      // second try turns that into NoDataAvailable.
      List tools = null;
      try
      {
	 // Started inside the try so a failure to start lands in the LMS_TransactionFailure handler
	 // and is aborted there.
	 tran.startTransaction();
	 stu = buildCurrentStudentState(tran);
      }
      catch (LMS_TransactionFailure e)
      {
	 Logger.log("transaction could not be started");
	 Logger.log(e);
	 tran.abortTransaction();
	 tran = null;
	 return new GetSectionTools_R(message_type_d, null, e);
      }
      catch (LMS_BadCurriculum e)
      {
	 // was unable to find the curriculum file for the student.
	 // Cannot do anything meaningful here, return an error
	 tran.abortTransaction();
	 tran = null;
	 return new GetSectionTools_R(message_type_d, null, e);
      }
      catch (LMS_Exception e)
      {
      	// could get a BadData exception if the student state files
      	// have somehow become corrupted. 
      	tran.abortTransaction();
      	tran = null;
      	Logger.log ("Exception getting student state");
      	Logger.log (e);
      	// The client message becomes the original text, an HTML paragraph break, then the
      	// TeacherReset hint, so "bad state" is sent as "bad state<P>" followed by the hint.
      	StringBuffer betterMsg = new StringBuffer ();
      	betterMsg.append (e.getMessage());
      	betterMsg.append ("<P>");
      	betterMsg.append (ExceptionKeys.getString ("Exception.TeacherReset.message"));
      	e.setMessage (betterMsg.toString());
      	return new GetSectionTools_R (message_type_d, null, e);
      }

      // got a valid student.  Need to only return the tools associated
      // with his current section.  Tools are attached to the section,
      // not the unit.
      try
      {
	 // A null status skips the lookup and leaves tools null rather than raising an error.
	 CL_StudentStatus status = stu.getStudentStatus(curriculum_d);
	 if (status != null)
	 {
	    // the status was found.  Little steps...
	    CL_Section sec = status.getCurrentSection();
	    // Loaded in the same read transaction that built the student state.
	    tools = curriculum_manager_d.loadSectionTools(tran, sec);
	 }

      }
      catch (LMS_BadCurriculum e)
      {
	 // was unable to find the curriculum file for the student.
	 // this "should never happen"
	 tran.abortTransaction();
	 tran = null;
	 return new GetSectionTools_R(message_type_d, null, e);
      }

      // done with the transaction.  If there were tools, send them along
      // otherwise, send back an error code
      if (tools == null)
      {
	 // don't really know WHY the failure occured -- guess it is
	 // because of no data so far.  But it could be because of some
	 // type of false exception being thrown from deep within the layers.
	 tran.abortTransaction();
	 tran = null;
	 // Any null result is reported as NoTools, whether the status was missing or the load itself
	 // returned null.
	 LMS_NoDataAvailable noData = new LMS_NoDataAvailable(ExceptionKeys.getString("Exception.NoTools.message"));
	 return new GetSectionTools_R(message_type_d, null, noData);
      }

      // have some tools.  commit and send them off
      tran.commitTransaction();
      // Release comes after the commit, once tools are known to be non-null.
      transaction_handler_d.releaseTransaction(tran);
      return new GetSectionTools_R(message_type_d, tools, null);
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
      // contents_d is reset on every element, before dispatch, so each element starts with empty
      // contents.
      contents_d.reset();
      // Elements that startSchoolStudentCurriculum does not accept are logged and skipped; no
      // SAXException is thrown, so parsing continues.
      if (! startSchoolStudentCurriculum (uri, localName, qName, atts))
      {
	 Logger.log ("GET_SECTION_TOOLS ERROR! ignoring unexpected element [" +
		     qName + "]");
      }
   }
}
