/*
 * Exception for data write errors; each constructor defers the message to LMS_Exception and then
 * looks up Exception.DataWriteError.description for description_d.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_DataWriteError extends LMS_Exception
{
	public LMS_DataWriteError(String msg)
	{
		super(msg);
		description_d = ExceptionKeys.getString("Exception.DataWriteError.description");
	}

	public LMS_DataWriteError()
	{
		super();
		description_d = ExceptionKeys.getString("Exception.DataWriteError.description");
	}

}
