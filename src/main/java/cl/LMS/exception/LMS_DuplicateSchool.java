/*
 * Exception for a duplicate school; both constructors defer the message to LMS_Exception, then
 * fill description_d from Exception.DuplicateSchool.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_DuplicateSchool extends LMS_Exception
{
  public LMS_DuplicateSchool(String msg)
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.DuplicateSchool.description");
  }
  
  public LMS_DuplicateSchool()
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.DuplicateSchool.description");
  }
}
