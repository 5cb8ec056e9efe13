package cl.common;

/**
 * CL_CurriculumEntity
 *
 * The curriculum root: curricula, units, sections, problems, skills and tools.
 */

public
interface CL_CurriculumEntity
{
	public
	Object getId();
}
