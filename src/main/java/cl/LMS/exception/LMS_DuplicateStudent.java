/*
 * Exception for a duplicate student; the message goes up to LMS_Exception, and description_d then
 * comes from the Exception.DuplicateStudent.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_DuplicateStudent extends LMS_Exception
{
  public LMS_DuplicateStudent( String msg )
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.DuplicateStudent.description");
  }
  
  public LMS_DuplicateStudent( )
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.DuplicateStudent.description");
  }
}
