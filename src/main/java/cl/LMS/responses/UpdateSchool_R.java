/*
 * Returns the school id given to the constructor as a single LMS:School element.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * UpdateSchool response contains the schoolID of the reply object.
 *
 */

public class UpdateSchool_R extends LMS_Response
{
    private String schoolID_d = null;

    public UpdateSchool_R(String message_type, String schoolID, LMS_Exception e)
    {
        super( message_type,  e );
        if ( schoolID != null )
        {
            schoolID_d = schoolID;
        }
    }

    /**
     * With no id, the successful response keeps an empty body; the id is packed as given, with no
     * conversion.
     */
    protected void packResponseContents( StringBuffer xml_buff)
    {
        if ( schoolID_d != null )
        {
            include_tag_id( xml_buff, schoolID_d, "LMS:School", true );
        }
    }
}
