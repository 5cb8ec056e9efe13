/*
 * Exception for a failed transaction and parent of LMS_SQLException; constructors set
 * description_d from Exception.TransactionFailure.description after LMS_Exception runs.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_TransactionFailure extends LMS_Exception
{

	public LMS_TransactionFailure(String msg)
	{
		super(msg);
		description_d = ExceptionKeys.getString("Exception.TransactionFailure.description");
	}

	public LMS_TransactionFailure()
	{
		super();
		description_d = ExceptionKeys.getString("Exception.TransactionFailure.description");
	}
}
