/*
 * Returns the updated instructor's id as a single LMS:Instructor element.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Instructor;

/**
 * UpdateInstructor response object.
 *
 */

public class UpdateInstructor_R extends LMS_Response
{
    private CL_Instructor ins_d = null;

    public UpdateInstructor_R(String message_type, CL_Instructor ins, LMS_Exception e)
    {
        super(message_type, e);
        if (ins != null) ins_d = ins;
    }

    /**
     * The instructor's id is read without a check, so a successful response needs a non-null
     * instructor with an id.
     */
    protected void packResponseContents( StringBuffer xml_buff)
    {
        include_tag_id( xml_buff, ins_d.getId().toString(),
                        "LMS:Instructor", true );
    }
}
