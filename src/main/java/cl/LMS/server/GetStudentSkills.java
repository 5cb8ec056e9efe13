package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetStudentSkills_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements the Get Student Skills function of the LMS
 * 
 * The XML used to initiate the call is:
 * <LMS:getStudentSkills>. . .
 * <LMS:School>
 * <LMS:Student>
 * <LMS:Curriculum>
 * required.
 **/
class GetStudentSkills extends LMS_MessageHandler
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
	  // the args are bad.  Send off the response with an InvalidParam
	  // error.
	  return new GetStudentSkills_R(message_type_d, null, error);
	}

      // the skills are a List of CL_StudentSkill objs
      List<CL_StudentSkill> filteredSkills = null; 
      // error stays null and is passed with the skills on success.
      error = null;
      
      // all is well so far.  Start the read transaction and start looking
      // for the data.
      ILMS_Transaction tran = transaction_handler_d.getReadTransaction();
      try
	{
	  tran.startTransaction();
	  CL_Student stu=buildCurrentStudentState (tran);
	  // A null status leaves filteredSkills null; the request still commits and returns a null list
	  // with no error.
	  CL_StudentStatus ss = roster_manager_d.loadStudentSkills(tran, stu, curriculum_d);
	  if (ss != null)
	  {
	  	// Only skills that filter_skills keeps are sent; it never returns an empty list.
	  	filteredSkills = filter_skills (ss.getCurrentSection(), ss.getStudentSkills());
	  }
	}
      catch (LMS_TransactionFailure e)
	{
	  Logger.log ("transaction could not be started");
	  Logger.log (e);
	  tran.abortTransaction();
	  tran = null;
	  return new GetStudentSkills_R(message_type_d, null, e);
	}
      catch (LMS_BadCurriculum e)
	{
	  // was unable to find the curriculum file for the student.
	  // this "should never happen"
	  tran.abortTransaction();
	  tran = null;
	  Logger.log ("Bad Curriculum  while loading student skills");
	  Logger.log (e);
	  return new GetStudentSkills_R(message_type_d, null, e);
	}
      catch (LMS_Exception e)
	{
	  // trouble reading the student data
	  tran.abortTransaction();
	  tran = null;
	  Logger.log ("Exception while loading student skills -- corrupted files? ");
	  Logger.log (e);
	      	StringBuffer betterMsg = new StringBuffer ();
      	betterMsg.append (e.getMessage());
      	betterMsg.append ("<P>");
      	betterMsg.append (ExceptionKeys.getString ("Exception.TeacherReset.message"));
      	e.setMessage (betterMsg.toString());
	  return new GetStudentSkills_R(message_type_d, null, e);
	}
      catch (Exception e)
      {
	  // Catches unchecked exceptions too, such as one from filter_skills, and wraps only the
	  // message in an LMS_DataError.
	  tran.abortTransaction();
	  tran = null;
	  Logger.log ("Unexpected java exception getting student skills");
	  Logger.log (e);
	  LMS_DataError lmsEx = new LMS_DataError (e.getMessage());
	  return new GetStudentSkills_R(message_type_d, null, lmsEx);
      }

      
      // got a valid list.  commit and send it along.
      tran.commitTransaction();
      transaction_handler_d.releaseTransaction(tran);
      return new GetStudentSkills_R(message_type_d, filteredSkills, error);
   }

   
   /** 
    * Keep only the skills known with a probability of at least 95% or
    * belonging to the current section.
    * @return the filtered list, or null if nothing remains
    */
    private List<CL_StudentSkill> filter_skills (CL_Section currentSection, List<CL_StudentSkill> skills)
    {
    	// No skills, an empty list or no current section gives null, not an empty list.
    	if ( (skills == null) || (skills.isEmpty()) || (currentSection == null) )
    	{
    		return null;
    	}
    	
    	ListIterator iter = skills.listIterator();
    	List<CL_StudentSkill> filteredList = new ArrayList<CL_StudentSkill>();
    	
    	while (iter.hasNext())
    	{
    		CL_StudentSkill skill = (CL_StudentSkill)iter.next();
    		
    		// The cast truncates: a pKnown of 0.949 gives 94.9, kept as 94, which fails the 95
    		// test; 0.98 gives 98 and passes.
    		int probability = (int)(skill.getPKnown() * 100.0f);
    		
    		// A skill belonging to the current section is kept whatever its probability.
    		if (probability >= 95 || currentSection.hasSectionSkill(skill.getSkill()) )
    		{
    			filteredList.add (skill);
    		}
    	}
    	
    	// An empty result is also mapped to null, so callers see either null or at least one
    	// skill.
    	if (filteredList.isEmpty())
    	{
    		return null;
    	}
   	
    	return filteredList;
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
      // Unaccepted elements are logged and skipped without throwing.
      if (! startSchoolStudentCurriculum (uri, localName, qName, atts))
      {
	Logger.log ("GET STUDENT SKILLS ERROR! ignoring unexpected element [" +
		    qName + "]");
      }
   }
}
