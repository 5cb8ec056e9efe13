/*
 * Exception for the NotInCurriculum case; both constructors call LMS_Exception, then replace
 * description_d with ExceptionKeys text for Exception.NotInCurriculum.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_NotInCurriculum extends LMS_Exception
{
  public LMS_NotInCurriculum( String msg )
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.NotInCurriculum.description");
  }
  
  public LMS_NotInCurriculum( )
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.NotInCurriculum.description");
  }

}
