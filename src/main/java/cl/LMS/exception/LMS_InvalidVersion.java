/*
 * Exception for an invalid version; the message goes to LMS_Exception, after which description_d
 * comes from the Exception.InvalidVersion.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_InvalidVersion extends LMS_Exception
{
  
  public LMS_InvalidVersion( String msg )
  {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.InvalidVersion.description");
  }
  
  public LMS_InvalidVersion( )
  {
    super();
    description_d = ExceptionKeys.getString("Exception.InvalidVersion.description");
  }

}
