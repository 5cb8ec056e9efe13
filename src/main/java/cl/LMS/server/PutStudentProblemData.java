package cl.LMS.server;

import cl.LMS.LMS_Constants;
import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.PutStudentProblemData_R;
import cl.common.CL_Curriculum;
import cl.common.CL_Problem;
import cl.common.CL_Skill;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Messages sent to the Learning Management Server to do save a student's current
 * problem status, including elapsed time for the current problem.
 */
class PutStudentProblemData extends LMS_MessageHandler {
    /**
     * The student whose record we are updating.
     */
    private CL_Student student_d;

    /**
     * The current status, i.e. subset of study data for the current problem.
     */
    private CL_StudentStatus.State new_status_state_d = null;

    /**
     * List of skills (type CL_StudentSkill) that is being sent back to store in the
     * the LMS_RosterManager.
     */
    private List skill_list_d = null;

    /**
     * Starts with a fresh status whose problem-state text is cleared, so a message with no
     * LMS:ProblemState element leaves that field cleared rather than unset.
     */
    PutStudentProblemData() {
        new_status_state_d = new CL_StudentStatus.State();
        new_status_state_d.clearCurrentProblemState();
    }

    /**
     * Returns a String that gives the information in the message in a format that
     * is readble in the Tutor log.
     */
    protected String toDebugString() {
        // The false argument turns off pretty printing so the school, student and curriculum part
        // stays on one line with the problem fields that follow.
        StringBuffer sb = new StringBuffer(this.toDebugString_SchoolStuCur(false));  // don't pretty print
        sb.append(", prob_id=");
        sb.append(new_status_state_d.getCurrentProblem().getId());
        sb.append(", status=");
        if (new_status_state_d != null) {
        	sb.append(new_status_state_d.getAction());
        }
        sb.append(")");
        return (sb.toString());
    }
    
