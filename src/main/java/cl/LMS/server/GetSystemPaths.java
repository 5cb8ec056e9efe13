package cl.LMS.server;

import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GetSystemPaths_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements the Get System Paths function of the LMS
 * <P>
 * <LMS:School> attributes: id
 * 
 * The result Object returned is just a string.
 **/
class GetSystemPaths extends LMS_MessageHandler
{

   /**
    * debug support -- override with handler specific info
    * 
    * @return String -- info for error messages for this class/message
    */
   protected String toDebugString()
   {
	  return toDebugString_School(true);
   }

   /**
    * this method implements the processing for this class of message
    * 
    * @return LMS_Response - the response object to be packaged and sent to the
    *         client.
    */
   protected LMS_Response handleMessage()
   {

	  LMS_InvalidParam error = checkSchool();
	  if (error != null)
	  {
		 // the args are bad. Send off the response with an InvalidParam
		 // error.
		 return new GetSystemPaths_R(message_type_d, null, error);
	  }

	  // woohoo, the param is ok.
	  CL_School.create(school_id_d);

	  // no transaction is started here and no file is locked.
	  error = null;
	  // loadSystemPaths takes no school argument, so the result does not depend on school_id_d
	  // beyond the check above.
	  String result = curriculum_manager_d.loadSystemPaths();

	  // error is null here, so a null result is still answered as a success.
	  return new GetSystemPaths_R(message_type_d, result, error);
   }

   /**
    * when a new element of the incoming XML string is found.
    * 
    * This method will drive the parsing of the incoming XML.
    * 
    * @see org.xml.sax.helpers.DefaultHandler
    * @param uri -
    *           The Namespace URI, or the empty string if the element has no
    *           Namespace URI or if Namespace processing is not being
    *           performed.
    * @param localName -
    *           The local name (without prefix), or the empty string if
    *           Namespace processing is not being performed.
    * @param qName -
    *           The qualified name (with prefix), or the empty string if
    *           qualified names are not available.
    * @param atts -
    *           The attributes attached to the element. If there are no
    *           attributes, it shall be an empty Attributes object.
    */
   public void startElement(String uri, String localName, String qName,
		 Attributes atts) throws SAXException
   {
	  contents_d.reset();
	  // Only the qualified name is compared, so the element must carry the literal "LMS:" prefix.
	  if ( qName.equals("LMS:School") )
	  {
		 // SAX returns null for a missing id attribute; school_id_d is checked later by
		 // checkSchool in handleMessage.
		 school_id_d = atts.getValue("id");
	  }
	  else
	  {
		 Logger.log("GET SYSTEM PATHS ERROR! ignoring unexpected element [" + qName + "]");
	  }
   }

} // class GetSystemPaths
