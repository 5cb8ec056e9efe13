/*
 * Handles a request to move one student to a given unit, section and optional problem within a
 * curriculum. The SAX callbacks startElement and endElement fill the id fields and the note, and
 * checkInfo must pass before handleMessage touches storage. handleMessage then uses one write
 * transaction in three phases. First it loads the student and clears the unit state, falling back
 * to repair or to a bare student record. Next it moves the student and flags a unit introduction
 * when the unit changes. Last it records a history event and a note, then commits. Failures come
 * back inside the response rather than being thrown.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.ChangeStudentPlacement_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;
import cl.utilities.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ChangeStudentPlacement
  extends LMS_Advance_Utils
{
  /**
   * Set from the "id" attribute of the LMS:Unit element; checkInfo rejects the request while it is
   * null.
   */
  String               unit_id_d = null;
  String               section_id_d = null;
  /**
   * Optional: stays null when the request has no LMS:Problem element, and then no problem is
   * loaded and the note omits the problem.
   */
  String               problem_id_d = null;
  /**
   * Set only when repairing the student files fails; later failure messages get its text appended
   * so the client sees both causes.
   */
  LMS_Exception	   repair_error_d = null;

//===========================================================================
protected String
toDebugString()
{
  return toDebugString_SchoolStuCur(true);
}

