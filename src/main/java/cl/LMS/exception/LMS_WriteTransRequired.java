/*
 * Exception whose description_d is a fixed two-line text built in code, not looked up via
 * ExceptionKeys, saying a write transaction object is required.
 */
package cl.LMS.exception;

public class LMS_WriteTransRequired extends LMS_Exception
{
  public LMS_WriteTransRequired(String msg)
  {
    super(msg);
    description_d = 
      "A 'read transaction' object cannot be used for this operation.\n"+
      "Please select a 'write transaction' object."; 
  }

  public LMS_WriteTransRequired()
  {
    super();
    message_d=null;
    description_d =       
        "A 'read transaction' object cannot be used for this operation.\n" +
        "Please select a 'write transaction' object.";
  }


}
