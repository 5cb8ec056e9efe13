/*
 * Response to a class deletion, carrying only the request id and any exception.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

public class DeleteClass_R extends LMS_Response
{
	public DeleteClass_R(String request_id, LMS_Exception msg)
	{
		super(request_id, msg);		
	}
}
