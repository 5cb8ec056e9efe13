/*
 * Exception for the StudentLock case; both constructors defer the message to LMS_Exception, then
 * set description_d from Exception.StudentLock.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_StudentLockException extends LMS_Exception {

  public LMS_StudentLockException(String msg) {
    super(msg);
    description_d = ExceptionKeys.getString("Exception.StudentLock.description");
  }

  public LMS_StudentLockException() {
    super();
    description_d = ExceptionKeys.getString("Exception.StudentLock.description");
  }

}
