package cl.common;

import java.util.List;

/**
 * CL_ProblemList
 *
 * An entry of a compiled problem list whose problem is picked at runtime by the selection
 * algorithm of its parent problem set.
 */

public
class CL_ProblemList
{
	private List problem_list_d;
	private CL_ProblemSet parent_problem_set_d;

	private
	CL_ProblemList( List problems, CL_ProblemSet parent )
	{
		problem_list_d = problems;
		parent_problem_set_d = parent;
	}

	/** problems (List of CL_Problem) is kept, not copied. */
	public static
	CL_ProblemList create( List problems, CL_ProblemSet parent )
	{
		return new CL_ProblemList( problems, parent );
	}

	public CL_ProblemSet getParentProblemSet() { return parent_problem_set_d; }
	/** The live list of candidate CL_Problems. */
	public List getProblemList() { return problem_list_d; }

	public
	String toString()
	{
		return "CL_ProblemList[" + parent_problem_set_d + ", " + problem_list_d + "]";
	}
}
