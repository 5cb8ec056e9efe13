/*
 * Holds a subskill's id and name: callers fill a State with setSubskillName and pass it to create,
 * which copies the name into a new instance. Equality and hashing both use the id with case
 * ignored, so the name plays no part in either.
 */
package cl.common;

/**
 * CL_Subskill
 *
 * A subskill of a skill.  Equality is by id, ignoring case.
 */

public
class CL_Subskill implements CL_CurriculumEntity
{
	/** The subskill's fields; null means unset. */
	public static
	class State
	{
		String subskill_name_d;

		public
		State()
		{
		}

		public void setSubskillName( String name ) { subskill_name_d = name; }
	}

	private String id_d;
	private String subskill_name_d;

	private
	CL_Subskill( String id )
	{
		id_d = id;
	}

	public static
	CL_Subskill create( String id, State state )
	{
		CL_Subskill subskill = new CL_Subskill( id );
		// A null state gives a subskill with only an id, whose name stays null.
		if( state != null )
			subskill.subskill_name_d = state.subskill_name_d;
		return subskill;
	}

	public Object getId() { return id_d; }
	public String getSubskillName() { return subskill_name_d; }

	/** Same id, ignoring case. */
	public
	boolean isEquivalent( CL_Subskill subskill )
	{
		return equals( subskill );
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Subskill) && id_d.equalsIgnoreCase( ((CL_Subskill)obj).id_d );
	}

	public
	int hashCode()
	{
		// Lower-casing the id keeps the hash in step with equalsIgnoreCase, so "AB" and "ab" fall
		// in the same hash bucket.
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		return "CL_Subskill[" + id_d + ", " + subskill_name_d + "]";
	}
}
