package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GetTTLog_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the get TT log message
 */
class GetTTLog extends LMS_MessageHandler
{
    /** 
     * debug support -- override with handler specific info
     * @return String -- info for error messages for this class/message
     */
    protected String toDebugString()
    {
	return this.toDebugString_School(true);
    }

    /**
     * this method implements the processing for this class of message
     *
     * @return LMS_Response - the response object to be packaged and sent
     * to the client.
     */
    protected LMS_Response handleMessage() 
    {
	LMS_InvalidParam error = checkSchool();
	if (error != null) 
	{
	    return new GetTTLog_R(this.message_type_d, null, error);
	}
	// The log is read without a transaction; any LMS_Exception is returned to the client without
	// being logged.
	CL_School school = CL_School.create(this.school_id_d);
	String result = null;

	try 
	{
	    result = this.roster_manager_d.getTTLog(school);
	}
	catch (LMS_Exception lmse) 
	{
	    return new GetTTLog_R(this.message_type_d, null, lmse);
	}
	return new GetTTLog_R(this.message_type_d, result, error);

    } // handleMessage

    /**
     * when a new element of the incoming XML string is found.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException 
    {
	this.contents_d.reset();
	// Only the qualified name "LMS:School" is accepted; other elements are logged and skipped.
	if ( qName.equals("LMS:School") ) 
	{
	    // A missing id attribute leaves school_id_d null, which checkSchool sees in handleMessage.
	    this.school_id_d = atts.getValue("id");
	} 
	else 
	{
	    Logger.log("GetTTLog ERROR! ignoring unexpected element [" + qName + "]");
	}
    } // startElement

} // class GetTTLog
