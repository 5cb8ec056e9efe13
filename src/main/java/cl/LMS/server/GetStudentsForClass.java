package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GetStudentsForClass_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Class;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements the Get Students For Class function of the LMS
 * 
 * The XML used to initiate the call is:
 * <LMS:getStudentsForClass>. . .
 * <LMS:School>
 * <LMS:Class>
 * required.
 * 
 * This module will return basic student files. Use GetStudentPlacementsForClass if
 * you want the students details such as current section and unit.
 * 
 **/
class GetStudentsForClass extends LMS_MessageHandler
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
	  LMS_InvalidParam error = checkSchoolClass();
	  if (error != null)
	  {
		 // the args are bad.  Send off the response with an InvalidParam
		 // error.
		 return new GetStudentsForClass_R(message_type_d, null, error);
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
		 return new GetStudentsForClass_R(message_type_d, null, e);
	  }

	  // got a crm file.  Check for non-empty student list.
	  List<CL_Student> stuList = crm.getStudentList();
	  // An empty or missing student list commits and returns a null list with no error.
	  if (( stuList == null ) || ( stuList.size() == 0 ))
	  {
		 tran.commitTransaction();
		 transaction_handler_d.releaseTransaction(tran);
		 return new GetStudentsForClass_R(message_type_d, null, null);  
	  }

	  // loop across hte list, loading each student in turn
	  List<CL_Student> studentData = new ArrayList<CL_Student>();
	  Iterator iter = stuList.iterator();
	  // error is never set again below, so the batch is returned with no error even when students
	  // were skipped.
	  error = null;
	  while (iter.hasNext())
	  {
		 CL_Student bs = (CL_Student)iter.next();
		 // Only the id is taken from the class list; each student is reloaded by that id.
		 String id = bs.getId().toString();
		 try
		 {
			// A student that fails to load is dropped from the batch instead of failing the whole
			// request.
			studentData.add(roster_manager_d.loadBasicStudent(tran, school_id_d, id));
		 }
		 catch (LMS_Exception e)
		 {
			// don't send an error back, just ignore the student
			Logger.log ("Ignoring student   " + id + "  due to exception");
			// The failure is also recorded through logError, prefixed with its error code, as
			// "<code> : Unable to load student <id>".
			Logger.log (e);
			// stash this away in the crm file as well
			roster_manager_d.logError (tran, school_id_d, e.getErrorCode() + " : " + "Unable to load student " + id);
		 }
		 
	  } // foreach student in class
	  
	  // and send back the batch, commit the transaction too
	  tran.commitTransaction();
	  transaction_handler_d.releaseTransaction(tran);
	  return new GetStudentsForClass_R(message_type_d, studentData, error);	  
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
	  if (! startSchoolClass (uri, localName, qName, atts))
	  {
		 // unexpected elements are silently ignored
	  }
   }
}