    /**
     * Handles the incomming message by fetching student data from RosterManager and
     * adding it to the current student data stored for this student/curriculum, and
     * finally notifying the RosterManager to store the new record as well as the new
     * skill list.
     *
     * @return  If an error occurs, this handler will return an LMS_Reponse with the
     *      appropriate embedded LMS_Exception, or a response without an exception if
     *      the handler is completely successful.
     */
    protected LMS_Response handleMessage() {
        CL_StudentStatus student_status_data;
        
        // First, if there are any errors with the arguments, send them back.
        LMS_InvalidParam err;
        
        if ((err = checkSchoolStudentCurriculum()) != null) {
            return new PutStudentProblemData_R(message_type_d, err);
        }

        // Do a quick sanity check for ridiculously stupid data (null fields, etc.)
        err = verifyStudentData();
        if (err != null) {
            Logger.log("Exception while validating student data");
            Logger.log(err);
            return new PutStudentProblemData_R(message_type_d, err);
        }
        
        // Keep a copy of the action in case we need it to help determine how to recover from an error
    	String action = new_status_state_d.getAction();
    	
        // Begin the transaction
        ILMS_Transaction transaction = null;
        // One write transaction covers the load, the stats merge, both saves and the logout steps.
        // Every return path below either aborts it or, only on full success, commits it.
        transaction = transaction_handler_d.getWriteTransaction();

        ////////////////////////////////////////////////////
        // Fetch the student object
        ////////////////////////////////////////////////////
        try {
            transaction.startTransaction();
            student_d = buildCurrentStudentState(transaction);
            // Need to load the student's problem data into the student object:
            student_status_data = roster_manager_d.loadStudentProblemData(
                    transaction, student_d, curriculum_d);
        }
        catch (LMS_BadCurriculum bc) {
            // LMS_BadCurriculum and LMS_TransactionFailure are caught before the general
            // LMS_Exception, so Java requires them to be subclasses of it. Because of that order,
            // they are reported as-is even when the action is Skip.
            transaction.abortTransaction();
            transaction = null;
            Logger.log("BadCurriculum error");
            return new PutStudentProblemData_R(message_type_d, bc);
        }
        catch (LMS_TransactionFailure tf) {
            transaction.abortTransaction();
            transaction = null;
            Logger.log(tf);
            return new PutStudentProblemData_R(message_type_d, tf);
        }
        catch (LMS_Exception lmse) {
            Logger.log("LMS_Exception while loading student problem data : " + student_id_d);

            // Unless the student is skipping, the exception is sent back to the client, with a
            // message telling the student to see the teacher.
        	if (!action.equalsIgnoreCase("Skip")) {
        		transaction.abortTransaction();
        		transaction = null;
        		Logger.log(lmse);

        		StringBuffer errormsg = new StringBuffer();
        		errormsg.append(lmse.getMessage());
        		errormsg.append("<P>");
        		errormsg.append(ExceptionKeys.getString("Exception.TeacherReset.message"));
                lmse.setMessage(errormsg.toString());
                return new PutStudentProblemData_R(message_type_d, lmse);
        	}
        	else { //...when skipping, this student record is considered corrupt and is repaired.
        		Logger.log("Attempting to repair student files...");
        		try {
                    // The curriculum is reloaded in the same transaction because the failed load
                    // may have left curriculum_d unusable for the repair.
                    curriculum_d = curriculum_manager_d.loadCurriculum(transaction,
                                                                       curriculum_id_d);

                    student_d = roster_manager_d.repairStudentFiles(transaction, 
                                                                    school_id_d, 
                                                                    student_id_d, 
                                                                    curriculum_d);

                    student_status_data = student_d.getStudentStatus(curriculum_d);
        		} catch (LMS_Exception e) {
                    Logger.log("Exception while attempting to repair student files : " + student_id_d);
                    Logger.log(e);
                    transaction.abortTransaction();
                    transaction = null;
                    // The three message arguments are the student id, a generic repair-failure
                    // text and the underlying cause. The fourth slot is left empty.
                    return new PutStudentProblemData_R(message_type_d, new LMS_DataError(ExceptionKeys
                            .getFormattedString("Exception.SaveStudentDataFailure.message", 
                                                new Object[] { student_id_d, 
                                                               ExceptionKeys.getString("Exception.RepairStudentFilesFailure.message"), 
                                                               e.getMessage(), "" })));
        		}
        	}
        }
        
        // A null status means the student has no record for this curriculum, and the message is
        // rejected instead of merging into nothing.
        if (student_status_data != null) {
            // Merge in the stats from the problem just finished.
            updateStudentStats(student_status_data);
        }
        else {
            Logger.log("Student state for this curriculum was null???  student "
                       + student_d.getId() + "  curriculum" + curriculum_d.getId());
            transaction.abortTransaction();
            transaction = null;
            return new PutStudentProblemData_R(message_type_d, new LMS_TransactionFailure(ExceptionKeys.getFormattedString("Exception.LoadStudentProblemData.message", new Object[] { student_d.getId() })));
        }

        try {
            // Update the student's status and skills
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm");
            boolean skills_saved = roster_manager_d.saveStudentSkills(transaction,
                                                                      student_d,
                                                                      curriculum_d);

            boolean saved = roster_manager_d.saveStudentProblemData(transaction,
                                                                    student_d, 
                                                                    curriculum_d, 
                                                                    format.format(new Date()));
            
            // Now, do a few administrative maintenance things if the student is logging out
            // Clear the student lock and write out a system protocol to indicate that the student has been logged out.
            if (action.equalsIgnoreCase("Quit")) {
            	roster_manager_d.clearStudentLock(transaction, student_d);
            	CL_Curriculum current_curriculum = curriculum_manager_d.loadCurriculum(transaction, curriculum_id_d);
            	roster_manager_d.saveStudentProtocol(transaction, student_d, current_curriculum, "Logout", null, format.format(new Date()));
            }
            
            if (!skills_saved) {
                transaction.abortTransaction();
                transaction = null;
                return new PutStudentProblemData_R(message_type_d, 
                	       new LMS_TransactionFailure(ExceptionKeys.getFormattedString("Exception.SaveStudentSkillsFailure", new Object[] { student_d.getId() })));
            }
            if (!saved) {
                transaction.abortTransaction();
                transaction = null;
                return new PutStudentProblemData_R(message_type_d, 
                	       new LMS_TransactionFailure(ExceptionKeys.getFormattedString("Exception.SaveStudentDataFailure.message", new Object[] { student_d.getId(), "", "", "" })));
            }
        }
        catch (LMS_Exception e) {
            transaction.abortTransaction();
            transaction = null;
            Logger.log("Unexpected LMSexception while saving skills, data, or protocol");
            Logger.log(e);
            return new PutStudentProblemData_R(message_type_d, e);
        }
        
        // Good.  Save the skills and current status, then finish up
        transaction.commitTransaction();
        transaction_handler_d.releaseTransaction(transaction);
        return new PutStudentProblemData_R(message_type_d, null);
    }

