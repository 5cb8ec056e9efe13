/*
 * Response to removing students from a class, built on the shared LMS_Response base with no
 * content packing of its own.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Class;

public class DeleteStudentsFromClass_R extends LMS_Response
{
	public DeleteStudentsFromClass_R(String request_id,
									 CL_Class cl, 
									 LMS_Exception msg)
	{
		super(request_id, msg);
	}
}
