package cl.common;

import java.util.List;

/**
 * CL_SelectionAlgorithm
 *
 * Base of the problem selection algorithms (cl.LMS.server.Ordered, Random, Remedial).  The
 * execution point, set by the curriculum loader, tells whether the algorithm runs when the
 * problem list is compiled ("precompile") or when the next problem is picked ("runtime").
 */

public abstract
class CL_SelectionAlgorithm
{
	protected String description_d;
	private String execution_point_d;

	protected
	CL_SelectionAlgorithm()
	{
	}

	/** "precompile" or "runtime". */
	public String getExecutionPoint() { return execution_point_d; }
	public void setExecutionPoint( String execution_point ) { execution_point_d = execution_point; }

	/**
	 * Returns the problems to ask, chosen from the flattened problems of the set; previous is
	 * the problem already assigned, or null.
	 */
	public abstract
	List precompile( List problems, CL_ProblemSet problem_set, CL_Problem previous );

	/** Picks the next problem from the candidates, or returns null if there is none. */
	public abstract
	CL_Problem pickNextProblem( List problems, CL_ProblemSet problem_set, CL_StudentStatus student_status );
}
