/*
 * Carries only the message type and error status; it keeps the base class's empty body.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * PutResearchProtocol response object.
 *
 */

public class PutResearchProtocol_R extends LMS_Response
{
    public PutResearchProtocol_R(String message_type, LMS_Exception e)
    {
        super(message_type, e);
    }
}
