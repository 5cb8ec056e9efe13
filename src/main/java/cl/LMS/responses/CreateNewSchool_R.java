package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

public class CreateNewSchool_R extends LMS_Response
{
	private String schoolID_d = null;
	
    /*
     * @param request_id The request id string we are responding to
     * @param schoolID The id of the new school
     * @param msg The message
     */ 
	public CreateNewSchool_R(String request_id,
									String schoolID,
									LMS_Exception msg)
	{
		super(request_id, msg);
		
		if(schoolID != null)
			schoolID_d = schoolID;
	}
	
	protected void packResponseContents(StringBuffer xml)
	{
		if(schoolID_d != null)
			include_tag_id(xml, schoolID_d, "LMS:School", true);		
	}

}
