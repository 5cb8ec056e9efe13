/*
 * Lists a section's problems, each as an LMS:Problem element started by packProblemInfo and
 * holding the problem description as CDATA.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Problem;
import cl.utilities.StringUtils;

import java.util.Iterator;
import java.util.List;

public class GetProblemsForSection_R extends LMS_Response
{
	private List problem_list_d = null;
	
	public GetProblemsForSection_R(String request_id,
												   List list,
												   LMS_Exception msg)
	{
		super(request_id, msg);
		if(list != null)
			problem_list_d = list;	
	}

	protected void packResponseContents(StringBuffer xml)
	{
		// A null list writes nothing, and an empty list likewise produces no elements.
		if(problem_list_d == null)
			return;

		Iterator itr = problem_list_d.iterator();
		CL_Problem problem = null;

		while(itr.hasNext())
		{
			problem = (CL_Problem)itr.next();
			// Each entry must be a non-null CL_Problem, since it is cast and its description is
			// read.
			packProblemInfo(xml, "LMS:Problem", problem, false);
			StringUtils.packCData(xml, problem.getProblemDescription());		
			packEndTag(xml, "LMS:Problem");
		}
	}
}
