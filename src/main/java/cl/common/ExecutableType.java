package cl.common;

/**
 * ExecutableType
 *
 * Typesafe enumeration of how an executable is launched: JAVA runs its entry point class,
 * NATIVE runs its command.  toString() is the XML "type" value that create() reads back.
 */

public
class ExecutableType
{
	public static final ExecutableType JAVA = new ExecutableType( "JAVA" );
	public static final ExecutableType NATIVE = new ExecutableType( "NATIVE" );

	private String id_d;

	private
	ExecutableType( String id )
	{
		id_d = id;
	}

	/** Canonical instance for the text (case-insensitive); null if unknown. */
	public static
	ExecutableType create( String id )
	{
		if( JAVA.id_d.equalsIgnoreCase( id ) )
			return JAVA;
		if( NATIVE.id_d.equalsIgnoreCase( id ) )
			return NATIVE;
		return null;
	}

	public
	String toString()
	{
		return id_d;
	}
}
