/*
 * Exception for a disabled login; each constructor lets LMS_Exception take the message, then sets
 * description_d from the Exception.DisabledLogin.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

/**
 * Indicates that a user login has been disabled.
 */
public class LMS_DisabledLogin extends LMS_Exception
{

  public LMS_DisabledLogin(String msg)
  {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.DisabledLogin.description");
  }

  public LMS_DisabledLogin()
  {
    super();
    description_d = ExceptionKeys.getString("Exception.DisabledLogin.description");
  }

}
