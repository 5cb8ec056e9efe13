package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.utilities.Logging.Logger;

import java.util.Iterator;
import java.util.List;

public class GetAllCurriculaNames_R extends LMS_Response
{	
	private List curriculaList_d = null;

	// Curriculum renewal warning, packed as LMS:Warning when present
	public String renewal_msg_d = null;
	
    /**
     * Create a GetAllCurriculaNames_R object.  This object will be used to 
     * return all the curricula for a given school. 
     *
     * @param request_id The request id string we are responding to
     * @param curriculaList A list of CL_Curriculum objects for this school
     * @param renewal_msg A message describing curriculum renewal 
     * @param msg The message
     */ 
	public GetAllCurriculaNames_R(String request_id,
			  				 List curriculaList,
			  				 String renewal_msg,
			  				 LMS_Exception msg)
	{
		super(request_id, msg);
		if( curriculaList != null )
			curriculaList_d = curriculaList;

		renewal_msg_d = renewal_msg;
	}


	protected void packResponseContents(StringBuffer xml)
	{
		CL_Curriculum curri = null;
		 
		 if(curriculaList_d == null)
			 return;
		 
		 if(renewal_msg_d != null)
		 {
			 packTagSpace(xml, "LMS:Warning");
			 packAttributeValuePair(xml, "warning_msg", renewal_msg_d);
			 xml.append(" />");
		 }

		 Iterator itr = curriculaList_d.iterator();


		 while( itr.hasNext() )
		 {
			 curri = (CL_Curriculum)itr.next();
			 
			 packTagSpace(xml, "LMS:Curriculum");
			 
			 try
			 {
				 packAttributeValuePair(xml, "id", curri.getId().toString());
				 packAttributeValuePair(xml, "name", curri.getCurriculumName());
				 packAttributeValuePair(xml, "type", curri.getCurriculumTypeString());
			 }
			 catch(Exception e)
			 {
				 Logger.log("Unexpected error in curriculum data!  ID or NAME missing  ");
				 Logger.log(curri.toString());
			 }
					    	
			 xml.append(" />");
		 }
	}
}