    /**
     * Records the problem data and student skills sent in the message.
     *
     * All that is required for this DTD is to record the substates of attempts, hints,
     * errors and elapsed time.
     *
     * @param namespace_URI     The Namespace URI, or the empty string if  the element has no Namespace URI or if
     *      Namespace processing is not being performed.
     * @param local_name        The local name (without prefix), or the empty string if Namespace processing is not
     *      being performed.
     * @param q_name            The qualified name (with prefix), or the empty string if qualified names are not
     *      available.
     * @param attrs             The attributes attached to the element.  If there are no attributes, it shall be an
     *      empty Attributes object.
     */
    public void startElement(String namespace_URI, String local_name, String q_name,
                             Attributes attrs) throws SAXException {
        // The buffer is cleared on every element, so in endElement contents_d holds only the text
        // of the most recently opened element.
        contents_d.reset();
        ILMS_Transaction transaction = null;

        // Try to get a read transaction.
        transaction = transaction_handler_d.getReadTransaction();

        // startSchoolStudentCurriculum consumes the school, student and curriculum elements. Only
        // the remaining ones are examined here.
        if (!startSchoolStudentCurriculum(namespace_URI, local_name, q_name, attrs)) {
            if (q_name.equals("LMS:SessionProblemData")) {
	            String prob_id = attrs.getValue("problem_id");
	            CL_Problem problem = null;
	            try {
	                problem = curriculum_manager_d.loadProblem(transaction, prob_id);
	            }
	            catch (LMS_Exception e) {
	                // An unknown problem id still produces a problem object carrying that id, so
	                // the save can go ahead for a problem the curriculum cannot load.
	                problem = CL_Problem.create(prob_id);
	            }
	    
	            new_status_state_d.setCurrentProblem(problem);
	            // The attributes are stored as strings. Missing attributes come back null from
	            // Attributes.getValue and are rejected later by verifyStudentData.
	            new_status_state_d.setAction(attrs.getValue("action"));
    			new_status_state_d.setHints(attrs.getValue("num_hints"));
    			new_status_state_d.setErrors(attrs.getValue("num_errors"));
    			new_status_state_d.setUniqueHints(attrs.getValue("num_unique_hints"));
    			new_status_state_d.setUniqueErrors(attrs.getValue("num_unique_errors"));
            }
            else if (q_name.equals("LMS:StudentSkill")) {
                CL_StudentSkill.State skill_state = new CL_StudentSkill.State();
                String skill_id = attrs.getValue("skill_id");
                CL_Skill skill = null;
                try {
                    skill = curriculum_manager_d.loadSkill(transaction, skill_id);
                }
                catch (LMS_Exception e) {
                    // The skill could not be loaded from the curriculum, so a stand-in skill is created.
                    if (Logger.LoggingOn) {
                        Logger.log("!!! Internal !!!  Suspicious creation of CL_Skill object '" + skill_id + "', " +
                                "in response to exception while loading skill: " + e.getMessage());
                    }
                    skill = CL_Skill.create(skill_id, skill_id);
                }
                skill_state.setSkill(skill);
                skill_state.setPKnown(attrs.getValue("p_know"));

                CL_StudentSkill new_student_skill = CL_StudentSkill.create(skill_state);
                // The list is created only when the first skill arrives, so a message without
                // skills leaves skill_list_d null. Repeated skill ids are appended as separate
                // entries.
                if (skill_list_d == null)
                    skill_list_d = new ArrayList();
                skill_list_d.add(new_student_skill);
            }
        }
        transaction.commitTransaction();
        transaction_handler_d.releaseTransaction(transaction);
    }


    /**
     * Callback when the buffer, contents_d, should be ready and the element is about
     * to be closed.
     *
     * @param namespace_URI         The Namespace URI, or the empty string if the element as no Namespace URI,
     *      or if Namespace processing is not being performed.
     * @param local_name            The local name (without prefix), or the empty string if Namespace processing
     *      is not being performed.
     * @param q_name                The qualified name (with prefix), or the empty string if qualified names are
     *      not available.
     */
    public void endElement(String namespace_URI, String local_name, String q_name) {
        // The problem-state text is taken at the close tag because character data arrives between
        // start and end.
        if (q_name.equals("LMS:ProblemState"))
            new_status_state_d.setCurrentProblemState(contents_d.toString());
    }
    
