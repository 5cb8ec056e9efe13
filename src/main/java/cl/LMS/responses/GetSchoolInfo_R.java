package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_School;

public class GetSchoolInfo_R extends LMS_Response
{
	private String school_id_d = null;
	private CL_School school_d = null;
	    
	/**
	 * The constructor uses the input parameters to create a
	 * GetSchoolInfo_R object.
	 * param request_id - This is the unique identifying string for this request.
	 * param school_id - This is the unique identifier of the school.
	 * param school - This is the school whose internal state is packed.
	 */
	public GetSchoolInfo_R( String request_id, 
			   				String school_id, 
			   				CL_School school, 
			   				LMS_Exception msg)
	{
		super(request_id, msg);
		school_id_d = school_id;
		school_d = school ;
	}


	/**
	 * Packs the response content.
	 */
	protected void packResponseContents(StringBuffer xml)
	{	
		packSchoolInfo(xml, school_id_d, null, school_d.getInternalState());
	}	
}
