/*
 * Sends only the message type and error status; packResponseContents is not overridden, so a
 * successful response has an empty body.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Class;

/**
 * UpdateClassInstructor response object.
 *
 */

public class UpdateClassInstructor_R extends LMS_Response
{
    public UpdateClassInstructor_R(String message_type,
                                   CL_Class clc, LMS_Exception e)
    {
        super(message_type, e);
    }
}
