/*
 * Exception whose two constructors forward an optional message to LMS_Exception, then replace its
 * description_d with ExceptionKeys text for Exception.BadCurriculum.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_BadCurriculum extends LMS_Exception
{
   public LMS_BadCurriculum( String msg )
  {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.BadCurriculum.description");
  }
  
  public LMS_BadCurriculum( )
  {
    super();
    description_d = ExceptionKeys.getString("Exception.BadCurriculum.description");
  }
}
