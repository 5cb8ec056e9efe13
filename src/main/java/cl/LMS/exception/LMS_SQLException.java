/*
 * A kind of LMS_TransactionFailure for SQL errors; its constructors run the parent's description
 * assignment, then overwrite description_d with Exception.SQL.description text.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_SQLException extends LMS_TransactionFailure
{

	public LMS_SQLException(String msg)
	{
		super(msg);
		description_d = ExceptionKeys.getString("Exception.SQL.description");
	}

	public LMS_SQLException()
	{
		super();
		description_d = ExceptionKeys.getString("Exception.SQL.description");
	}

}
