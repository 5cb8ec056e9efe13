package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.utilities.StringUtils;

/**
 * This is a utility response used to send Context-relative path information
 * to the client application.
 *
 */

public class GetSystemPaths_R extends LMS_Response
{
    private String pathString_d;

   /**
    * Create response object.
    * @param message_type Type of message, included in packed response
    * @param pathInfo A String containing path information, packed as CDATA
    * @param e Exception object to be used in response
    */

    public GetSystemPaths_R(String message_type, String pathInfo, LMS_Exception e)
    {
        super(message_type, e);
        pathString_d = pathInfo;
    }

    protected void packResponseContents( StringBuffer xml_buff)
    {
        packStartTag(xml_buff, "LMS:PathData");
        StringUtils.packCData(xml_buff, pathString_d);
        packEndTag(xml_buff, "LMS:PathData");
    }
}
