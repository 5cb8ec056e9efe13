/*
 * Only the message type and error status are sent; the body is empty.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * TransferStudent response object.
 *
 */

public class TransferStudent_R extends LMS_Response
{
    public TransferStudent_R(String message_type, LMS_Exception e)
    {
        super(message_type, e);
    }
}
