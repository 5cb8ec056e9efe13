package cl.common;

/**
 * CL_ProblemSkill
 *
 * The weight (skill count) of a subskill in a problem.
 */

public
class CL_ProblemSkill
{
	private CL_Subskill subskill_d;
	private int skill_count_d;

	private
	CL_ProblemSkill( CL_Subskill subskill, int skill_count )
	{
		subskill_d = subskill;
		skill_count_d = skill_count;
	}

	public static
	CL_ProblemSkill create( CL_Subskill subskill, int skill_count )
	{
		return new CL_ProblemSkill( subskill, skill_count );
	}

	public CL_Subskill getSubskill() { return subskill_d; }
	public int getSkillCount() { return skill_count_d; }
}
