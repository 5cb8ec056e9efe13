/*
 * Reports success or failure only: the type and error status, with no body.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * RemoveCustomCurriculum response object.
 *
 */

public class RemoveCustomCurriculum_R extends LMS_Response
{
    public RemoveCustomCurriculum_R(String message_type, LMS_Exception e)
    {
        super(message_type, e);
    }
}
