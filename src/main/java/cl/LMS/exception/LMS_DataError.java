/*
 * Exception for data errors; after the parent constructor runs, description_d is replaced by
 * ExceptionKeys text for Exception.DataError.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_DataError extends LMS_Exception
{
	public LMS_DataError(String msg)
	{
		super(msg);
		description_d = ExceptionKeys.getString("Exception.DataError.description");
	}

	public LMS_DataError()
	{
		super();
		description_d = ExceptionKeys.getString("Exception.DataError.description");
	}
}
