/*
 * Exception for an expired password; constructors call LMS_Exception, then set description_d from
 * Exception.ExpiredPassword.description, and the no-argument form also sets message_d to null.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

/**
 * Indicates that a user password has expired.
 */
public class LMS_ExpiredPassword extends LMS_Exception
{

	public LMS_ExpiredPassword(String msg)
	{
		super(msg);
		description_d = ExceptionKeys.getString("Exception.ExpiredPassword.description");
	}

	public LMS_ExpiredPassword()
	{
		super();
		message_d = null;
		description_d = ExceptionKeys.getString("Exception.ExpiredPassword.description");
	}

}