//===========================================================================
protected LMS_Response
handleMessage()
{
  CL_Unit                       unit;
  CL_Section                    section;
  CL_Problem                    problem = null;
  ILMS_Transaction		t;
  CL_Student 			student = null;

  //-------------------------------------------------------------------------
  // Verify we got all the info necessary for this request:
  //-------------------------------------------------------------------------
  LMS_InvalidParam ip = checkInfo();
  // Returns before any transaction is obtained, so a missing parameter costs no storage access.
  if (ip != null)
  {
    return new ChangeStudentPlacement_R(message_type_d, ip);
  }
 
  //-------------------------------------------------------------------------
  // Get a transaction object to work with:
  //-------------------------------------------------------------------------
  t = transaction_handler_d.getWriteTransaction();
  // which instructor is doing this?
  CL_Instructor instructor = CL_Instructor.create(instructor_id_d);

  // the unit the student is in before the placement change (if any)
  CL_Unit previous_unit = null;
	
  // Create the date formatter that we need to make unambiguous date notes
  SimpleDateFormat date_formatter = new SimpleDateFormat("MM/dd/yy HH:mm");
  // First phase: a failure of the general LMS_Exception kind here does not abort the transaction;
  // the same transaction is reused for the repair attempt and the rest of the method.
  try
  {
    //-----------------------------------------------------------------------
    // Start transaction, load the curriculum, load student status:
    //-----------------------------------------------------------------------
    t.startTransaction();

    student = buildCurrentStudentState(t);
    student.getSchool();
    roster_manager_d.loadStudentProblemData(t,student,curriculum_d);
    // Captured before the "Skip" update below, so the second phase can compare the old unit with
    // the target unit.
    previous_unit = student.getStudentStatus( curriculum_d ).getCurrentUnit();

    // clear unit state (skipping out of unit let's us lose unit state)
    CL_StudentStatus.State ss_state = new CL_StudentStatus.State();
    // Merging a status update whose action is "Skip" is how the current unit state is cleared
    // before the student is moved.
    ss_state.setAction("Skip");
    student.getStudentStatus( curriculum_d ).mergeUpdates(ss_state);

    // The timestamp uses the MM/dd/yy HH:mm pattern built above, the same one used for the history
    // event and the note.
    roster_manager_d.saveStudentProblemData (
	  t,
          student,
          curriculum_d,
          date_formatter.format(new Date()) );
  }
  catch (LMS_TransactionFailure ex)
  {
    t.abortTransaction();
    t = null;
    Logger.log("Transaction could not be started");
    Logger.log(ex);
    return new ChangeStudentPlacement_R(message_type_d, ex);
  }
  catch (LMS_BadCurriculum ex)
  {
    Logger.log("Curriculum error in ChangeStudentPlacement, with orig data");
    t.abortTransaction();
    t = null;
    return new ChangeStudentPlacement_R(message_type_d, ex);
  }
  catch (LMS_Exception ex)
  {
     // Any other LMS_Exception is treated as possibly damaged student data, and a repair is
     // attempted instead of failing the request.
     Logger.log("Unexpected LMS_Exception while retrieving student data in ChangeStudentPlacement :  " + ex.toString() );
     Logger.log("Attempting to repair student files..." );
     try
     {
       // The curriculum is reloaded into curriculum_d, which both the repair call and every later
       // step use.
       this.curriculum_d = this.curriculum_manager_d.loadCurriculum(t, this.curriculum_id_d);

       student = roster_manager_d.repairStudentFiles( t, school_id_d, student_id_d, curriculum_d );
     }
     catch (Exception e)
     {
       Logger.log("Exception while attempting to repair student files : " + student_id_d );
       if ( e instanceof LMS_Exception )
         Logger.log(e.toString());
       else
         Logger.log(e);

       // The message combines the student id, the repair-failure text, the cause's message and a
       // hint, each filled from ExceptionKeys resources.
       repair_error_d = new LMS_DataError( 
					ExceptionKeys.getFormattedString("Exception.SaveStudentDataFailure.message",
						new Object[]
						{
						 student_id_d,
						 ExceptionKeys.getString("Exception.RepairStudentFilesFailure.message"),
						 e.getMessage(),
						 ExceptionKeys.getString("Exception.UseTTChangePlacement.message") }) );
       // Error codes can only be copied when the cause is itself an LMS_Exception; other
       // exceptions contribute just their message.
       if ( e instanceof LMS_Exception ) 	repair_error_d.copyErrorCodes((LMS_Exception) e);
       try
       {
         // Fallback: a basic student gets a fresh status for this curriculum attached, so
         // getStudentStatus(curriculum_d) in the next phase still finds an entry.
         student = roster_manager_d.loadBasicStudent( t, school_id_d, student_id_d );
         CL_StudentStatus sstat = CL_StudentStatus.create( curriculum_d );
         // Attach a fresh status for this curriculum to the basic student
         CL_Student.State s_state = new CL_Student.State();
         s_state.addStudentStatus( sstat );
         student.mergeUpdates( s_state );
      }
      catch (Exception ex2)
      {
        // Only when even the basic record cannot be loaded is the whole change abandoned, and the
        // client gets the repair error.
        Logger.log("Can't get even to the basic student data");
        Logger.log(ex2);
        Logger.log( "ABORTING CHANGE STUDENT PLACEMENT!!!");
        t.abortTransaction();
        transaction_handler_d.releaseTransaction( t );
        return new ChangeStudentPlacement_R(message_type_d,repair_error_d);
      }
    }
  }

  unit = null;
  section = null;
  problem = null;

  try
  {
    //-----------------------------------------------------------------------
    // Load the unit/section/problem objects from the curriculum:
    //-----------------------------------------------------------------------
    unit = curriculum_manager_d.loadUnit(t, unit_id_d);
    section = curriculum_manager_d.loadSection(t, section_id_d);
    // Without a problem id, problem stays null and is passed as null to moveStudentToSection.
    if (problem_id_d != null)
    {
      problem = curriculum_manager_d.loadProblem(t, problem_id_d);
    }

    // After a fallback in the first phase, this is the freshly created status rather than the
    // stored one.
    CL_StudentStatus status = student.getStudentStatus(curriculum_d); // use convenience method to extract curriculum status
    //-----------------------------------------------------------------------
    // Verify student status is consistent with mode, and update as necessary
    //-----------------------------------------------------------------------
    // if the student has completed a unit, then the completed status gets reset
    if ( status.completed() )
    {
        // Clears the completed flag so the status no longer reports the unit as finished once the
        // student is placed somewhere new.
        CL_StudentStatus.State ss_state = new CL_StudentStatus.State();
        ss_state.setCompleted(false);
        status.mergeUpdates(ss_state);
    }

    moveStudentToSection(t,student,status,unit,section,problem);

    // if we're switching into a different unit, unit intro needed
    if ( (previous_unit == null) || (!previous_unit.equals(unit)) )
    {
      // previous_unit is null when the student had no current unit or the first phase fell back to
      // repair. For example, moving from one section to another inside the same unit leaves the
      // introduction flag untouched.
      roster_manager_d.setUnitIntroductionNeeded (t,
		 			          student,
						  curriculum_d,
						  true );
    }
  }
  catch (LMS_BadCurriculum ex)
  {
    // A bad target unit, section or problem id ends here, and nothing of this request is
    // committed.
    Logger.log("Curriculum error for target unit/section, in ChangeStudentPlacement");
    t.abortTransaction();
    t = null;
    return new ChangeStudentPlacement_R(message_type_d, ex);
  }
  catch (LMS_Exception ex)
  {
     Logger.log("Unexpected LMS_Exception while changing student placement");
     Logger.log(ex);
     t.abortTransaction();
     t = null;
     // The two messages are joined with two spaces, for example "cause  repair failure".
     String message = ex.getMessage();
     if ( ( repair_error_d != null ) )
	message = message + "  " + repair_error_d.getMessage();
     ex.setMessage( message );
     return new ChangeStudentPlacement_R(message_type_d, ex);
  }
  catch (Exception ex)
  {
     // Non-LMS exceptions are wrapped in an LMS_TransactionFailure that carries the combined
     // message, so the response always holds an LMS_Exception.
     t.abortTransaction();
     t = null;
     Logger.log("Unexpected java Exception while changing student placement");
     Logger.log(ex);
     String message = ex.getMessage();
     if ( ( repair_error_d != null ) )
	message = message + "  " + repair_error_d.getMessage();
     LMS_TransactionFailure exception = new LMS_TransactionFailure( message );
     return new ChangeStudentPlacement_R(message_type_d, exception);
  }
  //-----------------------------------------------------------------------
  // Save a placement history event recording this placement change.
  //-----------------------------------------------------------------------
  try
  {
    // Third phase: a failure here or in the note is only logged, and the transaction is still
    // committed, so the placement change persists even without its history event or note.
    roster_manager_d.saveStudentAdvance (t,
                                         student,
                                         curriculum_d,
                                         "New Unit",
                                         "End Activity",
                                         "Changed Placement",
                                         date_formatter.format(new Date()));
    //-----------------------------------------------------------------------
    // Also save a note describing the new placement.
    //-----------------------------------------------------------------------
    StringBuffer tmp = new StringBuffer();
    // With unit "U1", section "S2" and problem "P3", the text becomes "To Unit 'U1', Section 'S2',
    // Problem  'P3' ".
    tmp.append("To Unit '");
    tmp.append( unit.getUnitName() );
    tmp.append("', Section '");
    tmp.append( section.getSectionName());
    tmp.append("'" );

    if ( problem_id_d != null )
    {
        tmp.append( ", Problem  '" );
	// Only the problem name passes through replaceXMLEntities; the unit and section names are
	// appended unchanged.
	tmp.append( StringUtils.replaceXMLEntities(problem.getProblemName() ));
	tmp.append( "' ");
    }     

    // note_d holds the instructor's free text from the request, and the generated placement
    // description is stored beside it.
    roster_manager_d.saveStudentNote (
		t,
		student,
		curriculum_d,
		"Change Placement",
		instructor,
		note_d,
		tmp.toString(),
		date_formatter.format(new Date())
	);
  }
  catch (LMS_Exception ex)
  {
     Logger.log("Unexpected LMS_Exception while saving student note about change placement");
     Logger.log(ex);
  }
  t.commitTransaction();
  transaction_handler_d.releaseTransaction( t );
  t = null;

  return new ChangeStudentPlacement_R(message_type_d, null);
}

