/*
 * Returns the updated student's id as a single LMS:Student element.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Student;

/**
 * UpdateStudent response object.  The record contains information about the
 *  updated student.
 *
 */

public class UpdateStudent_R extends LMS_Response
{
    private CL_Student student_d = null;

    public UpdateStudent_R(String message_type, CL_Student student, LMS_Exception e)
    {
        super(message_type, e);
        if (student != null) student_d = student;
    }

    /**
     * Called only on success, this reads the student's id directly, so a student must come with
     * any response built without an exception.
     */
    protected void packResponseContents( StringBuffer xml_buff)
    {
        include_tag_id( xml_buff, student_d.getId().toString(), "LMS:Student", true );
    }
}
