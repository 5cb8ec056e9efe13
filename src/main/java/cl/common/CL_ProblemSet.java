package cl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CL_ProblemSet
 *
 * A set of problems and nested problem sets, with the selection algorithm that picks from them,
 * the number of problems to ask and the number of times a problem may be repeated.
 * Equality is by id, ignoring case.
 */

public
class CL_ProblemSet implements CL_CurriculumEntity
{
	/** The problem set's fields; null means unset. */
	public static
	class State
	{
		List members_d;
		Integer problem_count_d;
		Integer repeat_problem_count_d;
		CL_SelectionAlgorithm selection_algorithm_d;

		public
		State()
		{
		}

		/** Ordered List of Lists, each holding CL_Problems and/or CL_ProblemSets. */
		public void setMembers( List members ) { members_d = members; }
		public void setProblemCount( int count ) { problem_count_d = Integer.valueOf( count ); }
		public void setRepeatProblemCount( int count ) { repeat_problem_count_d = Integer.valueOf( count ); }
		public void setSelectionAlgorithm( CL_SelectionAlgorithm algorithm ) { selection_algorithm_d = algorithm; }
	}

	private String id_d;
	private State state_d = new State();
	private List problem_list_d;

	private
	CL_ProblemSet( String id )
	{
		id_d = id;
	}

	public static
	CL_ProblemSet create( String id, State state )
	{
		CL_ProblemSet problem_set = new CL_ProblemSet( id );
		if( state != null )
		{
			problem_set.state_d.members_d = state.members_d;
			problem_set.state_d.problem_count_d = state.problem_count_d;
			problem_set.state_d.repeat_problem_count_d = state.repeat_problem_count_d;
			problem_set.state_d.selection_algorithm_d = state.selection_algorithm_d;
		}
		return problem_set;
	}

	public Object getId() { return id_d; }
	/** Ordered List of Lists of CL_Problem/CL_ProblemSet, or null. */
	public List getMembers() { return state_d.members_d; }
	/** Number of problems to ask; 0 when unset. */
	public int getProblemCount() { return (state_d.problem_count_d == null) ? 0 : state_d.problem_count_d.intValue(); }
	/** Times a problem may be attempted; 0 when unset. */
	public int getRepeatProblemCount() { return (state_d.repeat_problem_count_d == null) ? 0 : state_d.repeat_problem_count_d.intValue(); }
	public CL_SelectionAlgorithm getSelectionAlgorithm() { return state_d.selection_algorithm_d; }

	/** The live List of the set's CL_Problems, nested sets flattened (built on first use). */
	public
	List getProblemList()
	{
		if( problem_list_d == null )
			problem_list_d = collectProblems( new ArrayList() );
		return problem_list_d;
	}

	private
	List collectProblems( List problems )
	{
		if( state_d.members_d != null )
		{
			for( Iterator it = state_d.members_d.iterator(); it.hasNext(); )
			{
				for( Iterator mit = ((List)it.next()).iterator(); mit.hasNext(); )
				{
					Object member = mit.next();
					if( member instanceof CL_ProblemSet )
						((CL_ProblemSet)member).collectProblems( problems );
					else
						problems.add( member );
				}
			}
		}
		return problems;
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_ProblemSet) && id_d.equalsIgnoreCase( ((CL_ProblemSet)obj).id_d );
	}

	public
	int hashCode()
	{
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		return "CL_ProblemSet[" + id_d + "]";
	}
}
