package cl.LMS.server;

import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GetStudentPlacementsForClass_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Class;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements the Get Student Placements For Class function of the LMS
 * 
 * The XML used to initiate the call is:
 * <LMS:getStudentPlacementsForClass>. . .
 * <LMS:School>
 * <LMS:Class>
 * <LMS:Curriculum>
 * required.
 * 
 **/
class GetStudentPlacementsForClass extends LMS_MessageHandler
{

   /** 
    * debug support -- override with handler specific info
    * @return String -- info for error messages for this class/message
    */
   protected String toDebugString()
   {
      return toDebugString_SchoolClass(true);
   }

   /**
    * this method implements the processing for this class of message
    *
    * @return LMS_Response - the response object to be packaged and sent
    * to the client.
    */
   protected LMS_Response handleMessage()
   {
     	
      // The class is validated first, then school and curriculum; the first failure is returned.
      LMS_InvalidParam error = checkSchoolClass();
      if (error != null)
      {
	 // the args are bad.  Send off the response with an InvalidParam
	 // error.
	  return new GetStudentPlacementsForClass_R(message_type_d, 
					      null, null, error);
      }
      
      error = checkSchoolCurriculum();
      if (error != null)
	{

	  return new GetStudentPlacementsForClass_R(message_type_d, 
						null, null, error);
	}
      
      // all is well so far.  Start the read transaction and start looking
      // for the data.
      ILMS_Transaction tran = transaction_handler_d.getReadTransaction();

      // get the basic class, need the list of Students
      CL_Class crm = null;
      try
	{
 	  tran.startTransaction();
	  // Any LMS_Exception from starting the transaction or loading the class aborts and is
	  // returned unchanged.
	  crm = roster_manager_d.loadClass(tran, school_id_d, class_id_d);
	  
	}
      catch (LMS_Exception e)
	{
	  tran.abortTransaction();
	  tran = null;
	  return new GetStudentPlacementsForClass_R(message_type_d, 
						null, null, e);
	}
      
      // got a crm file.  Check for non-empty student list.
      List<CL_Student> stuList = crm.getStudentList();
      // A class with no students commits and answers with a null list and no error, not
      // NoDataAvailable.
      if ( (stuList == null) || (stuList.size() == 0) )
	{
	  tran.commitTransaction();
	  transaction_handler_d.releaseTransaction(tran);
	  return new GetStudentPlacementsForClass_R(message_type_d, 
						null, null, null);  
	}

   
      // loop across hte list, loading each student in turn.  For each
      // have to go find his current unit and section, since
      // CL_Class is only the basic student files.
      List<CL_Student> studentData = new ArrayList<CL_Student>();
      Iterator<CL_Student> iter = stuList.iterator();
      while (iter.hasNext())
	{
	  CL_Student bs = iter.next();
	  // buildCurrentStudentState takes only the transaction, so the handler's student_id_d is
	  // overwritten for each student; after the loop it holds the last id.
	  this.student_id_d = bs.getId().toString();
	  CL_Student stu = null;
	  CL_StudentStatus ss = null;
	  try
	    {
	      // A failure loading the basic student also goes to the repair path, like one from
	      // building the state.
	      bs = roster_manager_d.loadBasicStudent(tran, school_id_d, student_id_d);
	      stu=buildCurrentStudentState (tran);
	      ss = stu.getStudentStatus(curriculum_d);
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
		  // Once loaded, the curriculum stays in curriculum_d for later students and is sent in
		  // the response.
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
		  // Unlike a null status, a failed repair for one student abandons the whole class: the
		  // transaction is aborted and no students are returned.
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
		  LMS_DataError lmsEx = new LMS_DataError (
				  ExceptionKeys.getFormattedString(
							      "Exception.GetPlacementFailure.message",
							      new Object[] {  student_id_d,
									      ExceptionKeys.getString("Exception.RepairStudentFilesFailure.message"),
									      ex.getMessage(),
									      ExceptionKeys.getString("Exception.UseTTChangePlacement.message") }));
		    if (ex instanceof LMS_Exception)
		      {
		      lmsEx.copyErrorCodes((LMS_Exception)ex);
		      }
		      return new GetStudentPlacementsForClass_R(message_type_d, null, null, lmsEx);
		}
	    }

	  // final check on null data.  If the student status object is not null,
	  // add the student to the batch, otherwise ignore this student
	  if (ss != null)
	    {
	      // The full student is added, not ss; the response carries curriculum_d alongside the
	      // list.
	      studentData.add(stu);
	    }
	  else
	    {
	      // A student with no status is skipped, logged here and recorded through logError on the
	      // same transaction; the loop goes on.
	      Logger.log ("Ignoring student   " + student_id_d + "  due to data issues");
	      // log the problem and move along to the next student
	      roster_manager_d.logError (tran, school_id_d, "Unable to load student " + student_id_d);
	    }
	  
	} // foreach student in class

      // and send back the batch, commit the transaction too
      tran.commitTransaction();
      transaction_handler_d.releaseTransaction(tran);
      // Students skipped above are not reported in the response; the error passed here is always
      // null.
      return new GetStudentPlacementsForClass_R(message_type_d, studentData, curriculum_d, null);
   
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
      if (! startSchoolClassCurriculum (uri, localName, qName, atts))
	{
	  // unexpected elements are silently ignored
	}
   }
}
