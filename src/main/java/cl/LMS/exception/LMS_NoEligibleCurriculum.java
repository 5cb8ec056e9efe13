/*
 * Exception for the NoEligibleCurriculum case; each constructor lets LMS_Exception take the
 * message, then sets description_d from Exception.NoEligibleCurriculum.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_NoEligibleCurriculum extends LMS_Exception
{
  public LMS_NoEligibleCurriculum( String msg )
  {
    super(msg);
    description_d = 
        ExceptionKeys.getString("Exception.NoEligibleCurriculum.description");
  }
  
  public LMS_NoEligibleCurriculum( )
  {
    super();
    description_d = 
        ExceptionKeys.getString("Exception.NoEligibleCurriculum.description");
  }
}
