package cl.common;

/**
 * PlatformType
 *
 * Typesafe enumeration of the client operating systems.  The id (= toString()) travels as the
 * LMS:Platform id; create() also accepts a raw, upper-cased "os.name" value.
 */

public
class PlatformType
{
	public static final PlatformType WINDOWS = new PlatformType( "WINDOWS" );
	public static final PlatformType OSX = new PlatformType( "OSX" );
	public static final PlatformType LINUX = new PlatformType( "LINUX" );

	private String id_d;

	private
	PlatformType( String id )
	{
		id_d = id;
	}

	/**
	 * Returns the canonical instance for an id or an os.name ("WINDOWS 10", "MAC OS X",
	 * "LINUX"); null for null or an unknown platform.
	 */
	public static
	PlatformType create( String name )
	{
		if( name == null )
			return null;
		String n = name.trim().toUpperCase();
		if( n.startsWith( "WINDOWS" ) )
			return WINDOWS;
		if( n.equals( "OSX" ) || n.startsWith( "MAC" ) )
			return OSX;
		if( n.startsWith( "LINUX" ) )
			return LINUX;
		return null;
	}

	public
	String getId()
	{
		return id_d;
	}

	public
	String toString()
	{
		return id_d;
	}
}
