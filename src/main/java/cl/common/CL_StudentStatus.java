package cl.common;

import java.util.ArrayList;
import java.util.List;

/**
 * CL_StudentStatus
 *
 * A student's position, statistics and problem lists in one curriculum: the current
 * unit, section and problem, the action ("Current", "Done", "Skip" or "Quit"), the
 * tutor's problem state, the compiled problem list (CL_Problem and CL_ProblemList
 * entries), the done problems, the student skills (CL_StudentSkill), and the counters
 * and times of the current problem and section.  No id of its own.
 */

public class CL_StudentStatus
{
	/**
	 * The fields of a student status.  A null field is unset and left alone by
	 * mergeUpdates; the String setters take raw XML attributes, so null leaves the
	 * field unset.  clearCurrentProblemState() is an explicit clear, which differs
	 * from leaving the problem state unset.  The lists are taken as given, not copied.
	 */
	public static class State
	{
		public State()
		{
		}

		public void setCurriculum( CL_Curriculum curriculum )
		{
			curriculum_d = curriculum;
		}

		public void setCurriculumFlags( CL_CurriculumFlags flags )
		{
			curriculumFlags_d = flags;
		}

		public void setCurrentUnit( CL_Unit unit )
		{
			currentUnit_d = unit;
		}

		public void setCurrentSection( CL_Section section )
		{
			currentSection_d = section;
		}

		public CL_Problem getCurrentProblem()
		{
			return currentProblem_d;
		}

		/** null leaves the current problem unset. */
		public void setCurrentProblem( CL_Problem problem )
		{
			currentProblem_d = problem;
		}

		public String getAction()
		{
			return action_d;
		}

		public void setAction( String action )
		{
			action_d = action;
		}

		/** "" is an empty problem state (a restart); null leaves it unset. */
		public void setCurrentProblemState( String problem_state )
		{
			currentProblemState_d = problem_state;
		}

		/** Removes the problem state when merged, unless a new one is set afterwards. */
		public void clearCurrentProblemState()
		{
			currentProblemState_d = null;
			problemStateCleared_d = true;
		}

		/** A mix of CL_Problem and CL_ProblemList entries. */
		public void setCompiledProblemList( List problems )
		{
			compiledProblemList_d = problems;
		}

		/** Replaces the done problems with the given list, which addDoneProblem appends to. */
		public void setDoneProblems( List problems )
		{
			doneProblems_d = problems;
		}

		public void addDoneProblem( CL_Problem problem )
		{
			if ( doneProblems_d == null ) doneProblems_d = new ArrayList();
			doneProblems_d.add( problem );
		}

		/** Sets the done problems to an empty list. */
		public void emptyDoneProblems()
		{
			doneProblems_d = new ArrayList();
		}

		/** A List of CL_StudentSkill; null leaves the skills unset. */
		public void setStudentSkills( List skills )
		{
			studentSkills_d = skills;
		}

		public void setCompleted()
		{
			setCompleted( true );
		}

		public void setCompleted( boolean completed )
		{
			completed_d = Boolean.valueOf( completed );
		}

		/** Marks a problem report whose elapsed time could not be used. */
		public void setFoundDataIssue()
		{
			setFoundDataIssue( true );
		}

		public void setFoundDataIssue( boolean found )
		{
			foundDataIssue_d = Boolean.valueOf( found );
		}

		public Integer getHints()
		{
			return hints_d;
		}

		public void setHints( String hints )
		{
			hints_d = toInteger( hints );
		}

		public Integer getErrors()
		{
			return errors_d;
		}

		public void setErrors( String errors )
		{
			errors_d = toInteger( errors );
		}

		public Integer getUniqueHints()
		{
			return uniqueHints_d;
		}

		public void setUniqueHints( String hints )
		{
			uniqueHints_d = toInteger( hints );
		}

		public Integer getUniqueErrors()
		{
			return uniqueErrors_d;
		}

		public void setUniqueErrors( String errors )
		{
			uniqueErrors_d = toInteger( errors );
		}

		public void setTotalHints( String hints )
		{
			totalHints_d = toInteger( hints );
		}

		public void setTotalHints( int hints )
		{
			totalHints_d = Integer.valueOf( hints );
		}

