/*
 * Exception for a duplicate instructor; the parent constructor handles the message, after which
 * description_d is set from the Exception.DuplicateInstructor.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_DuplicateInstructor extends LMS_Exception
{
  public LMS_DuplicateInstructor(String msg)
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.DuplicateInstructor.description");
  }
  
  public LMS_DuplicateInstructor()
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.DuplicateInstructor.description");
  }
}
