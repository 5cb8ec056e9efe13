package cl.common;

import java.util.Properties;

/**
 * CL_ToolSpec
 *
 * A tool as configured for a problem set: the tool plus the problem set's options for it.
 * Equality is by id, ignoring case.
 */

public
class CL_ToolSpec implements CL_CurriculumEntity
{
	/** The tool spec's fields; null means unset. */
	public static
	class State
	{
		CL_Tool tool_d;
		Properties problem_set_options_d;

		public
		State()
		{
		}

		public void setTool( CL_Tool tool ) { tool_d = tool; }
		public void setProblemSetOptions( Properties options ) { problem_set_options_d = options; }
	}

	private String id_d;
	private CL_Tool tool_d;
	private Properties problem_set_options_d;

	private
	CL_ToolSpec( String id )
	{
		id_d = id;
	}

	/** The id of a tool spec from its text form (the XML id); ids are plain strings. */
	public static
	String createToolSpecId( String id )
	{
		return id;
	}

	public static
	CL_ToolSpec create( String id, State state )
	{
		CL_ToolSpec tool_spec = new CL_ToolSpec( id );
		if( state != null )
		{
			tool_spec.tool_d = state.tool_d;
			tool_spec.problem_set_options_d = state.problem_set_options_d;
		}
		return tool_spec;
	}

	public Object getId() { return id_d; }
	public CL_Tool getTool() { return tool_d; }
	/** The problem set's options, or null. */
	public Properties getProblemSetOptions() { return problem_set_options_d; }

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_ToolSpec) && id_d.equalsIgnoreCase( ((CL_ToolSpec)obj).id_d );
	}

	public
	int hashCode()
	{
		return id_d.toLowerCase().hashCode();
	}
}
