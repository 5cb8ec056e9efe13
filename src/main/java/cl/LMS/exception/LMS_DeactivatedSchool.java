/*
 * Exception for the DeactivatedSchool case; the message goes to LMS_Exception, and description_d
 * is then overwritten from the Exception.DeactivatedSchool.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_DeactivatedSchool extends LMS_Exception
{
  public LMS_DeactivatedSchool(String msg)
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.DeactivatedSchool.description");
  }
  
  public LMS_DeactivatedSchool()
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.DeactivatedSchool.description");
  }
}
