/*
 * Exception for a transmission failure; the message goes to LMS_Exception, then description_d is
 * set from the Exception.TransmissionFailure.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_TransmissionFailure extends LMS_Exception
{
  public LMS_TransmissionFailure(String msg)
  {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.TransmissionFailure.description");
  }
  
  public LMS_TransmissionFailure()
  {
    super();
    description_d = ExceptionKeys.getString("Exception.TransmissionFailure.description");
  }

}
