/*
 * Exception for startup failures; each constructor forwards the message to LMS_Exception, then
 * sets description_d from the Exception.Startup.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_StartupException extends LMS_Exception 
{
  public LMS_StartupException( String msg )
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.Startup.description");
  }
  
  public LMS_StartupException( )
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.Startup.description");
  }

}