    /**
     * Checks to make sure all of the data are assigned to new_status_state_d.  If it
     * is, returns null.  If it is not, then it returns the appropriate LMS_InvalidParam
     * exception.
     */
    protected LMS_InvalidParam verifyStudentData() {

        ////////////////////////////////////////////////////
        // Check for null values on required data
        ////////////////////////////////////////////////////
        if (new_status_state_d == null) {
            return new LMS_InvalidParam(ExceptionKeys.getString("Exception.NoStudentProblemData.message"));
        }
        CL_Problem curr_problem = new_status_state_d.getCurrentProblem();
        if (curr_problem == null || curr_problem.getId() == null)
            return new LMS_InvalidParam("Problem ID");
        
        String action = new_status_state_d.getAction();
        if (action == null)
        	return new LMS_InvalidParam("Action");
        
        // The check is case-sensitive, even though handleMessage later compares the action
        // ignoring case.
        if (	!(action.equals("Done") || action.equals("Skip") || action.equals("Quit") ||
        		  action.equals("Current")))
        	return new LMS_InvalidParam("Action");
        
        if (new_status_state_d.getHints() == null)
            return new LMS_InvalidParam("Hints");

        if (new_status_state_d.getErrors() == null)
            return new LMS_InvalidParam("Errors");

        if (new_status_state_d.getUniqueHints() == null)
            return new LMS_InvalidParam("Unique Hints");

        if (new_status_state_d.getUniqueErrors() == null)
            return new LMS_InvalidParam("Unique Errors");

        // The collected skills are attached only after every required field has passed. This may
        // pass null when no skills were sent.
        new_status_state_d.setStudentSkills(skill_list_d);

        return null;
    }

    /**
     * Adds the stats from the current problem to the student state stats for the
     * curriculum.  Adds hint, error, and time onto the total stats for the problem set.
     *
     * Also carries over the restart count, and handles a missing start time.
     */
    protected void updateStudentStats(CL_StudentStatus existing_stats) {
  	
    	int ses_hints = existing_stats.getTotalHints();
        int ses_errors = existing_stats.getTotalErrors();
        int ses_unique_hints = existing_stats.getTotalUniqueHints();
        int ses_unique_errors = existing_stats.getTotalUniqueErrors();
        long start_time = -1; // -1 means no start time is known
        if (existing_stats.getStartTime() != null)
        	start_time = existing_stats.getStartTime();
        long ses_time = existing_stats.getTotalTime();

        int report_hints = new_status_state_d.getHints();
        int report_errors = new_status_state_d.getErrors();
        int report_unique_hints = new_status_state_d.getUniqueHints();
        int report_unique_errors = new_status_state_d.getUniqueErrors();
        
        // Each total is the stored running total plus the count just reported. For example, 4
        // stored hints plus 2 reported gives 6.
        int new_hints = report_hints + ses_hints;
        int new_errors = report_errors + ses_errors;
        int new_unique_hints = report_unique_hints + ses_unique_hints;
        int new_unique_errors = report_unique_errors + ses_unique_errors;

        // since we save current problem in the server, we can get the time elapsed from the start time
        // if start time is -1, the cumulative time is left unchanged
        // otherwise, add the elapsed time since the start time to the cumulative time count
        // (elapsed times that are not positive or are 3 hours or more are not added)
        // store the student status with an updated time.
        long new_time = ses_time;
        if (start_time >= 0) {
        	long delta_time = ((new Date()).getTime()) - start_time;
        	// 10800000 ms is 3 h × 3600 s × 1000. For example, a start 90000 ms ago adds 90000 ms,
        	// while a start 4 hours ago adds nothing and instead flags a data issue.
        	if ((delta_time > 0)&&(delta_time < LMS_Constants.MAX_PROBLEM_TIME)) { // don't save negative time or time greater than 3 hours (in millisec)
        		new_time = new_time + delta_time;
        	}
        	else {
        		// server side error
        		new_status_state_d.setFoundDataIssue();
        	}
        	// The start time is kept on the new state so the merge does not drop it. When it is
        	// unknown (-1), nothing is set and the total time is carried over unchanged.
        	new_status_state_d.setStartTime(start_time);
        }
        
        new_status_state_d.setTotalHints(new_hints);
        new_status_state_d.setTotalErrors(new_errors);
        new_status_state_d.setTotalUniqueHints(new_unique_hints);
        new_status_state_d.setTotalUniqueErrors(new_unique_errors);
        new_status_state_d.setTotalTime(new_time);
        new_status_state_d.setRestartCount(existing_stats.getRestartCount().intValue());

        CL_StudentStatus current_status = student_d.getStudentStatus(curriculum_d);
        // The computed totals only take effect through this merge into the student's stored status
        // for curriculum_d, which the later saves write out.
        current_status.mergeUpdates(new_status_state_d);
    }
}