		public void setTotalErrors( String errors )
		{
			totalErrors_d = toInteger( errors );
		}

		public void setTotalErrors( int errors )
		{
			totalErrors_d = Integer.valueOf( errors );
		}

		public void setTotalUniqueHints( String hints )
		{
			totalUniqueHints_d = toInteger( hints );
		}

		public void setTotalUniqueHints( int hints )
		{
			totalUniqueHints_d = Integer.valueOf( hints );
		}

		public void setTotalUniqueErrors( String errors )
		{
			totalUniqueErrors_d = toInteger( errors );
		}

		public void setTotalUniqueErrors( int errors )
		{
			totalUniqueErrors_d = Integer.valueOf( errors );
		}

		public void setRestartCount( String count )
		{
			restartCount_d = toInteger( count );
		}

		public void setRestartCount( int count )
		{
			restartCount_d = Integer.valueOf( count );
		}

		/** Epoch milliseconds. */
		public void setStartTime( String millis )
		{
			startTime_d = ( millis == null ) ? null : Long.valueOf( millis );
		}

		public void setStartTime( long millis )
		{
			startTime_d = Long.valueOf( millis );
		}

		/** Milliseconds. */
		public void setTotalTime( String millis )
		{
			totalTime_d = ( millis == null ) ? null : Long.valueOf( millis );
		}

		public void setTotalTime( long millis )
		{
			totalTime_d = Long.valueOf( millis );
		}

		/** Copies the fields that are set in s; an explicit clear removes the problem state. */
		void merge( State s )
		{
			if ( s.curriculum_d != null ) curriculum_d = s.curriculum_d;
			if ( s.curriculumFlags_d != null ) curriculumFlags_d = s.curriculumFlags_d;
			if ( s.currentUnit_d != null ) currentUnit_d = s.currentUnit_d;
			if ( s.currentSection_d != null ) currentSection_d = s.currentSection_d;
			if ( s.currentProblem_d != null ) currentProblem_d = s.currentProblem_d;
			if ( s.action_d != null ) action_d = s.action_d;
			if ( s.problemStateCleared_d ) currentProblemState_d = null;
			if ( s.currentProblemState_d != null ) currentProblemState_d = s.currentProblemState_d;
			if ( s.compiledProblemList_d != null ) compiledProblemList_d = s.compiledProblemList_d;
			if ( s.doneProblems_d != null ) doneProblems_d = s.doneProblems_d;
			if ( s.studentSkills_d != null ) studentSkills_d = s.studentSkills_d;
			if ( s.completed_d != null ) completed_d = s.completed_d;
			if ( s.foundDataIssue_d != null ) foundDataIssue_d = s.foundDataIssue_d;
			if ( s.hints_d != null ) hints_d = s.hints_d;
			if ( s.errors_d != null ) errors_d = s.errors_d;
			if ( s.uniqueHints_d != null ) uniqueHints_d = s.uniqueHints_d;
			if ( s.uniqueErrors_d != null ) uniqueErrors_d = s.uniqueErrors_d;
			if ( s.totalHints_d != null ) totalHints_d = s.totalHints_d;
			if ( s.totalErrors_d != null ) totalErrors_d = s.totalErrors_d;
			if ( s.totalUniqueHints_d != null ) totalUniqueHints_d = s.totalUniqueHints_d;
			if ( s.totalUniqueErrors_d != null ) totalUniqueErrors_d = s.totalUniqueErrors_d;
			if ( s.restartCount_d != null ) restartCount_d = s.restartCount_d;
			if ( s.startTime_d != null ) startTime_d = s.startTime_d;
			if ( s.totalTime_d != null ) totalTime_d = s.totalTime_d;
		}

		private static Integer toInteger( String value )
		{
			return ( value == null ) ? null : Integer.valueOf( value );
		}

