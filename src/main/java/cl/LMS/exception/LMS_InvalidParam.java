/*
 * Exception for an invalid parameter; both constructors forward the message to LMS_Exception, then
 * set description_d from Exception.InvalidParam.description.
 */
package cl.LMS.exception;

import cl.common.exception.ExceptionKeys;

public class LMS_InvalidParam extends LMS_Exception {
    
    public LMS_InvalidParam( String msg ) {
        super(msg);
        description_d = ExceptionKeys.getString("Exception.InvalidParam.description");
    }

    public LMS_InvalidParam( ) {
        super();
        description_d = ExceptionKeys.getString("Exception.InvalidParam.description");
    }
}
