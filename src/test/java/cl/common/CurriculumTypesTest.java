/*
 * Checks that PlatformType.create maps an OS name to one shared instance and gives that instance
 * again from its id. Also checks that CL_Problem equality, hashing and equivalence ignore the case
 * of the id.
 */
package cl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * CurriculumTypesTest
 *
 * The typesafe enums map their text forms to one canonical instance, and curriculum problems
 * are matched by id whatever its case.
 */

public
class CurriculumTypesTest
{
	@Test
	public
	void platformFromOsNameAndIdIsCanonical()
	{
		// The names differ from the ids: WINDOWS 10 and MAC OS X map to WINDOWS and OSX.
		String[] os_names = { "LINUX", "WINDOWS 10", "MAC OS X" };
		PlatformType[] expected = { PlatformType.LINUX, PlatformType.WINDOWS, PlatformType.OSX };
		for( int i = 0; i < os_names.length; i++ )
		{
			PlatformType platform = PlatformType.create( os_names[i] );
			assertSame( expected[i], platform );
			assertSame( platform, PlatformType.create( platform.getId() ) );
		}
		// A Windows name must not fall back to the Linux instance.
		assertNotSame( PlatformType.create( "LINUX" ), PlatformType.create( "WINDOWS XP" ) );
	}

	@Test
	public
	void problemsMatchByIdIgnoringCase()
	{
		List problems = new ArrayList( Arrays.asList( CL_Problem.create( "p-1" ), CL_Problem.create( "Prob-2", "two" ) ) );
		assertEquals( 1, problems.indexOf( CL_Problem.create( "PROB-2" ) ) );
		// The HashSet lookup checks that hashCode agrees with the case-blind equals.
		assertTrue( new HashSet( problems ).contains( CL_Problem.create( "P-1" ) ) );

		CL_Problem.State state = new CL_Problem.State();
		state.setProblemType( ProblemType.EQUIV_SET );
		state.setEquivalentProblemSet( problems );
		// An EQUIV_SET problem is equivalent to each of its members, whichever side the call is
		// made on.
		CL_Problem set = CL_Problem.create( "set-1", state );
		assertTrue( set.isEquivalent( CL_Problem.create( "PROB-2" ) ) );
		assertTrue( CL_Problem.create( "P-1" ).isEquivalent( set ) );
	}
}
