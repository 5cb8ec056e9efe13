package cl.common;

/**
 * CL_ClassEntity
 *
 * The roster root: schools, classes, instructors and students.
 */

public
interface CL_ClassEntity
{
	public
	Object getId();
}
