package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

/**
 * Indicates that no password was set for this account.
 */
public class LMS_NoPassword extends LMS_Exception
{

  public LMS_NoPassword(String msg)
  {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.NoPassword.description");
  }

  /**
   * Unlike LMS_InvalidPassword, this no-argument form leaves the message as the base set it.
   */
  public LMS_NoPassword()
  {
    super();
    description_d = ExceptionKeys.getString("Exception.NoPassword.description");
  }

}
