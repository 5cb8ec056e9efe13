/*
 * Exception for an invalid password; constructors run LMS_Exception first and then set
 * description_d from Exception.InvalidPassword.description, the no-argument form also setting
 * message_d to null.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

/**
 * Indicates that an invalid password was entered.
 */
public class LMS_InvalidPassword extends LMS_Exception {
    public LMS_InvalidPassword(String msg) {
        super(msg);
        description_d = ExceptionKeys.getString("Exception.InvalidPassword.description");
    }

    public LMS_InvalidPassword() {
        super();
        message_d = null;
        description_d = ExceptionKeys.getString("Exception.InvalidPassword.description");
    }

}
