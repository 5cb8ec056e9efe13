package cl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CL_Curriculum
 *
 * A curriculum: name, type and ordered units, with a CL_Curriculum_Unit link per unit.
 * Equality is by id, ignoring case.
 */

public
class CL_Curriculum implements CL_CurriculumEntity
{
	/** Type of a curriculum created by a school. */
	public static final String CURRICULUM_CUSTOM = "custom";

	/** The curriculum's fields; null means unset.  A set unit list replaces the curriculum's. */
	public static
	class State
	{
		String curriculum_name_d;
		String curriculum_type_d;
		List units_d;

		public
		State()
		{
		}

		public void setCurriculumName( String name ) { curriculum_name_d = name; }
		public String getCurriculumName() { return curriculum_name_d; }
		public void setCurriculumType( String type ) { curriculum_type_d = type; }
		/** Ordered List of CL_Unit, or null. */
		public List getUnits() { return units_d; }
		/** Appends to the ordered unit list. */
		public
		void addUnit( CL_Unit unit )
		{
			if( units_d == null )
				units_d = new ArrayList();
			units_d.add( unit );
		}
	}

	private String id_d;
	private String curriculum_name_d;
	private String curriculum_type_d;
	private List units_d;
	private List curriculum_units_d = new ArrayList();

	private
	CL_Curriculum( String id )
	{
		id_d = id;
	}

	/** An id-only curriculum. */
	public static
	CL_Curriculum create( String id )
	{
		return new CL_Curriculum( id );
	}

	public static
	CL_Curriculum create( String id, State state )
	{
		CL_Curriculum curriculum = new CL_Curriculum( id );
		if( state != null )
			curriculum.mergeUpdates( state );
		return curriculum;
	}

	/**
	 * Copies the fields set in state.  A new unit list keeps the intro/summary texts of the
	 * units that stay.
	 */
	public
	void mergeUpdates( State state )
	{
		if( state.curriculum_name_d != null ) curriculum_name_d = state.curriculum_name_d;
		if( state.curriculum_type_d != null ) curriculum_type_d = state.curriculum_type_d;
		if( state.units_d != null )
		{
			units_d = new ArrayList( state.units_d );
			List links = new ArrayList();
			for( Iterator it = units_d.iterator(); it.hasNext(); )
			{
				CL_Unit unit = (CL_Unit)it.next();
				CL_Curriculum_Unit link = findCurriculum_Unit( unit );
				if( link == null )
					link = new CL_Curriculum_Unit( unit );
				link.unit_d = unit;
				links.add( link );
			}
			curriculum_units_d = links;
		}
	}

	public Object getId() { return id_d; }
	public String getCurriculumName() { return curriculum_name_d; }
	/** The type text, e.g. CURRICULUM_CUSTOM. */
	public String getCurriculumTypeString() { return curriculum_type_d; }
	/** Ordered List of CL_Unit; null until set. */
	public List getUnits() { return units_d; }

	/** The unit with this id (ignoring case), or null. */
	public
	CL_Unit findUnitByID( String id )
	{
		if( units_d == null )
			return null;
		int index = units_d.indexOf( CL_Unit.create( id, (String)null ) );
		return (index < 0) ? null : (CL_Unit)units_d.get( index );
	}

	/** 0-based position of the unit, or -1. */
	public
	int findUnitPosition( CL_Unit unit )
	{
		return (units_d == null) ? -1 : units_d.indexOf( unit );
	}

	/** The link holding the unit's intro/summary texts, or null. */
	public
	CL_Curriculum_Unit findCurriculum_Unit( CL_Unit unit )
	{
		for( Iterator it = curriculum_units_d.iterator(); it.hasNext(); )
		{
			CL_Curriculum_Unit link = (CL_Curriculum_Unit)it.next();
			if( link.unit_d.equals( unit ) )
				return link;
		}
		return null;
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Curriculum) && id_d.equalsIgnoreCase( ((CL_Curriculum)obj).id_d );
	}

	public
	int hashCode()
	{
		return id_d.toLowerCase().hashCode();
	}

	public
	String toString()
	{
		return "CL_Curriculum[" + id_d + ", " + curriculum_name_d + "]";
	}
}
