/*
 * Holds one executable's settings behind an id. Callers fill a State with its setters, and create
 * then copies those values into a new executable, which has getters but no setters. isEquivalent
 * compares content, while equals and hashCode compare only the id, ignoring case.
 */
package cl.common;

import java.util.Objects;

/**
 * CL_Executable
 *
 * A program a section launches on one platform: name, type, command or entry point, and
 * signature.  Equality is by id, ignoring case.
 */

public
class CL_Executable implements CL_CurriculumEntity
{
	/** The executable's fields; null means unset. */
	public static
	class State
	{
		String name_d;
		ExecutableType type_d;
		PlatformType platform_d;
		String command_d;
		String entry_point_d;
		String signature_d;

		public
		State()
		{
		}

		public void setName( String name ) { name_d = name; }
		public void setType( ExecutableType type ) { type_d = type; }
		public void setPlatform( PlatformType platform ) { platform_d = platform; }
		public void setCommand( String command ) { command_d = command; }
		public void setEntryPoint( String entry_point ) { entry_point_d = entry_point; }
		public void setSignature( String signature ) { signature_d = signature; }
	}

	private String id_d;
	private State state_d = new State();

	private
	CL_Executable( String id )
	{
		id_d = id;
	}

	public static
	CL_Executable create( String id, State state )
	{
		CL_Executable executable = new CL_Executable( id );
		if( state != null )
		{
			// Each field is copied instead of keeping the caller's State, so later setter calls on
			// that State do not change this executable. A null state leaves every field unset.
			executable.state_d.name_d = state.name_d;
			executable.state_d.type_d = state.type_d;
			executable.state_d.platform_d = state.platform_d;
			executable.state_d.command_d = state.command_d;
			executable.state_d.entry_point_d = state.entry_point_d;
			executable.state_d.signature_d = state.signature_d;
		}
		return executable;
	}

	public Object getId() { return id_d; }
	public String getName() { return state_d.name_d; }
	public ExecutableType getType() { return state_d.type_d; }
	public PlatformType getPlatform() { return state_d.platform_d; }
	public String getCommand() { return state_d.command_d; }
	public String getEntryPoint() { return state_d.entry_point_d; }
	public String getSignature() { return state_d.signature_d; }

	/** Same name, type, command and entry point: the same program. */
	public
	boolean isEquivalent( CL_Executable exe )
	{
		// Platform and signature are not compared, and neither is the id, so the same program on
		// two platforms counts as equivalent.
		return Objects.equals( state_d.name_d, exe.getName() ) && state_d.type_d == exe.getType()
			&& Objects.equals( state_d.command_d, exe.getCommand() ) && Objects.equals( state_d.entry_point_d, exe.getEntryPoint() );
	}

	public
	boolean equals( Object obj )
	{
		return (obj instanceof CL_Executable) && id_d.equalsIgnoreCase( ((CL_Executable)obj).id_d );
	}

	public
	int hashCode()
	{
		// Lower-cased before hashing so that ids equal under equalsIgnoreCase, such as "Exe1" and
		// "EXE1", get the same hash.
		return id_d.toLowerCase().hashCode();
	}
}
