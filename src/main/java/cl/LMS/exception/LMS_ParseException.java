/*
 * Exception for parse failures; the message goes to LMS_Exception, and description_d is then set
 * from the Exception.Parse.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_ParseException extends LMS_Exception {

  public LMS_ParseException(String msg) {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.Parse.description");
  }

  public LMS_ParseException() {
    super();
    description_d = ExceptionKeys.getString("Exception.Parse.description");
  }

}
