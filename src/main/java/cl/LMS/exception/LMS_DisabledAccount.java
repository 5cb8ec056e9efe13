/*
 * Exception for a disabled account; both constructors call LMS_Exception first, whose
 * description_d is then replaced with ExceptionKeys text for
 * Exception.DisabledAccount.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

/**
 * Indicates that a user account has been disabled.
 */
public class LMS_DisabledAccount extends LMS_Exception
{

  public LMS_DisabledAccount(String msg)
  {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.DisabledAccount.description");
  }

  public LMS_DisabledAccount()
  {
    super();
    description_d = ExceptionKeys.getString("Exception.DisabledAccount.description");
  }

}
