package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NotInCurriculum;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.AdvanceToNextProblem_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Instructor;
import cl.common.CL_Problem;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * When a student has responded correctly to a problem, the Web page calls AdvanceToNextProblem to
 * advance the student to the next problem in the curriculum.  This class retrieves the student and curriculum,
 * gets the next courseware item then saves the student's advance data to store the current position in the
 * student's curriculum file.  Then the new problem status and activity status are returned to the Web page.
 *
 * <p>AdvanceToNextProblem is also called by the instructor, a slightly different procedure
 * is used.  The additional SaveStudentNote call saves the problem name and a note entered by the instructor a notes file.
 */
class AdvanceToNextProblem
extends LMS_Advance_Utils
{
    private static boolean use_completion_codes_d = false;

    protected String toDebugString () { return toDebugString_SchoolStuCur(true); }

    protected LMS_Response handleMessage ()
    {
        // once enabled, completion codes stay enabled
        if ( Boolean.getBoolean("USE_COMPLETION_CODES") )
            use_completion_codes_d = true;
        Object section_response_object = null;
        String completion_code = null;
        String section_status = "Same Section";
        
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
        
        //  validate OK?  ->REALLY NEED TO VALIDATE NOTE FOR INSTRUCTOR
        LMS_InvalidParam invalid_param = checkSchoolStudentCurriculum();
        if (invalid_param != null)
            return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, invalid_param);

        String problem_status = null;
        String activity_status = null;
        CL_Problem problem = null;
        CL_Section section = null;
        CL_Unit unit = null;
        
        // start the transaction and get the student status
        ILMS_Transaction trans = transaction_handler_d.getWriteTransaction();
        CL_Student student = null;
        CL_StudentStatus student_status = null;
        try
        {
            trans.startTransaction();
            
            //  Load the current curriculum from the beginning , then get the current student's current information
            curriculum_d = curriculum_manager_d.loadCurriculum(trans, curriculum_id_d);
            student = buildCurrentStudentState(trans);
            student_status = student.getStudentStatus(curriculum_d);
            if (student_status == null)
                throw new LMS_NotInCurriculum(curriculum_d.getCurriculumName());
        }
        catch (LMS_TransactionFailure transaction_e)
        {
            trans.abortTransaction();
            trans = null;
            return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, transaction_e);
        }
        catch (LMS_BadCurriculum bad_curriculum)
        {
            trans.abortTransaction();
            trans = null;
            return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, bad_curriculum);
        }
        catch (LMS_Exception e)
        {
            if ( Logger.LoggingOn )
                Logger.log("LMS Exception while attempting to advance student " + student_id_d);
            
            //  for now we'll only allow an instructor to attempt to reset a student's position automatically.
            if (instructor_id_d == null)
            {
                trans.abortTransaction();
                trans = null;
                Logger.log(e);

                StringBuffer buf = new StringBuffer();
                buf.append(e.getMessage());
                buf.append("<P>");
                buf.append(ExceptionKeys.getString("Exception.TeacherReset.message"));
                e.setMessage(buf.toString());

                return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, e);
            }
            
            Logger.log("Attempting to repair student files...");
            //  attempt to fix the student's position
            try
            {
                //  now retry accessing the student's data
                student = roster_manager_d.repairStudentFiles(trans,
                                                              this.school_id_d,
                                                              this.student_id_d,
                                                              this.curriculum_d);
                student_status = student.getStudentStatus(curriculum_d);
            }
            catch (LMS_Exception e1)
            {
                trans.abortTransaction();
                trans = null;
                return new AdvanceToNextProblem_R(this.message_type_d, null, null,
                                                  null,
                                                  new LMS_DataError(ExceptionKeys.getFormattedString("Exception.AdvanceFailure.message", new Object[] {student_id_d,
                                                                                                                                                      ExceptionKeys.getString("Exception.RepairStudentFilesFailure.message"),
                                                                                                                                                      e1.getMessage()})));
            }
        }
        

        try
        {
            // Initialize the unit, section and problem
            CL_Unit student_unit = student_status.getCurrentUnit();
            unit = curriculum_manager_d.loadUnit(trans, student_unit.getId().toString());
            
            CL_Section student_section = student_status.getCurrentSection();
            section = curriculum_manager_d.loadSection(trans, student_section.getId().toString());
            
            CL_Problem student_problem = student_status.getCurrentProblem();
            problem = curriculum_manager_d.loadProblem(trans, student_problem.getId().toString());
            
            if ( instructor_id_d != null && !student.isReadOnly())
            {
                //  attempt to load the instructor...this will help us validate the instructor's id.
                CL_Instructor instructor = roster_manager_d.loadInstructor(trans, school_id_d, instructor_id_d);
                
                StringBuffer buf = new StringBuffer();
                buf.append("Problem Skipped = ");
                buf.append(problem.getProblemName());     // shouldn't be null (based on logic a few lines up)
                String note_text = buf.toString();
        
                //  if getting here then we need save the note in the student's notes file
                roster_manager_d.saveStudentNote(trans,
                                                 student, student_status.getCurriculum(),
                                                 "Skip",          // category
                                                 instructor,
                                                 note_d,
                                                 note_text, df.format(new Date() ));
            }
        }
        catch (LMS_Exception e)
        {
            // log the exception, abort the transaction and report the failure
            if ( Logger.LoggingOn )
            {
                Logger.log("Unexpected LMS exception while saveStudentNote");
                Logger.log(e);
            }
            trans.abortTransaction();
            trans = null;
            return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, e);
        }
    

        try
        {
            // Attempt to get the next problem
            section_response_object = getNextProblem (trans, student, student_status);
                        
            //  at this point the object can be either a CL_Problem or a String status such as Promoted or Graduated
            CL_Problem r_problem = null;
            String r_status = null;
        
            //  first determine what type of object we received 
            if ( section_response_object instanceof String )
                r_status = (String)section_response_object;
            else if ( section_response_object instanceof CL_Problem)
                r_problem = (CL_Problem)section_response_object;
        
            //  if there's a valid CL_Problem then we just need to save the position data
            if ( r_problem != null)
            {
                //  now call save_student_data to set the new position in the user's curriculum
                
                //  update the student's current position
                CL_StudentStatus.State update_state = new CL_StudentStatus.State();
				setSSDefaults(update_state);
                update_state.setCurrentProblem(r_problem);
                update_state.setAction("Current");
                
                student_status.mergeUpdates(update_state);
                
                //  now save the student data file ( now also updates roster file..
                if ( ! roster_manager_d.saveStudentProblemData(trans,                          
                                                               student,
                                                               curriculum_d, df.format(new Date())) )
                {
                    trans.abortTransaction();
                    trans = null;
                    throw new LMS_TransactionFailure(ExceptionKeys.getFormattedString("Exception.SaveStudentDataFailure.message", new Object[] {student_id_d}));
                }
    
                problem_status = "New Problem";
                activity_status = "Continue";
                
                //  Final step for case where we only updating a single curriculum position, save complete position data to this student's curriculum's roster file
                roster_manager_d.saveStudentPosition(trans, student, curriculum_d);
            }
    
            //  If we entered a new section, unit, or graduated the curriculum, we'll sort it out here
            else if (r_status != null)
            {
                //  now check the response classification; if "Promoted" or "Graduated"
                section_status = r_status;
                if (r_status.equals("Graduated") || r_status.equals("Promoted"))
                {
                    //  Advance the student to the next section
                    MoveToNextSection next_section = moveToNextSection (trans, student, student_status);
                    
                    problem_status   = next_section.problem_status_d;
                    activity_status  = next_section.activity_status_d;
                    
                    if (problem_status.equalsIgnoreCase("New Unit"))
                        roster_manager_d.setUnitIntroductionNeeded(trans, student, curriculum_d, true);
                                        
    
                }
                else
                {
                    Logger.log("??? AdvanceToNextProblem.handleMessage : " +
                               " not promoted or graduated ???");
                    trans.abortTransaction();
                    trans = null;
                    throw new LMS_DataError(ExceptionKeys.getString("Exception.MoveToNextSectionFailure.message"));
                }
            }
    
            //  if neither of the above processing was valid then throw an error exception
            else
            {
                Logger.log("??? AdvanceToNextProblem.handleMessage : " + "  get_r_problem is NULL !!!");
                trans.abortTransaction();
                trans = null;
                throw new LMS_DataError(ExceptionKeys.getString("Exception.GetNextProblemFailure.message"));
            }
    
            //  Finally add an entry to the student's history file, record that student advanced to next problem
            roster_manager_d.saveStudentAdvance(trans,
                                                student,
                                                student_status.getCurriculum(),
                                                problem_status,
                                                activity_status,
                                                section_status,
                                                df.format(new Date()));
        }
        catch (LMS_Exception e)
        {
            Logger.log("Unexpected LMS exception while advancing to next problem");
            Logger.log(e);
            if (trans != null)
            {
                trans.abortTransaction();
                transaction_handler_d.releaseTransaction(trans);
            }
            return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, e);
        }
        catch (Exception e)
        {
            trans.abortTransaction();
            trans = null;
            Logger.log("Unexpected Exception while advancing to next problem");
            Logger.log(e);
            return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, new LMS_TransactionFailure(e.getMessage()));
        }
        
        // HERE IS THE COMPLETION CODE MANAGEMENT
        if ( use_completion_codes_d ) {
            String freq = section.getCompletionCodeFreq();
			if (freq == null)
            {
                trans.abortTransaction();
                trans = null;
                return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, new LMS_InvalidParam("The property USE_COMPLETION_CODES is set to true, but no completion code frequency attribute exists for the unit."));
            }
            if ( !freq.equals("SECTION_COMPLETION") && !freq.equals("PROBLEM_COMPLETION") )
            {
                trans.abortTransaction();
                trans = null;
                return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, new LMS_InvalidParam("The following completion code is invalid: " + freq));
            }
			if ( freq.equals("SECTION_COMPLETION") ) {
				if ( problem_status.equals("New Section") || problem_status.equals("New Unit") || problem_status.equals("End Curriculum") ) {
					String code = unit.getUnitName() + section.getSectionName();
					completion_code = LMS_Advance_Utils.generateCompletionCode(code,"section");
				} else {	// We're not at the end of a section so no completion code yet!
					trans.commitTransaction();
					transaction_handler_d.releaseTransaction(trans);
					return new AdvanceToNextProblem_R(this.message_type_d, problem_status, activity_status, completion_code, null);
				}
			} else if (freq.equals("PROBLEM_COMPLETION")) {
				if ( problem_status.equals("New Problem") || problem_status.equals("New Section") ||
					 problem_status.equals("New Unit")    || problem_status.equals("End Curriculum") ) {
					String code = problem.getProblemName().toUpperCase();
					completion_code = LMS_Advance_Utils.generateCompletionCode(code,"problem");
				}
			}
			if (completion_code == null)
			{
				trans.abortTransaction();
				trans = null;
				return new AdvanceToNextProblem_R(this.message_type_d, null, null, null, new LMS_TransactionFailure("Generating a completion code for this transaction failed."));
			}
        }

        //  finally, close the transaction and release it
        trans.commitTransaction();
        transaction_handler_d.releaseTransaction(trans);
        
        return new AdvanceToNextProblem_R(this.message_type_d, problem_status, activity_status, completion_code, null);
    }
    
    
    public void startElement (String       namespace_uri,
                              String       local_name,
                              String       raw_name,
                              Attributes atts)
        throws SAXException
    {
        contents_d.reset();
        
        if ( startSchoolStudentCurriculum(namespace_uri, local_name, raw_name, atts) )
            return;
        
        if ( startNoteInstructor(namespace_uri, local_name, raw_name, atts) )
            return;
        
        Logger.log("ADVANCE TO NEXT PROBLEM ERROR! ignoring unexpected element [" + raw_name + "]");
    }


    public void endElement (String namespace_uri, String local_name, String raw_name)
    {
        if (endNote(namespace_uri, local_name, raw_name))
            return;

        super.endElement(namespace_uri, local_name, raw_name);
    }    

}  // class AdvanceToNextProblem
