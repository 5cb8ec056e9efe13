/*
 * Exception for internal errors; each constructor passes the message to LMS_Exception, then sets
 * description_d from the Exception.Internal.description key.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_Internal extends LMS_Exception {
    public LMS_Internal(String message) {
        super(message);
        description_d = ExceptionKeys.getString("Exception.Internal.description");
    }

    public LMS_Internal() {
        super();
        description_d = ExceptionKeys.getString("Exception.Internal.description");
    }
}
