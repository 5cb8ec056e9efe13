/*
 * Confirms creation of an instructor by returning its id as an LMS:Instructor element.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Instructor;

/**
 * PutNewInstructor response object.
 *
 */

public class PutNewInstructor_R extends LMS_Response
{
    private CL_Instructor instructor_d = null;

    public PutNewInstructor_R( String message_type, CL_Instructor new_instructor,
                               LMS_Exception e)
    {
        super(message_type, e);

        if ( new_instructor != null)
        {
            instructor_d = new_instructor;
        }
    }

    protected void packResponseContents( StringBuffer xml_buff)
    {
        // A missing instructor is tolerated here: the successful response then has an empty body
        // instead of an element.
        if ( instructor_d == null ) return;

        include_tag_id( xml_buff, instructor_d.getId().toString(), "LMS:Instructor" );
    }
}
