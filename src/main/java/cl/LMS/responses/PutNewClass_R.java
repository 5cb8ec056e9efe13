/*
 * Confirms creation of a class by returning its id as a single LMS:Class element.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Class;

/**
 * PutNewClass response object.
 *
 */

public class PutNewClass_R extends LMS_Response
{
    private CL_Class new_class_d = null;

    public PutNewClass_R( String message_type, CL_Class new_class,
                          LMS_Exception e)
    {
        super(message_type, e);
        if ( new_class != null)
        {
            new_class_d = new_class;
        }
    }

    protected void packResponseContents( StringBuffer xml_buff)
    {
        // Runs only for a successful response and reads the id directly, so a class must accompany
        // it.
        include_tag_id( xml_buff, new_class_d.getId().toString(), "LMS:Class", true );
    }
}
