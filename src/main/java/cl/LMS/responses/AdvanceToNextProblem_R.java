package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.utilities.StringUtils;

/**
 * This class represents the AdvanceToNextProblem response.  It allocates the response
 * and packs any data into the proper structure for writing to the State Server.
 */
public class AdvanceToNextProblem_R extends LMS_Response
{

   /**
	* The problem status is used to determine if there is a next problem, or 
	* what kind of problem the next problem is.
	*/
	private String problem_status_d = null;
	
	private String activity_status_d = null;
	/**
	 * Optional completion code, packed as CDATA when present.
	 */
	private String completion_code_d = null;
	
	
	/**
	 * The constructor uses the input parameters to create a
	 * AdvanceToNextProblem response to an AdvanceToNextProblem request.
	 */
	public AdvanceToNextProblem_R(String request_id,
					  String problem_status,
					  String activity_status,
					  String completion_code,
					  LMS_Exception msg)
	{
		super(request_id, msg);
		if(problem_status != null)
			problem_status_d = problem_status;
		
		if(activity_status != null)
		    activity_status_d = activity_status;
		
		if(completion_code != null)
			completion_code_d = completion_code;
		message_type_d = "AdvanceToNextProblem";
	}

	/**
	 * Packs the response content.
	 */
	protected void packResponseContents( StringBuffer xml)
	{		
		packTagSpace(xml, "LMS:NextProblemStatus");
		packAttributeValuePair(xml, "problem_status", problem_status_d);
		packAttributeValuePair(xml, "activity_status", activity_status_d);
		xml.append(" />");
		
		if(completion_code_d != null)
		{
			packStartTag(xml, "LMS:CompletionCode");
			StringUtils.packCData(xml, completion_code_d);
			packEndTag(xml, "LMS:CompletionCode");
		}
	}
}
