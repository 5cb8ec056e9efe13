/*
 * Returns a problem's initial state as CDATA inside an LMS:ProblemState element that
 * packProblemInfo opens with the problem's details.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Problem;
import cl.utilities.StringUtils;

public class GetProblemInitialState_R  extends LMS_Response
{
	private CL_Problem problem_d = null;
	private final String initState_d;
	
	public GetProblemInitialState_R(String request_id, 
									CL_Problem problem, 
									String state,
									LMS_Exception msg) 
	{
		super(request_id, msg);
		if(problem != null)
			problem_d = problem;
		
		initState_d = state;
	}

	protected void packResponseContents(StringBuffer xml) 
	{		
		// packProblemInfo starts the element, and the matching end tag is written after the state
		// CDATA.
		packProblemInfo(xml, "LMS:ProblemState", problem_d,false);
		StringUtils.packCData(xml,initState_d);
		packEndTag(xml,"LMS:ProblemState");
	}		
}
