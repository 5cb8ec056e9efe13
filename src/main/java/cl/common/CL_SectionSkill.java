package cl.common;

import java.util.ArrayList;
import java.util.List;

/**
 * CL_SectionSkill
 *
 * A skill as used in one section: its knowledge-tracing parameters (initial p-known, p-learn,
 * p-guess, p-slip), whether it is displayed and remediated, and its section subskills.
 */

public
class CL_SectionSkill
{
	/**
	 * The section skill's fields; null means unset.  The p-values and flags are given as the raw
	 * XML strings.  Section subskills are added to the existing ones on merge.
	 */
	public static
	class State
	{
		CL_Skill skill_d;
		Float initial_p_known_d;
		Float p_learn_d;
		Float p_guess_d;
		Float p_slip_d;
		String displayed_d;
		Boolean remediated_d;
		List section_subskills_d = new ArrayList();

		public
		State()
		{
		}

		public void setSkill( CL_Skill skill ) { skill_d = skill; }
		public void setInitialPKnown( String p ) { initial_p_known_d = toFloat( p ); }
		public void setPLearn( String p ) { p_learn_d = toFloat( p ); }
		public void setPGuess( String p ) { p_guess_d = toFloat( p ); }
		public void setPSlip( String p ) { p_slip_d = toFloat( p ); }
		public void setDisplayed( String displayed ) { displayed_d = displayed; }
		public void setRemediated( String remediated ) { remediated_d = (remediated == null) ? null : Boolean.valueOf( remediated ); }
		public void addSectionSubskill( CL_SectionSubskill subskill ) { section_subskills_d.add( subskill ); }

		private static
		Float toFloat( String p )
		{
			return (p == null) ? null : Float.valueOf( p );
		}
	}

	private State state_d = new State();

	private
	CL_SectionSkill()
	{
	}

	public static
	CL_SectionSkill create( State state )
	{
		CL_SectionSkill section_skill = new CL_SectionSkill();
		if( state != null )
			section_skill.mergeUpdates( state );
		return section_skill;
	}

	/** Copies the fields set in state and appends its section subskills. */
	public
	void mergeUpdates( State state )
	{
		if( state.skill_d != null ) state_d.skill_d = state.skill_d;
		if( state.initial_p_known_d != null ) state_d.initial_p_known_d = state.initial_p_known_d;
		if( state.p_learn_d != null ) state_d.p_learn_d = state.p_learn_d;
		if( state.p_guess_d != null ) state_d.p_guess_d = state.p_guess_d;
		if( state.p_slip_d != null ) state_d.p_slip_d = state.p_slip_d;
		if( state.displayed_d != null ) state_d.displayed_d = state.displayed_d;
		if( state.remediated_d != null ) state_d.remediated_d = state.remediated_d;
		state_d.section_subskills_d.addAll( state.section_subskills_d );
	}

	public CL_Skill getSkill() { return state_d.skill_d; }
	public Float getInitialPKnown() { return state_d.initial_p_known_d; }
	public Float getPLearn() { return state_d.p_learn_d; }
	public Float getPGuess() { return state_d.p_guess_d; }
	public Float getPSlip() { return state_d.p_slip_d; }
	public String getDisplayed() { return state_d.displayed_d; }
	/** False unless set to "true". */
	public boolean getRemediated() { return Boolean.TRUE.equals( state_d.remediated_d ); }
	/** List of CL_SectionSubskill, never null. */
	public List getSectionSubskills() { return state_d.section_subskills_d; }
}
