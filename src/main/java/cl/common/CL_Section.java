package cl.common;

import java.util.Iterator;
import java.util.List;

/**
 * CL_Section
 *
 * A section of a unit: its 0-based sequence number, completion-code frequency, problem set,
 * problem list and section skills.  Equality is by id, ignoring case.
 */

public
class CL_Section implements CL_CurriculumEntity
{
	/** The section's fields; null means unset. */
	public static
	class State
	{
		String section_name_d;
		Integer sequence_number_d;
		String completion_code_freq_d;
		CL_ProblemSet problem_set_d;
		List problems_d;
		List section_skills_d;

		public
		State()
		{
		}

		public void setSectionName( String name ) { section_name_d = name; }
		public void setSequenceNumber( int sequence ) { sequence_number_d = Integer.valueOf( sequence ); }
		/** "SECTION_COMPLETION", "PROBLEM_COMPLETION" or null. */
		public void setCompletionCodeFreq( String freq ) { completion_code_freq_d = freq; }
		public void setProblemSet( CL_ProblemSet problem_set ) { problem_set_d = problem_set; }
		/** List of CL_Problem, handed out live by getProblemList(). */
		public void setAllProblems( List problems ) { problems_d = problems; }
		/** List of CL_SectionSkill. */
		public void setSectionSkills( List section_skills ) { section_skills_d = section_skills; }
	}

	private String id_d;
	private State state_d = new State();

	private
	CL_Section( String id )
	{
		id_d = id;
	}

	public static
	CL_Section create( String id, String name )
	{
		CL_Section section = new CL_Section( id );
		section.state_d.section_name_d = name;
		return section;
	}

	public static
	CL_Section create( String id, State state )
	{
		CL_Section section = new CL_Section( id );
		if( state != null )
			section.mergeUpdates( state );
		return section;
	}

	/** Copies the fields set in state. */
	public
	void mergeUpdates( State state )
	{
		if( state.section_name_d != null ) state_d.section_name_d = state.section_name_d;
		if( state.sequence_number_d != null ) state_d.sequence_number_d = state.sequence_number_d;
		if( state.completion_code_freq_d != null ) state_d.completion_code_freq_d = state.completion_code_freq_d;
		if( state.problem_set_d != null ) state_d.problem_set_d = state.problem_set_d;
		if( state.problems_d != null ) state_d.problems_d = state.problems_d;
		if( state.section_skills_d != null ) state_d.section_skills_d = state.section_skills_d;
	}

	public Object getId() { return id_d; }
	public String getSectionName() { return state_d.section_name_d; }
	/** 0-based position in the unit; 0 when unset. */
	public int getSequenceNumber() { return (state_d.sequence_number_d == null) ? 0 : state_d.sequence_number_d.intValue(); }
	public String getCompletionCodeFreq() { return state_d.completion_code_freq_d; }
	public CL_ProblemSet getProblemSet() { return state_d.problem_set_d; }
	/** The live list of CL_Problem, or null. */
	public List getProblemList() { return state_d.problems_d; }
	/** List of CL_SectionSkill; null until the skills are loaded. */
	public List getSectionSkills() { return state_d.section_skills_d; }

	/** Whether a section skill has the skill's id. */
	public
	boolean hasSectionSkill( CL_Skill skill )
	{
		if( state_d.section_skills_d == null )
			return false;
		for( Iterator it = state_d.section_skills_d.iterator(); it.hasNext(); )
		{
			if( skill.equals( ((CL_SectionSkill)it.next()).getSkill() ) )
				return true;
		}
		return false;
	}

	/** The problem of the problem list with this id (ignoring case), or null. */
	public
	CL_Problem findProblemByID( String id )
	{
		if( state_d.problems_d == null )
			return null;
		int index = state_d.problems_d.indexOf( CL_Problem.create( id ) );
		return (index < 0) ? null : (CL_Problem)state_d.problems_d.get( index );
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Section) && id_d.equalsIgnoreCase( ((CL_Section)obj).id_d );
	}

	public
	int hashCode()
	{
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		return "CL_Section[" + id_d + ", " + state_d.section_name_d + "]";
	}
}
