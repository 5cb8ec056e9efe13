/*
 * Holds a curriculum problem's fields behind an id. Callers fill a State, and create or
 * mergeUpdates copies its non-null fields into the problem's own state. The two lists are kept by
 * reference, not copied. isEquivalent lets an EQUIV_SET problem stand for each of its members, and
 * equals and hashCode compare ids ignoring case.
 */
package cl.common;

import java.util.List;

/**
 * CL_Problem
 *
 * A curriculum problem.  An EQUIV_SET problem wraps a list of equivalent member problems.
 * Equality is by id, ignoring case (problem ids travel upper-cased).
 */

public
class CL_Problem implements CL_CurriculumEntity
{
	/** The problem's fields; null means unset. */
	public static
	class State
	{
		String problem_name_d;
		ProblemType problem_type_d;
		String problem_description_d;
		String lisp_function_d;
		String problem_quantity_labels_d;
		/**
		 * Members of an EQUIV_SET problem. isEquivalent searches this list with contains, which
		 * relies on CL_Problem.equals and so matches ids ignoring case.
		 */
		List equivalent_problem_set_d;
		List problem_skills_d;

		public
		State()
		{
		}

		public void setProblemName( String name ) { problem_name_d = name; }
		public void setProblemType( ProblemType type ) { problem_type_d = type; }
		public void setProblemDescription( String description ) { problem_description_d = description; }
		public void setLispFunction( String function ) { lisp_function_d = function; }
		public void setProblemQuantityLabels( String labels ) { problem_quantity_labels_d = labels; }
		/** List of the member CL_Problems of an EQUIV_SET problem. */
		public void setEquivalentProblemSet( List problems ) { equivalent_problem_set_d = problems; }
		/** List of CL_ProblemSkill. */
		public void setProblemSkills( List skills ) { problem_skills_d = skills; }
	}

	private String id_d;
	private State state_d = new State();

	private
	CL_Problem( String id )
	{
		id_d = id;
	}

	/** An id-only problem. */
	public static
	CL_Problem create( String id )
	{
		return new CL_Problem( id );
	}

	public static
	CL_Problem create( String id, String name )
	{
		CL_Problem problem = new CL_Problem( id );
		// Only the name is set, and the type stays null, so such a problem is never treated as an
		// EQUIV_SET.
		problem.state_d.problem_name_d = name;
		return problem;
	}

	public static
	CL_Problem create( String id, State state )
	{
		CL_Problem problem = new CL_Problem( id );
		if( state != null )
			problem.mergeUpdates( state );
		return problem;
	}

	/** Copies the fields set in state. */
	public
	void mergeUpdates( State state )
	{
		// A null field in state never clears a value. For example, merging a State with only a
		// description set keeps the existing name and type.
		if( state.problem_name_d != null ) state_d.problem_name_d = state.problem_name_d;
		if( state.problem_type_d != null ) state_d.problem_type_d = state.problem_type_d;
		if( state.problem_description_d != null ) state_d.problem_description_d = state.problem_description_d;
		if( state.lisp_function_d != null ) state_d.lisp_function_d = state.lisp_function_d;
		if( state.problem_quantity_labels_d != null ) state_d.problem_quantity_labels_d = state.problem_quantity_labels_d;
		// The list is shared with the State, so later changes to it show through
		// getEquivalentProblemSet.
		if( state.equivalent_problem_set_d != null ) state_d.equivalent_problem_set_d = state.equivalent_problem_set_d;
		if( state.problem_skills_d != null ) state_d.problem_skills_d = state.problem_skills_d;
	}

	public Object getId() { return id_d; }
	public String getProblemName() { return state_d.problem_name_d; }
	public ProblemType getProblemType() { return state_d.problem_type_d; }
	public String getProblemDescription() { return state_d.problem_description_d; }
	public String getLispFunction() { return state_d.lisp_function_d; }
	public String getProblemQuantityLabels() { return state_d.problem_quantity_labels_d; }
	public List getEquivalentProblemSet() { return state_d.equivalent_problem_set_d; }
	public List getProblemSkills() { return state_d.problem_skills_d; }

	/**
	 * Same id, or one of the two is an EQUIV_SET problem whose members include the other.
	 */
	public
	boolean isEquivalent( CL_Problem problem )
	{
		if( problem == null )
			return false;
		// Checked first so that matching ids succeed even when neither side is an EQUIV_SET.
		if( equals( problem ) )
			return true;
		// Membership is tested in both directions. If A is an EQUIV_SET with members B and C, A is
		// equivalent to C and C to A. B and C are not equivalent to each other unless one of them
		// lists the other.
		if( state_d.problem_type_d == ProblemType.EQUIV_SET && state_d.equivalent_problem_set_d != null
			&& state_d.equivalent_problem_set_d.contains( problem ) )
			return true;
		return problem.getProblemType() == ProblemType.EQUIV_SET && problem.getEquivalentProblemSet() != null
			&& problem.getEquivalentProblemSet().contains( this );
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Problem) && id_d.equalsIgnoreCase( ((CL_Problem)obj).id_d );
	}

	public
	int hashCode()
	{
		// Lower-cased to stay consistent with equalsIgnoreCase, so ids such as "p12" and "P12"
		// hash alike.
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		// Name and type print as null when unset, as they are for an id-only problem.
		return "CL_Problem[" + id_d + ", " + state_d.problem_name_d + ", " + state_d.problem_type_d + "]";
	}
}