		CL_Curriculum 		curriculum_d 			= null;
		CL_CurriculumFlags 	curriculumFlags_d 		= null;
		CL_Unit 			currentUnit_d 			= null;
		CL_Section 			currentSection_d 		= null;
		CL_Problem 			currentProblem_d 		= null;
		String 				action_d 				= null;
		String 				currentProblemState_d 	= null;
		boolean 			problemStateCleared_d 	= false;
		List 				compiledProblemList_d 	= null;
		List 				doneProblems_d 			= null;
		List 				studentSkills_d 		= null;
		Boolean 			completed_d 			= null;
		Boolean 			foundDataIssue_d 		= null;
		Integer 			hints_d 				= null;
		Integer 			errors_d 				= null;
		Integer 			uniqueHints_d 			= null;
		Integer 			uniqueErrors_d 			= null;
		Integer 			totalHints_d 			= null;
		Integer 			totalErrors_d 			= null;
		Integer 			totalUniqueHints_d 		= null;
		Integer 			totalUniqueErrors_d 	= null;
		Integer 			restartCount_d 			= null;
		Long 				startTime_d 			= null;
		Long 				totalTime_d 			= null;
	}

	protected CL_StudentStatus()
	{
	}

	/** An empty status in the given curriculum. */
	public static CL_StudentStatus create( CL_Curriculum curriculum )
	{
		CL_StudentStatus status = new CL_StudentStatus();
		status.state_d.curriculum_d = curriculum;
		return status;
	}

	public static CL_StudentStatus create( State state )
	{
		CL_StudentStatus status = new CL_StudentStatus();
		if ( state != null ) status.mergeUpdates( state );
		return status;
	}

	/** Copies only the fields set in the given state; an explicit clear is applied. */
	public void mergeUpdates( State state )
	{
		state_d.merge( state );
	}

	/** The curriculum, or else that of the curriculum flags. */
	public CL_Curriculum getCurriculum()
	{
		if ( state_d.curriculum_d == null && state_d.curriculumFlags_d != null )
			return state_d.curriculumFlags_d.getCurriculum();
		return state_d.curriculum_d;
	}

	public CL_CurriculumFlags getCurriculumFlags()
	{
		return state_d.curriculumFlags_d;
	}

	public CL_Unit getCurrentUnit()
	{
		return state_d.currentUnit_d;
	}

	public CL_Section getCurrentSection()
	{
		return state_d.currentSection_d;
	}

	public CL_Problem getCurrentProblem()
	{
		return state_d.currentProblem_d;
	}

	public String getAction()
	{
		return state_d.action_d;
	}

	public String getCurrentProblemState()
	{
		return state_d.currentProblemState_d;
	}

	public List getCompiledProblemList()
	{
		return state_d.compiledProblemList_d;
	}

	public List getDoneProblems()
	{
		return state_d.doneProblems_d;
	}

	public List getStudentSkills()
	{
		return state_d.studentSkills_d;
	}

	/** true when the curriculum is completed. */
	public boolean completed()
	{
		return Boolean.TRUE.equals( state_d.completed_d );
	}

	public boolean foundDataIssue()
	{
		return Boolean.TRUE.equals( state_d.foundDataIssue_d );
	}

	public Integer getHints()
	{
		return state_d.hints_d;
	}

	public Integer getErrors()
	{
		return state_d.errors_d;
	}

	public Integer getUniqueHints()
	{
		return state_d.uniqueHints_d;
	}

	public Integer getUniqueErrors()
	{
		return state_d.uniqueErrors_d;
	}

	public Integer getTotalHints()
	{
		return state_d.totalHints_d;
	}

	public Integer getTotalErrors()
	{
		return state_d.totalErrors_d;
	}

	public Integer getTotalUniqueHints()
	{
		return state_d.totalUniqueHints_d;
	}

	public Integer getTotalUniqueErrors()
	{
		return state_d.totalUniqueErrors_d;
	}

	public Integer getRestartCount()
	{
		return state_d.restartCount_d;
	}

	public Long getStartTime()
	{
		return state_d.startTime_d;
	}

	public Long getTotalTime()
	{
		return state_d.totalTime_d;
	}

	public String toString()
	{
		return "CL_StudentStatus(curriculum=" + idOf( getCurriculum() ) + ", unit=" + idOf( getCurrentUnit() )
			+ ", section=" + idOf( getCurrentSection() ) + ", problem=" + idOf( getCurrentProblem() )
			+ ", action=" + getAction() + ", completed=" + completed() + ")";
	}

	private static Object idOf( CL_CurriculumEntity entity )
	{
		return ( entity == null ) ? null : entity.getId();
	}

	/** The status's own fields, kept in a State. */
	protected State state_d = new State();
}
