package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

public class CreateCustomCurriculum_R extends LMS_Response
{
	private String curriculumID_d = null;
	
    /*
     * @param request_id The request id string we are responding to
     * @param curriculumID The id of the new curriculum
     * @param msg The message
     */ 
	public CreateCustomCurriculum_R(String request_id,
									String curriculumID,
									LMS_Exception msg)
	{
		super(request_id, msg);
		
		if(curriculumID != null)
			curriculumID_d = curriculumID;
	}
	
	protected void packResponseContents(StringBuffer xml)
	{
		if(curriculumID_d != null)
			include_tag_id(xml, curriculumID_d, "LMS:Curriculum", true);		
	}

}
