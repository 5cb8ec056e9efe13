package cl.common;

/**
 * CL_StudentSkill
 *
 * A student's estimate of one skill: the skill and the probability (pKnown) that the
 * student knows it.  No id of its own.
 */

public class CL_StudentSkill
{
	/**
	 * The fields of a student skill; a null field is unset and left alone by mergeUpdates.
	 */
	public static class State
	{
		public State()
		{
		}

		public void setSkill( CL_Skill skill )
		{
			skill_d = skill;
		}

		/** The p-known as sent in XML ("p_know"); null leaves it unset. */
		public void setPKnown( String p_known )
		{
			if ( p_known != null ) pKnown_d = Float.valueOf( p_known );
		}

		CL_Skill 	skill_d 	= null;
		Float 		pKnown_d 	= null;
	}

	protected CL_StudentSkill()
	{
	}

	public static CL_StudentSkill create( State state )
	{
		CL_StudentSkill skill = new CL_StudentSkill();
		if ( state != null ) skill.mergeUpdates( state );
		return skill;
	}

	/** Copies the fields that are set in the given state. */
	public void mergeUpdates( State state )
	{
		if ( state.skill_d != null ) skill_d = state.skill_d;
		if ( state.pKnown_d != null ) pKnown_d = state.pKnown_d;
	}

	public CL_Skill getSkill()
	{
		return skill_d;
	}

	public Float getPKnown()
	{
		return pKnown_d;
	}

	public String toString()
	{
		return "CL_StudentSkill(" + ( skill_d == null ? null : skill_d.getId() ) + ", " + pKnown_d + ")";
	}

	protected CL_Skill 	skill_d 	= null;
	protected Float 	pKnown_d 	= null;
}
