/*
 * Adds nothing to the base response, so its body stays empty.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * PutTTLog response object.
 *
 */

public class PutTTLog_R extends LMS_Response
{
    public PutTTLog_R(String message_type, LMS_Exception e)
    {
        super(message_type, e);
    }
}
