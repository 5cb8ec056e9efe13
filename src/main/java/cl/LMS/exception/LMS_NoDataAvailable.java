/*
 * Exception for when no data is available; constructors defer the message to LMS_Exception, then
 * set description_d from Exception.NoDataAvailable.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_NoDataAvailable extends LMS_Exception 
{
  public LMS_NoDataAvailable( String msg )
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.NoDataAvailable.description");
  }
  
  public LMS_NoDataAvailable( )
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.NoDataAvailable.description");
  }

}
