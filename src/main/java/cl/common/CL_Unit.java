package cl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CL_Unit
 *
 * A unit of a curriculum with its ordered sections.  A unit made from an id (and name) alone
 * is not loaded until its sections are set.  Equality is by id, ignoring case.
 */

public
class CL_Unit implements CL_CurriculumEntity
{
	/** The unit's fields; null means unset.  A set section list replaces the unit's. */
	public static
	class State
	{
		String unit_name_d;
		List sections_d;

		public
		State()
		{
		}

		public void setUnitName( String name ) { unit_name_d = name; }
		/** Appends to the ordered section list. */
		public
		void addSection( CL_Section section )
		{
			if( sections_d == null )
				sections_d = new ArrayList();
			sections_d.add( section );
		}
	}

	private String id_d;
	private String unit_name_d;
	private List sections_d;

	private
	CL_Unit( String id )
	{
		id_d = id;
	}

	public static
	CL_Unit create( String id, String name )
	{
		CL_Unit unit = new CL_Unit( id );
		unit.unit_name_d = name;
		return unit;
	}

	public static
	CL_Unit create( String id, State state )
	{
		CL_Unit unit = new CL_Unit( id );
		if( state != null )
			unit.mergeUpdates( state );
		return unit;
	}

	/** Copies the fields set in state. */
	public
	void mergeUpdates( State state )
	{
		if( state.unit_name_d != null ) unit_name_d = state.unit_name_d;
		if( state.sections_d != null ) sections_d = new ArrayList( state.sections_d );
	}

	public Object getId() { return id_d; }
	public String getUnitName() { return unit_name_d; }
	/** Ordered List of CL_Section; null until loaded. */
	public List getSections() { return sections_d; }
	public int getSectionCount() { return (sections_d == null) ? 0 : sections_d.size(); }
	/** Whether the sections are known. */
	public boolean isLoaded() { return sections_d != null; }

	/** The section with this id (ignoring case), or null. */
	public
	CL_Section findSectionByID( String id )
	{
		if( sections_d == null )
			return null;
		int index = sections_d.indexOf( CL_Section.create( id, (String)null ) );
		return (index < 0) ? null : (CL_Section)sections_d.get( index );
	}

	/** 0-based position of the first section with this name, or -1. */
	public
	int findSectionPositionByName( String name )
	{
		if( sections_d != null )
		{
			int index = 0;
			for( Iterator it = sections_d.iterator(); it.hasNext(); index++ )
			{
				if( ((CL_Section)it.next()).getSectionName().equals( name ) )
					return index;
			}
		}
		return -1;
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Unit) && id_d.equalsIgnoreCase( ((CL_Unit)obj).id_d );
	}

	public
	int hashCode()
	{
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		return "CL_Unit[" + id_d + ", " + unit_name_d + "]";
	}
}
