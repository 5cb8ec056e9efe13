package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

/**
 * Indicates that an invalid password was entered, i.e. its content does not
 * fit the password rules.
 */
public class LMS_InvalidPasswordContent extends LMS_Exception
{

	public LMS_InvalidPasswordContent(String msg)
	{
		super(msg);
		// Shares LMS_InvalidPassword's key, so both show the same description; only the type tells
		// them apart.
		description_d = ExceptionKeys.getString("Exception.InvalidPassword.description");
	}

	public LMS_InvalidPasswordContent()
	{
		super();
		message_d = null;
		description_d = ExceptionKeys.getString("Exception.InvalidPassword.description");
	}

}
