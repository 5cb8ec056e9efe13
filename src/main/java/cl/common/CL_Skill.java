/*
 * Holds a skill's id, name and subskills; a State gathers the name and subskills, which create
 * copies into the skill once, and identity is the id compared without case.
 */
package cl.common;

import java.util.ArrayList;
import java.util.List;

/**
 * CL_Skill
 *
 * A skill with its subskills.  Equality is by id, ignoring case.
 */

public
class CL_Skill implements CL_CurriculumEntity
{
	/** The skill's fields; null means unset. */
	public static
	class State
	{
		String skill_name_d;
		List subskills_d = new ArrayList();

		public
		State()
		{
		}

		public void setSkillName( String name ) { skill_name_d = name; }
		public void addSubskill( CL_Subskill subskill ) { subskills_d.add( subskill ); }
	}

	private String id_d;
	private String skill_name_d;
	private List subskills_d = new ArrayList();

	private
	CL_Skill( String id )
	{
		id_d = id;
	}

	public static
	CL_Skill create( String id, String name )
	{
		CL_Skill skill = new CL_Skill( id );
		skill.skill_name_d = name;
		return skill;
	}

	public static
	CL_Skill create( String id, State state )
	{
		CL_Skill skill = new CL_Skill( id );
		if( state != null )
		{
			// Only this create reads a State and there is no merge step, so a null name in state
			// stays null; addAll copies the subskill entries into the skill's own list, so later
			// additions to state do not reach the skill.
			skill.skill_name_d = state.skill_name_d;
			skill.subskills_d.addAll( state.subskills_d );
		}
		return skill;
	}

	public Object getId() { return id_d; }
	public String getSkillName() { return skill_name_d; }
	/** List of CL_Subskill. */
	public List getSubskills() { return subskills_d; }

	/** Same id, ignoring case. */
	public
	boolean isEquivalent( CL_Skill skill )
	{
		return equals( skill );
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Skill) && id_d.equalsIgnoreCase( ((CL_Skill)obj).id_d );
	}

	public
	int hashCode()
	{
		// Lower-casing keeps hashes equal for ids that are equal ignoring case, e.g. "Add" and
		// "ADD".
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		return "CL_Skill[" + id_d + ", " + skill_name_d + "]";
	}
}