//===========================================================================
  public void
startElement ( String uri, String localName, String qName, Attributes atts )
  throws SAXException
{
    // Clears the text buffer at each element start, so collected text belongs to the current
    // element only.
    contents_d.reset();

  // Try handling for base class data against URI, localName and qName :
  if ( startSchoolStudentCurriculum(uri,localName,qName,atts) == false )
  {
      // Elements the shared school, student and curriculum parsing did not claim are read here; a
      // repeated element overwrites the earlier id, and unknown ones are logged and skipped.
      if ( qName.equals("LMS:Unit") )
      {  unit_id_d = atts.getValue("id");         }
      else if( qName.equals("LMS:Section") )
      {  section_id_d = atts.getValue("id");      }
      else if( qName.equals("LMS:Problem") )
      {  problem_id_d = atts.getValue("id");      }
      else if ( qName.equals("LMS:Instructor") )
      {
        instructor_id_d = atts.getValue("id");
      }
      else if( qName.equals("LMS:Note") )
      {
          // note_d is filled in by endNote
      }
      else
      {
          Logger.log("CHANGE STUDENT PLACEMENT ERROR! " +
                             "ignoring unexpected element [" + qName + "]");
      }
  }
}

//===========================================================================
public void
endElement(String uri, String localName, String qName)
{
  // The note's text is captured by endNote; every other element end goes to the base class.
  if ( endNote(uri,localName,qName) == false )
     super.endElement( uri, localName, qName );
}

//===========================================================================
 public LMS_InvalidParam
checkInfo( )
{
  // Fields are checked in this order, and only the first missing one is reported; problem_id_d is
  // not required.
  if (school_id_d == null)          {  return new LMS_InvalidParam("School ID");          }
  if (student_id_d == null)         {  return new LMS_InvalidParam("Student ID");         }
  if (curriculum_id_d == null)      {  return new LMS_InvalidParam("Curriculum ID");      }
  if (unit_id_d == null)            {  return new LMS_InvalidParam("UnitID");             }
  if (section_id_d == null)         {  return new LMS_InvalidParam("Section ID");         }
  if (instructor_id_d == null)      {  return new LMS_InvalidParam("Instructor ID");      }

  if ( note_d == null ) { return new LMS_InvalidParam( "Note" ); }

  return null;
}


}
