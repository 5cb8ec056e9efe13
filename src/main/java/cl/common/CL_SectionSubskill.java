/*
 * Pairs one subskill with the section skill it belongs to; both are fixed at creation, since no
 * setter exists.
 */
package cl.common;

/**
 * CL_SectionSubskill
 *
 * Links a subskill to the section skill it belongs to.
 */

public
class CL_SectionSubskill
{
	private CL_Subskill subskill_d;
	private CL_SectionSkill section_skill_d;

	private
	CL_SectionSubskill( CL_Subskill subskill, CL_SectionSkill section_skill )
	{
		subskill_d = subskill;
		section_skill_d = section_skill;
	}

	public static
	CL_SectionSubskill create( CL_Subskill subskill, CL_SectionSkill section_skill )
	{
		// Neither argument is checked, so either reference may be null.
		return new CL_SectionSubskill( subskill, section_skill );
	}

	public CL_Subskill getSubskill() { return subskill_d; }
	public CL_SectionSkill getSectionSkill() { return section_skill_d; }
}
