package cl.common;

/**
 * ProblemType
 *
 * Typesafe enumeration of problem kinds; an EQUIV_SET problem stands for a set of equivalent
 * member problems.  toString() is the XML "problem_type" value that create() reads back.
 */

public
class ProblemType
{
	public static final ProblemType STANDARD = new ProblemType( "STANDARD" );
	public static final ProblemType EQUIV_SET = new ProblemType( "EQUIV_SET" );

	private String id_d;

	private
	ProblemType( String id )
	{
		id_d = id;
	}

	/** Canonical instance for the text (case-insensitive); null if unknown. */
	public static
	ProblemType create( String id )
	{
		if( STANDARD.id_d.equalsIgnoreCase( id ) )
			return STANDARD;
		if( EQUIV_SET.id_d.equalsIgnoreCase( id ) )
			return EQUIV_SET;
		return null;
	}

	public
	String toString()
	{
		return id_d;
	}
}
