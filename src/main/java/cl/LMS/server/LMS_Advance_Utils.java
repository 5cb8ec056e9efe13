package cl.LMS.server;

import cl.LMS.LMS_Constants;
import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Encryption;
import cl.common.CL_Executable;
import cl.common.CL_Problem;
import cl.common.CL_ProblemList;
import cl.common.CL_ProblemSet;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_SelectionAlgorithm;
import cl.common.CL_Skill;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.CL_Subskill;
import cl.common.CL_Unit;
import cl.common.ProblemType;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public abstract class LMS_Advance_Utils extends LMS_MessageHandler
{
	/**
	 * Shared by all calls; set from the "advance-lists" system property and never cleared.
	 */
	private static boolean _show_lists = false;

	/**
	 * Options for saveProblemList, compared with equals against the option argument.
	 */
	private static final String ADD_PROBLEM				= "Add problem";
	private static final String EMPTY_LIST				= "Empty list";
	private static final String DO_NOTHING				= "Do nothing";

	/**
	 * Where possible, compile the next problem for the student; where necessary,
	 * execute the selection algorithm of the problem set.
	 * @param transaction	the transaction in use
	 * @param student
	 * @param sstat
	 * @return the next problem, or the "Graduated"/"Promoted" keyword
	 */
	public static Object getNextProblem(
		ILMS_Transaction transaction, CL_Student student, CL_StudentStatus sstat )
		throws LMS_BadCurriculum, LMS_DataError,
			LMS_NoDataAvailable,
			LMS_DataWriteError
	{
		//*** declare before any caught or thrown exceptions ****/
			Object 						nxtp				= null;
			CL_Problem 					get_p 			= null;
			CL_ProblemList				get_prob_list 	= null;

		//*** initialize and load data   ***/
		CL_Curriculum cur = sstat.getCurriculum();

		Logger.log( "advance", "-------------  getNextProblem --------------" );

	/* set this for show_lists, since it is not set when advance starts ...*/
		String show_prop = System.getProperty( "advance-lists" );
		// The property can only switch list output on. Once set, the static flag stays on for all
		// later calls in this JVM.
		if ( show_prop != null ) LMS_Advance_Utils._show_lists = true;

	/* get the next problem:  */
		Logger.log( "advance", "getting next problem from RosterManager" );
		nxtp = roster_manager_d.computeNextProblemInfo(transaction, student, cur);

		// note: nxtp is potentially CL_Problem/null/CL_ProblemList

	/* Empty problem list;  e.g. no problems are left to be selected */
		if ( nxtp == null )
		{
			Logger.log( "advance", "getNextProblem: Empty problem list: checking skill status" );
			return checkStatus( transaction, student, sstat );
		}

	/*----------------------------------------------------------------------------------------
	 * Cases where a problem has been assigned
	 * --- A single problem has been assigned (nxtp is in fact the assigned problem)
	 *
	 * --- A problem list has been assigned, the selection algorithm must now select which one
	 *		 to assign
	 * -------------------------------------------------------------------------------------*/
		if ( nxtp instanceof CL_Problem )
		{
			get_p  = (CL_Problem)nxtp;
			if (Logger.LoggingOn)
			{
				Logger.log( "advance", "getNextProblem returned problem " +  get_p.getId() );
			}
			return get_p;
		}
		else if ( nxtp instanceof CL_ProblemList )
		{
			if (Logger.LoggingOn)
			{
				Logger.log( "advance", "LMS_AdvanceUtils.getNextProblem :  got a problem list" );
			}
			/*--- a selection algorithm must be executed ...
			 *  Extract the problem-set and call the selection algorithm that is specified there    ---*/
			get_prob_list = (CL_ProblemList)nxtp;

			/* get current unit: */
			CL_Unit cunit = roster_manager_d.
				loadStudentProblemList(transaction, student, cur).getCurrentUnit();

			// forces the unit data to be read
			curriculum_manager_d.loadUnit(transaction,(String)cunit.getId());

			// get the problem-set of the problem-list
			CL_ProblemSet caps = get_prob_list.getParentProblemSet();

			/* ---- load problem set ---*/
			CL_ProblemSet psd = curriculum_manager_d.loadProblemSet(
				transaction, caps.getId().toString()
			);

			if (Logger.LoggingOn)
			{
				Logger.log( "advance", "LMS_Advance_Utils.getNextProblem :  load student skills" );
			}
			/* load student skills: */
			CL_StudentStatus s_status = roster_manager_d.
				loadStudentSkills(transaction, student, cur);

			List sk = s_status.getStudentSkills();
			// Skills are replaced by fully loaded skills before the selection algorithm reads them
			// through s_status.
			fillStudentSkillList(transaction,sk);
			CL_StudentStatus.State stat = new CL_StudentStatus.State();
			stat.setStudentSkills( sk );
			s_status.mergeUpdates( stat );

			List loadedp_l;
			loadedp_l = get_prob_list.getProblemList();
			// Problems are loaded before selection, and entries that fail to load are removed, so
			// the algorithm only sees loaded problems.
			fillProblemList(transaction, loadedp_l);

			CL_Problem get_r;

			CL_SelectionAlgorithm sa = psd.getSelectionAlgorithm();

			/*--- do selection, get a problem from this problem-list ------------*/
			get_r = sa.pickNextProblem( loadedp_l, psd, s_status );

			if (get_r == null)
			{
				Logger.log( "advance", "getNextProblem: Remedial Algorithm returned NULL" );
				return checkStatus( transaction, student, s_status );
			}

			// Selection picks from the list, and the list may hold an equivalent set. get_r is the
			// list entry and get_p is the concrete member to assign; updateProblemList gets both.
			get_p = checkEquivalentSet( transaction, get_r, s_status );

			/** In the case of a repeat problem count > 1, don't pass the selected problem
			 *  as the one to take off the current problem list
			 */
			if ( psd.getRepeatProblemCount() > 1 )
			{
				roster_manager_d.updateProblemList(
					transaction, student, cur, null, get_p );

			}
			else
			{
				roster_manager_d.updateProblemList( transaction,
					student, cur, get_r, get_p
				);
			}

			return get_p;
		}

		// Reached only when the roster manager returns something other than null, a CL_Problem or
		// a CL_ProblemList; get_p is still null here.
		return get_p;
	}


	/**
	 * checkEquivalentSet
	 * checks to see if the current problem is actually an equivalent set of problems,
	 * and picks the next problem within that set
	 * @param p	a problem
	 */
	public static CL_Problem checkEquivalentSet
		(ILMS_Transaction transaction, CL_Problem p, CL_StudentStatus status)
			throws LMS_BadCurriculum
	{
		int 					attempts	= 0;

		/* load first ----------------*/
		p = curriculum_manager_d.loadProblem( transaction, p.getId().toString() );

		if ( p.getProblemType() == ProblemType.EQUIV_SET )
		{
			if (Logger.LoggingOn)
			{
				Logger.log( "advance", "checkEquivalentSet: EQUIVALENT SET" );
				Logger.log( "advance", "checkEquivalentSet: Equivalent Set Data in CL_Problem: " +
					p.toString() );
			}

			List pList = p.getEquivalentProblemSet();
			if (_show_lists)
			{
				printlist( pList, 0 );
			}

			// Random.nextInt needs a positive bound, so an equivalent set with no members throws
			// IllegalArgumentException here.
			Random gen = new Random();
			int numprobs = pList.size();
			int index = gen.nextInt(numprobs);
			// The search starts at a random member, tries each member at most once and wraps to 0
			// past the end. If every member is already done, the loop ends back at the starting
			// index, so the random starting member is returned. Example: 3 members, start 2, all
			// done: members 2, 0 and 1 are checked, then member 2 is returned.
			while( true )
			{
				/** try to find a problem that was not yet done, starting at a random position **/
				boolean alreadyDone = false;
				p = (CL_Problem)(pList.get(index));
				if ( attempts < numprobs )
				{
					attempts++;
					alreadyDone = checkProblemAttempts( p, status );
					index++;
					if ( index >= numprobs ) index = 0;
				}
				else break;
				if ( alreadyDone == false ) break;
			}
		}

		if (Logger.LoggingOn)
		{
			Logger.log( "advance", "selected problem: " + p.getId().toString() );
		}

		return p;
	}


	/**
	 * check the list of done problems for the given problem.
	 * if the same problem has been done before, then return
	 * true, otherwise false.
	 */
	protected static boolean checkProblemAttempts( CL_Problem p, CL_StudentStatus status )
	{
		List problist = status.getDoneProblems();
		if (_show_lists)
		{
			Logger.log( "advance-lists", "CheckProblemAttempts: done list is: " );
			printlist( problist, 0 );
		}
		if ( problemInList(p, problist) == true ) return true;
		return false;
	}


	/***********
	 * problemInList
	 * returns TRUE if an equivalent problem exists in the list
	 * ( returns FALSE if the list is empty or null )
	 *************/
	public static boolean problemInList( CL_Problem p, List problist )
	{

		if (Logger.LoggingOn)
		{
			Logger.log( "advance", "problemInList: Looking for problem: " + p.getId().toString() +
				" in problem list" );
		}


		// A null or empty list never contains the problem.
		if ( problist == null || problist.isEmpty() )
		{
			Logger.log( "advance", "problemInList: problem list is either NULL or EMPTY" );
			return false;
		}

		if (_show_lists)
		{
			printlist( problist, 0 );
		}


		boolean 		found = false;

		for (CL_Problem prob : (List<CL_Problem>)problist )
		{
			// Matching uses isEquivalent, not equals.
			found = prob.isEquivalent( p );
			if (found)
			{
				break;
			}
		}
		if (!found)
		{
			return false;
		}
		return true;
	}

	/**********
	 * Top-level section management
	 *
	 * Move the student to the next section
	 * 	- load next section of the current unit
	 * 	- if no such section, move to the first section of the next unit
	 * 	- if no such unit, mark the curriculum as completed
	 **/
	public static MoveToNextSection moveToNextSection(
		ILMS_Transaction transaction, CL_Student student, CL_StudentStatus sstat)
			throws LMS_BadCurriculum, LMS_DataWriteError, LMS_DataError,
				LMS_NoDataAvailable

	{

		/** ==== allocation === **/
		String					section_condition		= null;
		String					curriculum_condition	= null;
		String					activity_condition				= null;
		CL_Section 				nextSection 		= null;
		CL_Unit 				nextU				= null;
		boolean 				accumulate 				= false;

		/** ==== initialization ==== **/
		String show_prop = System.getProperty( "advance-lists" );
		if ( show_prop != null ) LMS_Advance_Utils._show_lists = true;

	/*----------------------------
	 * get section/unit/curriculum
	 * ---------------------------*/
		CL_Section sxn = sstat.getCurrentSection();
		CL_Unit ucur = sstat.getCurrentUnit();
		CL_Curriculum cur = sstat.getCurriculum();

		nextSection = getNextSection(transaction,sxn,ucur.getId().toString());

		/** ----------------------------------------------------------------
		 * Determine condition type and get the next section;
		 * if no more sections, get the next unit.
		 ** ---------------------------------------------------------------**/
		if ( nextSection != null )
		{
			section_condition = new String("New Section");
		}
		else if ( (nextU = getNextUnit(transaction, ucur, cur.getId().toString())) != null )
		{
			/** ---------------------------------------------------------------
			 * This unit is complete, but more units remain: move to the first
			 * section of the next unit
			 *-----------------------------------------------------------------**/
			nextU = curriculum_manager_d.loadUnit(transaction,nextU.getId().toString());
			List slv = nextU.getSections();
			if ( slv == null )
			{
				Logger.log( "advance", "Error: The section list for this unit is null" );
				throw new LMS_BadCurriculum
					(ExceptionKeys.getString("Exception.MoveToNextSectionFailure.message"));
			}
			// Assumes the next unit has at least one section; an empty list throws
			// IndexOutOfBoundsException.
			nextSection = (CL_Section) slv.get(0);
			section_condition = new String( "New Unit" );
			// Skills are never accumulated here, so the next section starts from its own initial
			// p-known values.
			accumulate = false;
		}
		else
		{
			/***--------------------------------------------------------------
			 * No more units: the curriculum is completed
			 * --------------------------------------------------------------------*/
			section_condition = new String( "End Curriculum" );
			activity_condition = new String("End Activity");

			CL_StudentStatus.State sts = new CL_StudentStatus.State();
			sts.setCompleted();
			sstat.mergeUpdates( sts );

			SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yy HH:mm");
			roster_manager_d.saveSkillsToHistory(
				transaction, student, cur, formatter.format(new Date()) );
			roster_manager_d.saveStudentPosition( transaction, student, cur );
		}

		/** Now that we've set the next section's ID, but not its data,
		 *  we must actually fill in the new section, so advance can make the move
		 *  this will not happen if the curriculum has been completed
		 */
		if ( nextSection != null )
		{
			// load the new section, etc
			CL_Section new_section = curriculum_manager_d.loadSection(
				transaction, nextSection.getId().toString() );

			if ( nextU == null ) nextU = ucur;

			// A false return means the new section has no problem set; this is reported as the end
			// of the curriculum.
			if ( moveStudentToSection(
				transaction, student, sstat, nextU, new_section, null, accumulate)
				== false)
			{
				curriculum_condition 	= new String( "End Curriculum" );
				activity_condition 				= new String ( "End Activity" );

				return new MoveToNextSection( curriculum_condition, activity_condition );
			}

			// Compares the section being left (sxn) with the new one to decide whether the
			// activity must restart.
			activity_condition = checkNewExecutables(transaction, sxn, new_section);
		}
		return new MoveToNextSection( section_condition, activity_condition );

	}

	/**
	 * Move student to a new section without accumulating skills.
	 **/
	public static boolean moveStudentToSection(
		ILMS_Transaction transaction, CL_Student student, CL_StudentStatus sstat,
		CL_Unit nsunit, CL_Section nssection, CL_Problem problem)
			throws LMS_DataWriteError, LMS_BadCurriculum,
				LMS_DataError, LMS_NoDataAvailable
	{
		// Skills are not accumulated: the new section's skills start fresh.
		return moveStudentToSection( transaction, student, sstat, nsunit, nssection, problem, false );
	}

	public static boolean moveStudentToSection(
		ILMS_Transaction transaction, CL_Student student, CL_StudentStatus sstat,
		CL_Unit nsunit, CL_Section nssection, CL_Problem problem, boolean accumulate)
			throws LMS_DataWriteError, LMS_BadCurriculum,
				LMS_DataError, LMS_NoDataAvailable
	{
		/** ------- allocations ----**/
		Object 						nxtp			= null;

		SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yy HH:mm");
		CL_Curriculum cur = sstat.getCurriculum();

		if (Logger.LoggingOn)
		{
			Logger.log
			(
				"advance",
				"===============  Move student to section:  ===============" +
				nssection.getSectionName()
			);
			Logger.log( "advance", "    Assigned problem is "  + (
				(problem == null) ? "NULL": problem.getId().toString() )
			)
			;
			Logger.log( "advance", "    accumulate skills is: " + accumulate );
		}

	/* show lists, since it is not set when advance starts ...*/
		String show_prop = System.getProperty( "advance-lists" );
		if ( show_prop != null ) LMS_Advance_Utils._show_lists = true;

		/* save skill information to history */
		roster_manager_d.saveSkillsToHistory(
			transaction, student, cur,	formatter.format(new Date()) );

		/*	create and compile the problem list -------------------------------------*/
		List compiledProblemList = compileProblemList(nssection, problem);

		if ( compiledProblemList == null )
		{
			Logger.log(
				"Unexpected INTERNAL ERROR: In moveStudentToSection: " +
				"compiled problem list is null" );
			// Returns false only when the section has no problem set; the student state is then
			// unchanged.
			return false;
		}
		if (_show_lists)
		{
			Logger.log( "advance", "MoveStudentToSection: compiled problem list for new section is ");
			printlist( compiledProblemList, 0 );
		}

		CL_StudentStatus.State sqrd = new CL_StudentStatus.State();

		/* set student state defaults*/
		Logger.log( "advance", "setting section defaults in student state");
		setSSDefaults( sqrd );

		/* save the compiled problemlist */
		sqrd.setCompiledProblemList( compiledProblemList );
		sqrd.setCurrentUnit( nsunit );
		sqrd.setCurrentSection( nssection );
		sqrd.setCurrentProblem( null );
		// A new section starts with no done problems, so equivalent sets choose among all members
		// again.
		sqrd.emptyDoneProblems();

		// The compiled list and new position are merged and saved before skills and problem
		// selection, which go through the roster manager for this student and curriculum.
		sstat.mergeUpdates( sqrd );

		// Now save in student's compiled list
		roster_manager_d.saveStudentProblemList( transaction, student, cur );
		roster_manager_d.saveStudentNewSection(
			transaction, student, cur, formatter.format(new Date()) );

		/*
		 * update student skills from new section skills (and previous student skills
		 * if they are accumulated)
		 * ---------------------------------------------------------*/
		Logger.log ("advance","MoveStudentToSection: Initializing student skills");
		// Runs before problem selection, so selection and checkStatus use the new section's
		// skills.
		initializeStudentSkills(transaction,student,sstat,nssection,accumulate);

		if ( problem == null )
		{
			/** select problem to assign */
			nxtp = getNextProblem(transaction, student, sstat);
		}
		else
		{
			/** a problem was assigned: adjust the problem list to it */
            nxtp = problem;
	 		assignProblem( transaction, student, sstat,
				compiledProblemList, problem
			);
		}

		if (Logger.LoggingOn)
		{
			if ( nxtp == null )
			{
				Logger.log( "??? LMS_Advance_Utils.moveStudentToSection :  "+
					"get_r is NULL!!!" );
			}
		}

		// A "Graduated" or "Promoted" string from getNextProblem leaves the current problem unset.
		if ( nxtp instanceof CL_Problem )
		{
			sqrd.setCurrentProblem((CL_Problem)nxtp);
		}
		else
		{
			if (Logger.LoggingOn)
			{
				StringBuffer msg = new StringBuffer();
				msg.append( "??? LMS_Advance_Utils.moveStudentToSection : did NOT set the" +
					" current problem" );

				msg.append("   get_r has class ");
				msg.append(nxtp.getClass().getName());
				msg.append(" (might be the GRADUATED or PROMOTED keywords)");
				Logger.log(msg.toString());
				Logger.log(new StringBuffer().append("Student State:  ").append(sstat.toString()).toString());
			}
		}

		sstat.mergeUpdates(sqrd);

		Logger.log("advance", "MoveStudentToSection:  saving problem data, position");
		roster_manager_d.saveStudentProblemData(
			transaction, student, cur, formatter.format(new Date()) );

		roster_manager_d.saveStudentPosition(transaction,student,cur);

		return true;
	}

	/**
	 *  Assign a given problem as the next one when initializing a new section:
	 *  adjust the compiled problem list and the done-problems accordingly.
	 ***/
	public static void assignProblem(
		ILMS_Transaction transaction, CL_Student student,
		CL_StudentStatus s_status, List compiledProblemList, CL_Problem problem)
		throws LMS_DataWriteError
	{
		/** allocation **/
		Object 			result = null;

		if ( _show_lists )
		{
			Logger.log( "advance-lists", "Assign problem :  initial prob list" );
			printlist( compiledProblemList, 0 );
		}

		/** determine if the assigned problem is in the required set, or not
		 * and then adjust the compiled list to reflect the assigned(next) problem
		 ***/
		int problem_index = isRequiredProblem( problem, compiledProblemList );

		/*-- not required ---*/
		if ( problem_index == -1 )
		{
			Logger.log( "advance", "Assigned problem is remedial? " );
			// Leading individual problems are removed up to the first problem-list, which is kept.
			// With no problem-list in the list, every entry is removed.
			ListIterator iter = compiledProblemList.listIterator();
			while ( iter.hasNext() == true )
			{
				Object entry = iter.next();

				if ( entry instanceof CL_Problem )
				{
					if (Logger.LoggingOn){
						Logger.log("advance",
							"removing problem " + ((CL_Problem)entry).getId().toString() );
					}
					iter.remove();
				}
				else if ( entry instanceof CL_ProblemList )
				{
					/***
					 * the first problem-list is assumed to be the one containing the
					 * assigned problem ***/
					Logger.log( "advance", "assignProblem in remedial set" );
					break;
				}
			}
			if( Logger.LoggingOn )
			{
				Logger.log("advance",
					"Assign problem :  assigned is in remedial set -- resulting problem list: ");
				if ( _show_lists )
				{
					printlist( compiledProblemList, 1 );
				}
			}
			// ADD_PROBLEM records the assigned problem as done. The required path passes
			// DO_NOTHING, which leaves done problems unchanged.
			saveProblemList(
				transaction, compiledProblemList, problem, s_status,
				student, ADD_PROBLEM
			);
			return;
		}

		// else is required problem: drop everything up to and including it

		List newproblist = compiledProblemList.subList(0,problem_index+1);
		// Clearing the sub-list removes the first problem_index+1 entries from compiledProblemList
		// itself. Example: [A, B, C, L] with B assigned at index 1 becomes [C, L].
		newproblist.clear();
		// newproblist now refers to the trimmed original list, not the discarded view.
		newproblist = compiledProblemList;

			if( Logger.LoggingOn )
			{
				Logger.log( "advance", "assignProblem is required");
				Logger.log( "advance", "position of problem is "  + problem_index );

				if ( _show_lists )
				{
					Logger.log( "advance-lists", "Assign problem :  resulting problem list ");
					printlist( newproblist, 1 );
				}
			}

		saveProblemList(
			transaction, newproblist, problem, s_status, student, DO_NOTHING
		);
		return;
	}

	/***
	 * - determine if the given problem is in the list of required problems, and if so what position
	 * - also matches if the argument is contained within an equivalent problem set in the list
	 * return the position, or -1
	 ****/
	protected static int isRequiredProblem( CL_Problem p, List pv )
		{
			int 					index 				= -1;

			// indexOf matches with equals. Only after a miss does the search look inside
			// equivalent sets, and the returned index is then that of the set entry.
			index = pv.indexOf( p );
			if ( index != -1 ) return index;

			// index counts every entry, including non-problems, so it matches positions in pv.
			index = 0;
			for ( Object obj : (List<Object>)pv )
			{
				if ( obj instanceof CL_Problem )
				{
					CL_Problem prob = (CL_Problem)obj;
					if ( prob.getProblemType() == ProblemType.EQUIV_SET )
					{
						if (Logger.LoggingOn){Logger.log("advance", "isRequiredProblem: EQUIVALENT SET");}

						List EQ = prob.getEquivalentProblemSet();
						// printlist returns at once when logging is off, so this call costs
						// nothing then.
						printlist( EQ, 0 );
						if ( EQ.indexOf( p ) != -1 ) return index;
					}
				}
				index++;
			}
			return -1;
		}



	/**********
	 * --- create or update the student skill set from the skills of this section
	 **********/
	public static void initializeStudentSkills(
		 ILMS_Transaction transaction, CL_Student student, CL_StudentStatus sstat, CL_Section sxn,
		boolean accumulate )
		throws LMS_DataError, LMS_NoDataAvailable,
			LMS_BadCurriculum, LMS_DataWriteError
	{
		CL_StudentStatus 		s_stat 			= null;
		List 					final_skill_set = null;

		CL_Curriculum cur = sstat.getCurriculum();

		if ( accumulate == true )
		{
			/** must now load the current students skill set , and append the new ones 	*** 	*/
			s_stat = roster_manager_d.loadStudentSkills(transaction, student, cur);
			List curstudskills = s_stat.getStudentSkills();

			/** appendStudentSkillList resets matching student skills and adds missing section
			  * skills, each with its initial p-known value	***/
			final_skill_set = appendStudentSkillList(
				transaction, sxn, curstudskills
			);
		}
		else
		{
			// this student's skill set is initialized fresh
			final_skill_set = createStudentSkillList( transaction, sxn );
		}

		CL_StudentStatus.State sqrd = new CL_StudentStatus.State();
		sqrd.setStudentSkills( final_skill_set );

		//**finally, save the student skills
		sstat.mergeUpdates( sqrd );
		roster_manager_d.saveStudentSkills( transaction, student, cur );
	}

	/**
	 * checkSkills
	 * checks the p-known of the student skills in the current section, and checks to see if
	 * the student has reached the percent required to move on.
	 * @param student  	the student
	 * @param sstat		the student's status, holding the current section
	 **/
	public static boolean checkSkills(
		ILMS_Transaction transaction,
		CL_Student student, CL_StudentStatus sstat
	) throws LMS_DataError, LMS_NoDataAvailable
	{
		float 					pknown 				= -1f;

		CL_Curriculum cur = sstat.getCurriculum();

		/* get the current section  ---*/
		CL_Section cursec = sstat.getCurrentSection();

		CL_StudentStatus s_stat = roster_manager_d.loadStudentSkills( transaction, student, cur );
		List stud_skills = s_stat.getStudentSkills();

		/* get the skills in the section ---*/
		List sect_skills = cursec.getSectionSkills();

		/* in the case of skills not yet initialized, then return true */
		if ( sect_skills == null || sect_skills.isEmpty() == true )
		{
			return true;
		}
        else if ( stud_skills == null || stud_skills.isEmpty() == true )
        {
			return true;
        }

		//for every student skill in the section, check its p-known
		for ( CL_StudentSkill scsm : (List<CL_StudentSkill>)stud_skills )
		{
			// Student skills outside the current section are skipped; only section skills need to
			// reach the threshold.
			if ( studentSkillInSection( scsm,sect_skills ) == true )
			{
				pknown 	= scsm.getPKnown();

				// The p-known is scaled and truncated to a whole percent before comparing with 95.
				// Example: 0.949 gives 94.9, truncated to 94, which fails.
				float percentage 	= pknown * 100;
				int int_percentage 	= (int)percentage;

				if (Logger.LoggingOn){Logger.log("advance", "checkSkills: Student's skill is: " + int_percentage );}

				if (int_percentage < LMS_Constants.SKILL_THRESHOLD)
				{
					Logger.log("advance", "checkSkills: Returning FALSE from checkSkills()" );
					return false;
				}
				else
				{
					continue;
				}
			}
			else
			{
				Logger.log( "advance", "checkSkills: skill NOT in current section: " +
				scsm.toString() );
			}
		}
		return true;
	}  // checkskill


	/**
	 * Does the student skill instance belong to the section
	 * @param scsm		Student Skill Instance
	 * @param ssv	 	the list of section skills
	 */
	private static boolean studentSkillInSection( CL_StudentSkill scsm, List ssv )
	{
		// A null section skill list means no skill belongs to the section.
		if ( ssv == null ) return false;

		for ( Object obj : (List<Object>)ssv )
		{
			CL_Skill smsk = ((CL_SectionSkill)obj).getSkill();
			CL_Skill cmsk = scsm.getSkill();

			// Skills are compared by id string.
			if ( smsk.getId().toString().equals(cmsk.getId().toString()) == true)
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * save the given problem list in the student state;
	 * depending on the option, add the problem to the done problems or empty them.
	 */
	public static boolean saveProblemList(
		ILMS_Transaction transaction,
		List new_list, CL_Problem problem, CL_StudentStatus sstat, CL_Student student,
			String option)
			throws LMS_DataWriteError
	{
		CL_Curriculum cur = sstat.getCurriculum();

		CL_StudentStatus.State sqrd = new CL_StudentStatus.State();

		Logger.log("advance", "Saving compiled problem list");

		if (_show_lists)
		{
			Logger.log("advance-lists", "New problem list is: ");
			printlist( new_list, 0 );
		}

		sqrd.setCompiledProblemList( new_list );
		if ( option.equals( ADD_PROBLEM ) )
		{
			// Done problems are copied from the current status before being changed, so
			// ADD_PROBLEM appends to the existing ones. Any other option, such as DO_NOTHING,
			// leaves them as they were.
			sqrd.setDoneProblems( sstat.getDoneProblems() );
			sqrd.addDoneProblem( problem );
		}
		else if ( option.equals( EMPTY_LIST ) )
		{
			sqrd.setDoneProblems( sstat.getDoneProblems() );
			sqrd.emptyDoneProblems();
		}

		sstat.mergeUpdates( sqrd );
		return roster_manager_d.saveStudentProblemList( transaction,student,cur );
	}

	/**
	 * create the problem list object, based on the problem set of the section argument
	 * OUTPUT: the list with the entire tree flattened out, or null if the section has no
	 * problem set   **/
	public static List compileProblemList(  CL_Section nssect, CL_Problem np_obj)
	{
		CL_ProblemSet psc = nssect.getProblemSet();
		if ( psc == null )
		{
			Logger.log( "INTERNAL ?  compileProblemList: currentProblemSet is NULL ?" );
			return null;
		}
		return createProblemList( psc, np_obj );
	}


	/**
	* create the problem list object, based on the problem set argument
	* flatten out the hierarchy recursively, then either precompile with the
	* selection algorithm or wrap the problems into a single problem-list  **/
	protected static List createProblemList( CL_ProblemSet psc, CL_Problem np_obj ) 
	{
		/** allocation **/
		List 					problems					= new ArrayList();
		List 					embedded_problems						= null;
        CL_ProblemList          cpl                     = null;
        List                    plist_of_lists          = null;
		List 		objlist 					= null;

		/** iteration **/
		Iterator 				mlpit 					= null;

		List memberList = psc.getMembers();
		mlpit = memberList.iterator();

		// memberList is already dereferenced above; a null member list throws before this check.
		if ( memberList == null )
		{
			Logger.log( "advance", "createProblemList: ERROR: Problem set members is null" );
		}

	/*** collect the problems of all members  ***/
		while ( mlpit.hasNext() != false )
		{
			objlist = (List)mlpit.next();

			// Each member is itself a list; nested problem sets are flattened in place, in member
			// order.
			for ( Object obj : (List<Object>)objlist )
			{
				if ( obj instanceof CL_Problem )
				{
					CL_Problem prob = (CL_Problem)obj;

					problems.add( prob );
				}
				else if ( obj instanceof CL_ProblemSet )
				{
					CL_ProblemSet psonstack = (CL_ProblemSet)(obj);

					Logger.log("advance", "Embedded problem set: createProblemList recursing " +
						"for embedded problem set");

					embedded_problems = createProblemList(psonstack, np_obj);
					if ( embedded_problems != null )
					{
						problems.addAll(embedded_problems);
						if (_show_lists)
						{
							Logger.log("advance-lists", "after recursing...");
							printlist( embedded_problems, 0 );
						}
					}
					else
					{
						Logger.log(
							"INTERNAL ERROR:  recursive call to createProblemList on " +
							"embedded problem list returned NULL" );
					}
				}
				else
				{
					Logger.log(
						"INTERNAL ERROR:  problem-set member is neither a CL_Problem or " +
						"a CL_ProblemSet" );
				}
			}
		} // run the selection algorithm now only if it is precompile ...

		CL_SelectionAlgorithm algorithm = psc.getSelectionAlgorithm();

		// The execution point is compared without regard to case. Only "precompile" runs the
		// algorithm now; otherwise all problems are wrapped in a single problem-list and selection
		// runs later in getNextProblem.
		if ( algorithm.getExecutionPoint().equalsIgnoreCase( "precompile" ) )
		{
			plist_of_lists = algorithm.precompile(problems, psc, np_obj);

			if ( plist_of_lists == null )
			{
				Logger.log("INTERNAL ERROR:  " +
					"precompile returned NULL problem-list");
			}
		}
		else
		{
			cpl = CL_ProblemList.create(problems, psc);
			plist_of_lists = new ArrayList();
			plist_of_lists.add(cpl);
		}

		if (Logger.LoggingOn)
		{
			StringBuffer msg = new StringBuffer();
			msg.append("LMS_Advance_Utils.createProblemList :  final compiled problem list has  ");
			msg.append(plist_of_lists.size());
			msg.append("  members");
			Logger.log("advance", msg.toString() );
		}

		return plist_of_lists;
	} //createProblem list


	/**
	 * Looks to see if there are new executables.  If so, it returns "End Activity",
	 * if there are not, it returns "Continue"
	 * @param pu	the current section
	 * @param nu	the proposed next section
	 * @return either "End Activity" or "Continue"
	 */
	protected static String checkNewExecutables( ILMS_Transaction transaction, CL_Section pu, CL_Section nu )  throws LMS_BadCurriculum
	{
		List psl;
		List nsl;
		int i = 0;
		int l = 0;

		psl = curriculum_manager_d.loadSectionExecutables( transaction, pu, null );

		nsl = curriculum_manager_d.loadSectionExecutables( transaction, nu, null );

		// 1st check for appearing/disappearing executables
		if ( psl.size() != nsl.size() )
		{
			return "End Activity";
		}


		// now look for newcomers: every current executable must have an equivalent one
		i = psl.size();
		l = 0;
		// Counts the current executables that have an equivalent among the next ones. "Continue"
		// needs every current one matched. A next executable may match more than one current one.
		for (Object psl_obj : psl )
		{
			CL_Executable p = (CL_Executable)psl_obj;
			Iterator nIter = nsl.iterator();

			while ( nIter.hasNext() )
			{
				if ( p.isEquivalent( (CL_Executable)nIter.next() ) )
				{
					l++;
					break;
				}
			}
		}

		if ( i == l )
		{
			/** don't do anything if we are the same.  No newcomers **/
			return "Continue";
		}
		return "End Activity";
	}



	/************
	 * appendStudentSkillList
	 * Reset the student skills found in the new section to their initial p-known,
	 * and add the section skills missing from the student skill set
	*****************/
	public static List appendStudentSkillList( ILMS_Transaction transaction, CL_Section sect, List sf)
		throws LMS_BadCurriculum
	{
		// sl is the caller's list, not a copy: matches are reset and missing skills appended in
		// place, and the same list is returned.
		List 					sl 					= sf;		// values of return statement
		CL_SectionSkill 		sskl = null;
		CL_Skill 				sk;
		boolean					unfound 			= true;

		if ( sf == null || sf.isEmpty() == true )
		{
			Logger.log("advance", "appendStudentSkillList: creating new list" );
			return createStudentSkillList(transaction,sect);
		}

	// scroll thru the section skills, look to see if every skill in section is in the
	//		student skill set already -- if it is, reset its p-known; if not then add it
		curriculum_manager_d.loadSectionSkills( transaction,sect );

		List section_skills = sect.getSectionSkills();
		if ( section_skills == null )
		{
			// A section without skills leaves the student skills unchanged.
			return sf;
		}
		else
		{
			//** compare every section skill with the student skill Instances inside ****//
			for ( Object secobj : (List<Object>)section_skills )
			{
				Iterator student_skill_iter = sl.iterator();
				sskl = (CL_SectionSkill)secobj;
				sk = sskl.getSkill();
				unfound = true;

				if ( Logger.LoggingOn )
				{
					Logger.log( "advance", "Looking for section skill: --" + sk.getId().toString() + "-- in student skill List" );
				}
				while ( student_skill_iter.hasNext() == true )
				{
					CL_StudentSkill scsm = (CL_StudentSkill)student_skill_iter.next();
					CL_Skill sk2 = scsm.getSkill();

					// Skills are matched by id string, not object identity. A match resets the
					// student's p-known to the section's initial value, dropping earlier progress
					// on that skill.
					if( sk.getId().toString().equals(sk2.getId().toString()) == true )
					{
						// match -- reset to the initial p-known
						unfound = false;

						CL_StudentSkill.State stat = new CL_StudentSkill.State();
						stat.setPKnown( sskl.getInitialPKnown().toString() );
						scsm.mergeUpdates( stat );

						if (Logger.LoggingOn)
						{
							Logger.log("advance", "Resetting this student skill to initial p-known: " + scsm.toString() );
						}

						break;
					}
				}
				if (unfound == true)
				{
					if (Logger.LoggingOn)
					{
						Logger.log( "advance", "Could not find section skill: " +
						sk.getId().toString() + " in students skill list" );
					}

					CL_StudentSkill.State sstate = new CL_StudentSkill.State();
					sstate.setSkill( sk );
					sstate.setPKnown( sskl.getInitialPKnown().toString() );
					sl.add( CL_StudentSkill.create(sstate) );
				}
			}
		}
		return sl;
	}


	/*****
	 * creates a list of student skill instances based on section data
	 ******/
	public static List createStudentSkillList( ILMS_Transaction transaction, CL_Section sect )
		throws LMS_BadCurriculum
	{
		List 					sl 			= new ArrayList();
		CL_StudentSkill.State 	sstate 		= null;

		// we'll make a student skill instance for each section skill
		curriculum_manager_d.loadSectionSkills( transaction,sect );

		List section_skills = sect.getSectionSkills();
		if ( section_skills == null )
		{
			// A null section skill list gives an empty list, never null.
			return sl;
		}
		else
		{
			//plug in skills with their initial p-known ****//
			Iterator skill_iter = section_skills.iterator();
			while ( skill_iter.hasNext() == true )
			{
				CL_SectionSkill sskl = (CL_SectionSkill)skill_iter.next();
				sstate = new CL_StudentSkill.State();
				sstate.setSkill( sskl.getSkill() );
				sstate.setPKnown( sskl.getInitialPKnown().toString() );
				sl.add( CL_StudentSkill.create(sstate) );
			}
		}
		return sl;
	}

	/**
	 * Loads all of the problems in the list, replacing each entry by the loaded problem;
	 * problems that cannot be loaded are removed
	 **/
	public static void fillProblemList( ILMS_Transaction transaction, List pv )
		throws LMS_BadCurriculum
	{
		int 					index 				= 0;
		List 					destroykeys 		= new ArrayList();

		for ( Object obj : (List<Object>)pv )
		{
			CL_Problem p = (CL_Problem)obj;

			CL_Problem pt = null;

			if (Logger.LoggingOn)
			{
				Logger.log("advance", "LMS_Advance_Utils.fillProblemList :  problem is " + p.getId());
			}

			pt = curriculum_manager_d.loadProblem( transaction, p.getId().toString() );

			if ( pt == null )
			{
				Logger.log( "PROBLEM IS NULL (file not found) " + p.getId() );
				System.err.println( p.getId() + " FILE NOT FOUND" );
				destroykeys.add( p );
				// index must advance for skipped entries too, so it keeps matching the position of
				// the iterated element.
				index++;
				continue;
			}

			/*-- replace instance ---*/
			pv.set( index, pt );
			index++;
		}
		// Missing problems are removed after the loop, because removing during a for-each over the
		// list would throw ConcurrentModificationException. set() replaces in place and is
		// allowed. removeAll drops every entry equal to a missing one.
		pv.removeAll( destroykeys );
	}



	public static void fillStudentSkillList( ILMS_Transaction transaction, List ssv)
		throws LMS_BadCurriculum
	{
		CL_StudentSkill 		ssk;
		CL_StudentSkill.State 	sqrd;

		for (Object obj : (List<Object>)ssv )
		{
			ssk = (CL_StudentSkill)obj;

			CL_Skill k = ssk.getSkill();
			CL_Skill j = null;

			if (Logger.LoggingOn)
			{
				Logger.log("advance", "LMS_Advance_Utils.fillStudentSkillList :  skill is " + k.getId());
			}

			j = curriculum_manager_d.loadSkill( transaction, k.getId().toString() );

			/*-- replace the skill with the loaded one  ---*/
			sqrd = new CL_StudentSkill.State();
			// Each student skill's skill is replaced by the fully loaded one with the same id.
			sqrd.setSkill( j );

			ssk.mergeUpdates( sqrd );
		}
	}

	/**
	 * Set the section defaults in the given student state
	 **/
	public static void setSSDefaults( CL_StudentStatus.State sqrd )
	{
		// Counters and times are stored as strings; a new section starts every one of them at "0".
		sqrd.setAction("Current");
		sqrd.setRestartCount( "0" );			// number of times the section has been repeated ...
		sqrd.setStartTime( "0" );
		sqrd.setTotalTime( "0" );
		sqrd.setTotalHints( "0" );
		sqrd.setTotalErrors( "0" );
		sqrd.setTotalUniqueHints( "0" );
		sqrd.setTotalUniqueErrors( "0" );
	}

    /**
     * Get the next Section within the unit.
     * @param sub		the current section
     * @param mluid		the id of the current unit
     * @return the next section, null if there is none ...
     */
    public static CL_Section getNextSection(
		ILMS_Transaction transaction,
		CL_Section sub,
		String mluid
	) throws LMS_BadCurriculum
    {
		int 				index 			= -1;
		int 				s 				= -1;
		int 				sub_top 		= -1;
		List 				section_order 	= null;
		CL_Section 			subreturn 		= null;
		CL_Section 			cs 				= null;
		/* set up old and new indices ---*/

	    CL_Unit m = curriculum_manager_d.loadUnit(transaction,mluid);

	    section_order = m.getSections();
		if ( section_order != null )
		{
			 for (index = 0; index < section_order.size(); index++)
			 {
				  cs = (CL_Section)section_order.get(index);
				  if ( sub.getId().equals(cs.getId()) )
				  {
					   // If the current section is found, the next position is index+1; on the
					   // last section this equals the size and null is returned.
					   sub_top = index;
					   break;
				  }
			 }
			 s = section_order.size();
		}

		// A null section list leaves s at -1, so m_pos can never be below it and null is returned.
		int m_pos = sub_top+1;
		if ( m_pos < s )
		{
			subreturn = (CL_Section)section_order.get( sub_top+1 );
		}
		else
		{
			return null;
		 }
		return subreturn;
    }

	/**
	 * get the next unit from the curriculum object;
	 * return null if at end ****/
	public static CL_Unit getNextUnit(
		ILMS_Transaction transaction,
		CL_Unit mo,
		String cruid
	) throws LMS_BadCurriculum
	{
		int 				index 			= -1;
		int 				p 				= -1;
		int 				mlp_top 		= -1;
		CL_Unit 		mlpreturn 		= null;
		CL_Unit 		cs 				= null;
		List 				mlporder 		= null;
		/* ---- set up old and new indices ----*/

		CL_Curriculum co = curriculum_manager_d.loadCurriculum(transaction,cruid);
		mlporder = co.getUnits();

		// A null unit list is treated as a bad curriculum, with data code D01 and failure code
		// F42.
		if ( mlporder == null )
		{
			Logger.log( "advance", "Error: The unit list for this curriculum is null" );
			LMS_BadCurriculum ex = new LMS_BadCurriculum
				(ExceptionKeys.getString("Exception.MoveToNextSectionFailure.message"));
			ex.setErrorDataCode( "D01" );
			ex.setErrorFailureCode( "F42" );
			throw ex;
		}

		/* ---get the current unit ---*/
		for (index = 0; index < mlporder.size(); index++)
		{
			cs = (CL_Unit)mlporder.get(index);
			if ( mo.getId().equals(cs.getId()) )
			{
				mlp_top = index;
				break;
			}
		}

		/*--- get the next unit ---*/
		int m_pos = mlp_top + 1;
		// Past the last unit this returns null, which moveToNextSection treats as end of
		// curriculum.
		if ( m_pos  <  mlporder.size() )
		{
			mlpreturn = (CL_Unit)mlporder.get( mlp_top+1 );
		}
		else
		{
			return null;
		}
		return mlpreturn;
	}

	/*******
	 * checkStatus
	 * if the student skills of the section are mastered, return GRADUATED
	 * otherwise return PROMOTED
	 ****/
	public static String checkStatus( ILMS_Transaction transaction, CL_Student student, CL_StudentStatus s_status )
		throws LMS_DataError,
		LMS_NoDataAvailable
	{
		// Graduated when every section skill is mastered; otherwise Promoted.
		if ( checkSkills( transaction, student, s_status ) )
		{
			if (Logger.LoggingOn){Logger.log( "advance", "LMS_Advance_Utils.checkStatus : GRADUATED" );}
			return "Graduated";
		}
		if (Logger.LoggingOn){Logger.log( "advance", "LMS_Advance_Utils.checkStatus : PROMOTED" );}	
		return "Promoted";
	}

	/**
	 *  Create the student curriculum and move the student to the first section of its
	 *  first unit; returns false if the curriculum info cannot be loaded.  **/
	protected boolean createStudentCurriculum(
		ILMS_Transaction transaction, CL_Student student, CL_CurriculumFlags curflags )
		throws LMS_DataWriteError,
		LMS_BadCurriculum, 
		LMS_NoDataAvailable, 
		LMS_DataError
	{
		/*** allocations ***/
		CL_Curriculum curriculum 	= curflags.getCurriculum();
		CL_Unit unit 			= null;
		CL_Section section 		= null;


		try
		{
			/*** initializations ***/
			curriculum = curriculum_manager_d.loadCurriculum( transaction, curriculum.getId().toString() );

			CL_Unit first_unit = (CL_Unit)(curriculum.getUnits().get(0));

			unit = curriculum_manager_d.loadUnit( transaction, first_unit.getId().toString() );

			CL_Section first_section = (CL_Section)unit.getSections().get(0);
			section = curriculum_manager_d.loadSection( transaction, first_section.getId().toString() );
		}
		catch (LMS_BadCurriculum bcex)
		{
			Logger.log(
				"Unexpected BadCurriculum error while loading " +
				"curriculum info, during createStudentCurriculum " + curriculum.getId());
			return false;
		}
		catch (NullPointerException ncl)
		{
			Logger.log("NullPointerException while loading " +
				"curriculum info, during createStudentCurriculum" );
			Logger.log(ncl);
			return false;
		}
		// The student curriculum is created before the move, which reads its status from the
		// student.
		roster_manager_d.createStudentCurriculum(student,curriculum,curflags);

		// A null problem makes the move run problem selection for the first section.
		moveStudentToSection(
			transaction, student,
			student.getStudentStatus(curriculum),
			unit, section, null);

		return true;
	}

	/**
	 *******************************************************************************************
	 * GenerateCompletionCode
	 * The code source type is either "section" or otherwise treated as a problem.
	 *
	 * First compute the instructor code, then insert that at a random position into a set
	 * of random symbols, filling up to 12 characters.
	 *******************************************************************************************/
	public static String generateCompletionCode(String codesource, String code_source_type )
	{
		/** arg ****/
		StringBuffer buf = new StringBuffer();
		/** alloc ****/
		String 					instructor_code		= null;

		/** generate Instructor Code **/
		instructor_code = generateInstructorCompletionCode(codesource,code_source_type);

		String symbols = CL_Encryption.getAlphabetString();
		// The instructor code must be at most 12 characters; a longer one makes len negative and
		// nextInt throws.
		int len = 12 - instructor_code.length();

		Random r = new Random();
		// insert_pos is the insertion point, from 0 to len. At len the whole random prefix comes
		// first and left_over stays empty. Example: a 7-character instructor code gives len 5, so
		// 5 random symbols with the code inserted at one of 6 positions, 12 characters before
		// escaping.
		int insert_pos = r.nextInt(len+1);		// make sure we include that we could select '0'

		StringBuffer sb = new StringBuffer();
		for ( int index = 0; index < len; index++ )
		{

			/*-- grab a character of the encryption alphabet --*/
			char next = symbols.charAt( r.nextInt(symbols.length()) );
			sb.append(next);
		}

		if ( insert_pos == 0 )
		{
			buf.append(instructor_code);
			buf.append(sb.toString());
		}
		else
		{
			String left_over = new String();
			String prev = sb.toString();

			buf.append( prev.substring(0,insert_pos) );
			if ( insert_pos < prev.length() )
			{
				left_over = prev.substring( insert_pos, prev.length() );
			}
			buf.append(instructor_code);
			buf.append(left_over);
		}

		// Escaping runs after the length is fixed, so any quote, angle bracket, space or ampersand
		// in the symbols makes the returned string longer than 12.
		return addHtmlEscapes(buf.toString());
	}

	/**
	 * compute the instructor completion code: a shortened hash of the name, encrypted
	 * @param complete_obj
	 * @param type
	 * @return
	 */
	public static String generateInstructorCompletionCode(String complete_obj, String type)
	{
			/** allocs **/
		String 					hash 				= null;
		String 					in 					= null;

		/** init **/
		if ( type.equals("section") )
		{
			// Sections and problems use different shortening; both are asked for 5 characters.
			hash = shortenHashSection(complete_obj,5);
		}
		else
		{
			hash = shortenHashProblem(complete_obj,5);
		}

		/* encrypt to alphabetic output */
		CL_Encryption enc 	= new CL_Encryption(true);
		// The encrypted code uses only alphabetic output.
		enc.setAlphaOnlyOut(true);
		String ou 			= enc.encrypt(hash);
		in 					= ou;
		Logger.log("compcode","Instructor completion code for " + complete_obj + " (" + type + "): " + in );
		Logger.log("compcode","Hashed name is " + hash );
		return in;
	}

	public static String addHtmlEscapes( String s )
	{
		// The initial capacity is only a size hint; the buffer grows if the entities need more
		// room.
		StringBuffer b = new StringBuffer(s.length()*2);
		// Each character's position in escape_str selects its replacement in table, so the two
		// must stay in the same order. A space becomes a non-breaking space entity.
		String escape_str = "\"<> &";

		String table[] =
			{
				"&quot;","&lt;", "&gt;", "&nbsp;", "&amp;"
			};

		for ( int i = 0; i < s.length(); i++ )
		{
			int index = escape_str.indexOf(s.charAt(i));
			if ( index == -1 )
			{
				b.append(s.charAt(i));
			}
			else
			{
				b.append(table[index]);
			}
		}
		return b.toString();
	}

	public static String shortenHashSection(String st, int length) 
	{
		/** allocation s**/
		StringBuffer 		b = new StringBuffer();
		/** init **/
		int len = st.length();
		if ( len < length )
		{
		/*-- too short: return an empty string --*/
		}
		else
		{
		/*---- append last 2 chars + first 2 + middle char  ----*/
		b.append( st.substring( st.length()-2,st.length() ));
		b.append( st.substring( 0,2 ));
		// len/2 is already integer division, so floor does not change it; an even length takes the
		// right-hand middle character, e.g. index 2 of 4.
		int mid = (int) Math.floor(len/2);
		Character cmid = new Character( st.charAt(mid) );
		b.append( cmid.toString() );
		}
		return b.toString();
	}

	/*
	Shortened hash of a problem name: the last 3 digits of its hashCode, followed by
	the last (length - 3) characters of the name. Names of 3 or 4 characters use their
	own length.
	*/
	public static String shortenHashProblem( String s , int length )
	{
		StringBuffer buf = new StringBuffer();
		int l = s.length();
		// Names of 3 or 4 characters lower the required length so they still produce a code.
		// Shorter names give an empty string.
		if (l == 3 || l == 4) length = l;
	if (  l < length )
	{
	/*-- too short: return an empty string --*/
	}
	else
	{
	int hashcode = s.hashCode();
	String hash_string = new Integer(hashcode).toString();

	int hl = hash_string.length();
	// The last 3 characters of the decimal hashCode; hashCode can be negative, so a minus sign can
	// be one of them.
	buf.append( hash_string.substring(hl-3,hl) );
	/*---- append the last (length - 3) chars of the name ---*/

	// 3 is for hash_string length
	if ( length > 3 ) buf.append( s.substring( l-(length-3),l ));
	}
	return buf.toString();
}


	public static void printlist( List stufflist, int value )
	{
		// Lists are only printed when logging is on, so callers may call this unconditionally.
		if (Logger.LoggingOn == false)
		{
			return;
		}

		Logger.log( "advance-lists", "************List is***************" );

		if ( stufflist == null )
		{
			Logger.log( "advance-lists", "NULL!!!" );
			return;
		}
		else if ( stufflist.isEmpty() == true )
		{
			Logger.log("advance-lists", "EMPTY!");
			return;
		}

		for ( Object obj : (List<Object>)stufflist )
		{
			if ( obj == null )
			{
				Logger.log( "advance-lists", "Object in list is NULL" );
				continue;
			}
			if ( obj instanceof CL_Problem )
			{
				// A value of 0 logs ids only; any other value logs full toString output.
				if ( value == 0 )
				{
					Logger.log("advance-lists", ((CL_Problem)obj).getId().toString());
				}
				else
				{
				Logger.log( "advance-lists", ((CL_Problem)obj).toString());
				}
			}
			else if ( obj instanceof CL_ProblemList )
			{
				if ( value == 0 )
				{
					Logger.log( "advance-lists", "value in list is CL_ProblemList" +
						((CL_ProblemList)obj).toString());
				}
				else
				{
					Logger.log( "advance-lists", ((CL_ProblemList)obj).toString());
				}
			}
			else if ( obj instanceof CL_Skill )
			{
				if ( value == 0 )
				{
					Logger.log( "advance-lists", ((CL_Skill)obj).getId().toString());
				}
				else
				{
					Logger.log( "advance-lists", "Skill is: " +
						((CL_Skill)obj).toString() );
				}
			}
			else if ( obj instanceof CL_StudentSkill )
			{
				Logger.log( "advance-lists", "Student Skill is: " +
					((CL_StudentSkill)obj).toString());
			}
			else if ( obj instanceof CL_Subskill )
			{
				if ( value == 0 )
				{
					Logger.log( "advance-lists", ((CL_Subskill)obj).getId().toString());
				}
				else
				{
					Logger.log( "advance-lists", "Subskill is: " +((CL_Subskill)obj).toString() );
				}
			}
			else if ( obj instanceof CL_Unit )
			{
				if ( value == 0 )
				{
					Logger.log( "advance-lists", ((CL_Unit)obj).getId().toString());
				}
				else
				{
					Logger.log( "advance-lists", "Unit is: " +
						((CL_Unit)obj).toString());
				}
			}
			else if ( obj instanceof CL_Section )
			{
				if ( value == 0 )
				{
					Logger.log( "advance-lists", ((CL_Section)obj).getId().toString());
				}
				else
				{
					Logger.log( "advance-lists", "Section is: " +
						((CL_Section)obj).toString());
				}
			}
		}
		Logger.log( "advance-lists", "*************************************" );
	}

}
