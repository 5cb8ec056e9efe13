package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

/**
 * This is the response associated with the RestartCurrentProblem message.
 *
 */

public class RestartCurrentProblem_R extends LMS_Response
{
    public RestartCurrentProblem_R(String message_type, LMS_Exception e)
    {
        super( message_type, e );
    }
}
