/*
 * Holds a tool's id with its name, type, subtype and default options: callers fill a State and
 * pass it to create, which copies the fields into the tool's own State. The getters read from that
 * copy. Equality and hashing both use the id with case ignored.
 */
package cl.common;

import java.util.Properties;

/**
 * CL_Tool
 *
 * A tutor tool (name, type, subtype) with its default options.  Equality is by id, ignoring
 * case.
 */

public
class CL_Tool implements CL_CurriculumEntity
{
	/** The tool's fields; null means unset. */
	public static
	class State
	{
		String name_d;
		String type_d;
		String sub_type_d;
		Properties default_options_d;

		public
		State()
		{
		}

		public void setName( String name ) { name_d = name; }
		public void setType( String type ) { type_d = type; }
		public void setSubType( String sub_type ) { sub_type_d = sub_type; }
		public void setDefaultOptions( Properties options ) { default_options_d = options; }
	}

	private String id_d;
	/**
	 * Starting with an empty State lets the getters return null for unset fields, even after
	 * create was given a null state.
	 */
	private State state_d = new State();

	private
	CL_Tool( String id )
	{
		id_d = id;
	}

	public static
	CL_Tool create( String id, State state )
	{
		CL_Tool tool = new CL_Tool( id );
		if( state != null )
		{
			// Field-by-field copying means later setter calls on the caller's State do not change
			// this tool.
			tool.state_d.name_d = state.name_d;
			tool.state_d.type_d = state.type_d;
			tool.state_d.sub_type_d = state.sub_type_d;
			// Only the reference is copied, so this is the same Properties object the caller's
			// State holds, and changes to its entries show through getDefaultOptions.
			tool.state_d.default_options_d = state.default_options_d;
		}
		return tool;
	}

	public Object getId() { return id_d; }
	public String getName() { return state_d.name_d; }
	public String getType() { return state_d.type_d; }
	public String getSubType() { return state_d.sub_type_d; }
	/** The default options, or null. */
	public Properties getDefaultOptions() { return state_d.default_options_d; }

	public
	boolean equals( Object obj )
	{
		// The instanceof check means a CL_Tool never equals another entity type, such as a
		// CL_Subskill, that has the same id.
		return (obj instanceof CL_Tool) && id_d.equalsIgnoreCase( ((CL_Tool)obj).id_d );
	}

	public
	int hashCode()
	{
		return id_d.toLowerCase().hashCode();
	}
}
