/*
 * Root LMS exception: forwards the message to CL_Exception and initialises description_d, which
 * the subclasses here overwrite afterwards.
 */
package cl.LMS.exception;

import cl.common.exception.CL_Exception;

public class LMS_Exception extends CL_Exception
{

  public LMS_Exception(String msg)
  {
    super(msg);
    description_d = "";
  }

  public LMS_Exception()
  {
    // The cast picks CL_Exception's String constructor, so the message starts out null.
    super((String) null);
    description_d = "";
  }

}
