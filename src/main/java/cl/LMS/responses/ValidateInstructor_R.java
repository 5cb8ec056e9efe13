/*
 * Builds the reply to an instructor-validation request. It appends one LMS:Instructor tag that
 * carries the instructor's id, first name, last name and the status string as attributes.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Instructor;

public class ValidateInstructor_R
extends LMS_Response
{
    private CL_Instructor  instructor_d;
    private String status_d;

    /** Standard response constructor */
    public ValidateInstructor_R (String message_type, CL_Instructor instructor, String status, LMS_Exception lms_e)
    {
        super(message_type, lms_e);
        instructor_d = instructor;
        status_d = status;
    }

    /** LMS_Response implementation method */
    protected void packResponseContents (StringBuffer buf)
    {
        // With no instructor, no tag is appended, so the status string is dropped as well.
        if ( instructor_d == null )
            return;
        
        include_tag_id(buf, instructor_d.getId().toString(), "LMS:Instructor", false);
        packAttributeValuePair(buf, "first_name", instructor_d.getFirstName());
        packAttributeValuePair(buf, "last_name", instructor_d.getLastName());
        packAttributeValuePair(buf, "status", status_d);
        buf.append(" />");              // close the tag [from include_tag_id]
    }  // packResponseContents
}
