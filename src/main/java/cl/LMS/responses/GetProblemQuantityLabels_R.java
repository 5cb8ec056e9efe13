/*
 * Wraps a problem's quantity labels as CDATA inside an LMS:Problem element keyed by the problem
 * id.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Problem;
import cl.utilities.StringUtils;

public class GetProblemQuantityLabels_R extends LMS_Response
{
	private CL_Problem problem_d = null;
	
	public GetProblemQuantityLabels_R(String request_id,
	   				    CL_Problem problem,
	   				    LMS_Exception msg)
	{
		super(request_id, msg);
		if(problem != null)
			problem_d = problem;
	}
	
	protected void packResponseContents(StringBuffer xml)
	{
		// problem_d must be non-null here, because getId() is called on it directly.
		include_tag_id(xml, problem_d.getId().toString(), "LMS:Problem", false);
		xml.append(">");
		StringUtils.packCData(xml, problem_d.getProblemQuantityLabels());
		packEndTag(xml, "LMS:Problem");
	}
}
