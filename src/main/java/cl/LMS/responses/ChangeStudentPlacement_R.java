/*
 * Response to a student placement change, carrying only the request id and any exception.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

public class ChangeStudentPlacement_R extends LMS_Response
{
	public ChangeStudentPlacement_R(String request_id, LMS_Exception msg)
	{
		super(request_id, msg);
	}
}
