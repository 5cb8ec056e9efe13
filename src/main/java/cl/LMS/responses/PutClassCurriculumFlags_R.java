/*
 * Response to a class curriculum flags request that carries only the message type and any
 * exception, both handed to LMS_Response.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Class;

/**
 * PutClassCurriculumFlags response object: the status only.
 *
 */

public class PutClassCurriculumFlags_R extends LMS_Response
{
    public PutClassCurriculumFlags_R(String message_type, CL_Class clc, LMS_Exception e)
    {
        super(message_type, e);
    }
}
