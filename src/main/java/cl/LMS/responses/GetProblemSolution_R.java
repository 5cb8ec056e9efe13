/*
 * Returns a problem's solution text as CDATA inside an LMS:ProblemSolution element keyed by the
 * problem id.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Problem;
import cl.utilities.StringUtils;

public class GetProblemSolution_R  extends LMS_Response
{
	private CL_Problem problem_d = null;
	private final String solution_d;
	
	public GetProblemSolution_R(String request_id, 
								CL_Problem problem, 
								String solution,
								LMS_Exception msg)
	{
		super(request_id, msg);
		if(problem != null)
			problem_d = problem;
		
		solution_d = solution;
	}

	protected void packResponseContents(StringBuffer xml)
	{
		// Without a problem no element is written, even if a solution string was given.
		if(problem_d == null)
			return;
		
		include_tag_id(xml, problem_d.getId().toString(), "LMS:ProblemSolution", false);
		xml.append(">");
		
		StringUtils.packCData(xml, solution_d);		
		packEndTag(xml,"LMS:ProblemSolution");
	}
}
