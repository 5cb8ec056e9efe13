/*
 * Exception for an invalid login; after LMS_Exception takes the message, description_d is replaced
 * by ExceptionKeys text for Exception.InvalidLogin.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_InvalidLogin extends LMS_Exception {
    public LMS_InvalidLogin(String message) {
        super(message);
        description_d = ExceptionKeys.getString("Exception.InvalidLogin.description");
    }

    public LMS_InvalidLogin() {
        super();
        description_d = ExceptionKeys.getString("Exception.InvalidLogin.description");
    }
}
