/*
 * Pins down how CL_StudentStatus.mergeUpdates applies a State. Fields left unset keep their old
 * value and fields set replace it. The problem state can be cleared explicitly, and done problems
 * carry over only through the list given in the State.
 */
package cl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * CL_StudentStatusTest
 *
 * The merge rules of CL_StudentStatus.State.
 */
public class CL_StudentStatusTest
{
	@Test
	public void unsetFieldsKeepTheOldValueAndSetFieldsReplaceIt()
	{
		CL_StudentStatus.State init = new CL_StudentStatus.State();
		init.setAction( "Current" );
		init.setHints( "2" );
		init.setTotalHints( "3" );
		init.setStartTime( "500" );
		init.setCurrentProblemState( "tutor state" );
		init.setCompleted();
		CL_StudentStatus status = CL_StudentStatus.create( init );

		// raw XML attributes that are missing arrive as null and leave the fields unset
		CL_StudentStatus.State update = new CL_StudentStatus.State();
		update.setAction( null );
		update.setHints( null );
		update.setStartTime( null );
		// Set as an int here, while the first value was text; the merged value is 7 either way.
		update.setTotalHints( 7 );
		// An explicit false counts as set and undoes the earlier setCompleted.
		update.setCompleted( false );
		status.mergeUpdates( update );

		assertEquals( "Current", status.getAction() );
		assertEquals( Integer.valueOf( 2 ), status.getHints() );
		assertEquals( Long.valueOf( 500 ), status.getStartTime() );
		assertEquals( "tutor state", status.getCurrentProblemState() );
		assertEquals( Integer.valueOf( 7 ), status.getTotalHints() );
		assertFalse( status.completed() );
	}

	@Test
	public void explicitClearRemovesTheProblemStateUnlessANewOneIsSet()
	{
		CL_StudentStatus.State init = new CL_StudentStatus.State();
		init.setCurrentProblemState( "tutor state" );
		CL_StudentStatus status = CL_StudentStatus.create( init );

		CL_StudentStatus.State cleared = new CL_StudentStatus.State();
		// A clear with no new state leaves the problem state null.
		cleared.clearCurrentProblemState();
		status.mergeUpdates( cleared );
		assertNull( status.getCurrentProblemState() );

		CL_StudentStatus.State replaced = new CL_StudentStatus.State();
		// Clearing and then setting empty text keeps the empty text, so a value set in the same
		// State wins over the clear.
		replaced.clearCurrentProblemState();
		replaced.setCurrentProblemState( "" );
		status.mergeUpdates( replaced );
		assertEquals( "", status.getCurrentProblemState() );
	}

	@Test
	public void addDoneProblemAppendsAndEmptyDoneProblemsEmpties()
	{
		CL_Problem p1 = CL_Problem.create( "P1" );
		CL_Problem p2 = CL_Problem.create( "P2" );
		CL_StudentStatus status = CL_StudentStatus.create( (CL_Curriculum)null );

		CL_StudentStatus.State first = new CL_StudentStatus.State();
		// Each update starts from the current list, so addDoneProblem appends to it; the empty
		// State merged afterwards leaves the list as it was.
		first.setDoneProblems( status.getDoneProblems() );
		first.addDoneProblem( p1 );
		status.mergeUpdates( first );

		CL_StudentStatus.State second = new CL_StudentStatus.State();
		second.setDoneProblems( status.getDoneProblems() );
		second.addDoneProblem( p2 );
		status.mergeUpdates( second );
		status.mergeUpdates( new CL_StudentStatus.State() );
		assertEquals( Arrays.asList( new Object[] { p1, p2 } ), status.getDoneProblems() );

		CL_StudentStatus.State emptied = new CL_StudentStatus.State();
		emptied.setDoneProblems( status.getDoneProblems() );
		// Emptying the copied list yields an empty list, not null.
		emptied.emptyDoneProblems();
		status.mergeUpdates( emptied );
		assertEquals( Collections.EMPTY_LIST, status.getDoneProblems() );
	}
}
