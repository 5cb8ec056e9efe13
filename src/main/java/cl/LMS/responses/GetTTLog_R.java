package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.utilities.StringUtils;

/**
 * Response to a GetTTLog request.  This returns the log data back to the
 * calling application.
 *
 */

public class GetTTLog_R extends LMS_Response
{
    private String logData;

    public GetTTLog_R(String messageType, String logData, LMS_Exception e)
    {
        super(messageType, e);
        this.logData = logData;
    }

    protected void packResponseContents(StringBuffer xml_buff)
    {
        if (logData == null) return;
        StringUtils.packCData(xml_buff, logData);
    }
}
