/*
 * Exception for the CompletedCurriculum case; both constructors let LMS_Exception handle the
 * message, then set description_d from the Exception.CompletedCurriculum.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_CompletedCurriculum extends LMS_Exception
{
  public LMS_CompletedCurriculum(String msg)
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.CompletedCurriculum.description");
  }
  
  public LMS_CompletedCurriculum()
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.CompletedCurriculum.description");
  }
}
