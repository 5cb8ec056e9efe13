/*
 * Carries only the message type and error status, with the base class's empty body.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * Response object for PutStudentProblemData request.
 */

public class PutStudentProblemData_R extends LMS_Response
{
    public PutStudentProblemData_R(String message_type, LMS_Exception e)
    {
        super(message_type, e);
    }
}
