/*
 * Answers a report request: startElement collects the school and class (through startSchoolClass),
 * curriculum, platform, report options and student ids, and handleMessage turns them into report
 * strings once parsing has filled these fields. One read transaction loads the school, curriculum
 * with all its units, class, instructor and, if asked for, a unit. Each student id is then
 * replaced by a fully loaded student with its curriculum position. A student whose files fail to
 * load is repaired in a separate write transaction, or dropped if the repair fails. The sorted
 * students go to the generator chosen by the report type, and the results are returned as a list
 * in GenerateReport_R.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.GenerateReport_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Curriculum;
import cl.common.CL_Instructor;
import cl.common.CL_ReportMarker;
import cl.common.CL_Student;
import cl.common.CL_Unit;
import cl.common.PlatformType;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GenerateReport extends TT_LMS_Reports
{
     
    public GenerateReport()
    {       
    }


    /**
     * Builds on the school debug text by adding the requested report type and a closing
     * parenthesis.
     */
    protected String toDebugString()
    {
        StringBuffer message = new StringBuffer(toDebugString_School(false));
        message.append(", report=");
        message.append(report_type_d);
        message.append(")");
        return message.toString();
    }

    /**
     * Every return path yields a GenerateReport_R: an error for bad parameters, a failed load or
     * an unknown type; a null list with no error when no students remain; otherwise the list of
     * report strings.
     */
    protected LMS_Response handleMessage()
    {
        // Parameters are validated before any transaction is taken, so a bad request never touches
        // storage.
        LMS_InvalidParam ivp = check_data();
        if (ivp != null) {
	    return new GenerateReport_R(message_type_d, report_type_d, null, ivp);
        }

        // make the read-only transaction for loading everything as quickly as possible
        ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();
        CL_Unit         unit = null;

        try 
        {
            // The curriculum must be loaded before loadAllUnits, which fills it, and the class
            // before its student list and instructor are read.
            transaction.startTransaction();
            school_d = roster_manager_d.loadSchool(transaction, school_id_d);
            curriculum_d = curriculum_manager_d.loadCurriculum(transaction, curriculum_id_d);        
            curriculum_manager_d.loadAllUnits(transaction,curriculum_d); // Note: loaded but not saved
            class_d = roster_manager_d.loadClass(transaction, school_id_d, class_id_d);

            // The unit is only loaded when a unit id was sent, and only the Class Skills Report
            // branch uses it.
            if ( unit_id_d != null ) {
                unit = curriculum_manager_d.loadUnit(transaction, unit_id_d);
            }
        
			// With no students named in the request, the whole class is reported and class
			// statistics are forced on, so the per-student report types end with a class
			// statistics report.
			if (student_list_d == null || student_list_d.isEmpty()) {
                student_list_d = class_d.getStudentList();
                accumulate_stats_d = true;
            }
            
            CL_Instructor instructor = class_d.getInstructor();
			// Fills in the class's own instructor object in place rather than returning a new one.
			roster_manager_d.loadInstructor( transaction, instructor );
        }
        catch (LMS_Exception e)
        {
            transaction.abortTransaction();
	        transaction = null;

            Logger.log("Unexpected exception while prepping class data for report");
            Logger.log(e);
	        return new GenerateReport_R(message_type_d, report_type_d, null, e);
        }

        if (student_list_d != null) {
            // A ListIterator is used so that each stub can be replaced or removed in place while
            // walking the list.
            ListIterator it = student_list_d.listIterator();
            while(it.hasNext()) {
                CL_Student stubStudent = (CL_Student)it.next();
                // The id is taken from the stub before it is reassigned, so the repair call and
                // the log message still have it after a failed load.
                String studentId = stubStudent.getId().toString();

                try {
                    stubStudent = 
                        roster_manager_d.loadBasicStudent(transaction, school_id_d, studentId);
                    roster_manager_d.loadStudentPosition(transaction, stubStudent, curriculum_d);

                } catch (LMS_Exception e) {
                    // we need to repair bad student files
                    try {
                        if (Logger.LoggingOn) {
                            Logger.log("report", "GenerateReport.handleMessage needs to repair student files " + stubStudent);
                        }

                        // Repair runs in its own write transaction while this read transaction
                        // stays open; its returned student replaces the stub below.
                        stubStudent = repair_student_files(studentId);
                    } catch (LMS_DataError de) {
                        // ignore this student
                        Logger.log("Ignoring exception trying to repair student " + studentId);
                        // A student that cannot be repaired is dropped from the list, so it
                        // appears in no report.
                        it.remove();

                        // go on to the next student
                        continue;
                    }
                }

                // update the stubStudent info in the list
                it.set(stubStudent);
            }

            // sort the students
            Collections.sort(student_list_d);
        }

        // This also covers a class whose students were all dropped: the reply has no reports and
        // no error.
        if (student_list_d == null || student_list_d.isEmpty()) {
            transaction.abortTransaction();
            transaction = null;
	        return new GenerateReport_R(message_type_d, report_type_d, null, null);
        }

        String single_report = null; // single report from one of the following functions
        List report_list = null;     // list of reports when there are multiple reports

        // Report types are matched exactly, including case; anything unmatched falls to the final
        // else and is rejected as an invalid "type".
        if (report_type_d.equals( "Class Summary")) {
	    single_report = generate_class_summary_report();

        } else if (report_type_d.equals( "Curriculum Progress")) {
            single_report = generate_curriculum_progress_report();
 
        } else if (report_type_d.equals( "Unit Summary")) {
            // Statistics are reset before the loop so that only the students in this request are
            // counted; a generator that returns null adds nothing to the list.
            resetClassStats();
            report_list = new ArrayList();

            for(Iterator it = student_list_d.iterator();it.hasNext();) {
				CL_Student student = (CL_Student) it.next();
                String the_report = generate_unit_summary_report(transaction, student);
                if (the_report != null) {
                    report_list.add(the_report);
                }
            }

            // The class statistics report is always last, after every per-student report.
            if (accumulate_stats_d) {
                report_list.add(generateClassStatsReport());
            }

        } else if (report_type_d.equals( "Student Report")) {
            resetClassStats();
            report_list = new ArrayList();

            for(Iterator it = student_list_d.iterator();it.hasNext();) {
				CL_Student student = (CL_Student) it.next();
                String the_report = generate_student_report(transaction, student);
                if (the_report != null) {
                    report_list.add(the_report);
                }
            }
            
            if (accumulate_stats_d) {
                report_list.add(generateClassStatsReport());
            }

        } else if (report_type_d.equals( "Skills Report")) {
            resetClassStats();
            report_list = new ArrayList();

            for(Iterator it = student_list_d.iterator();it.hasNext();) {
            	// The current student is kept in cur_student_d while its skills report is made.
            	// Because report_list is already set, the single_report left from the last pass is
            	// not added again by the wrapping step below, and no class statistics report is
            	// added.
            	cur_student_d = (CL_Student) it.next();
                single_report = generate_skills_report(transaction, cur_student_d);
                if (single_report != null) {
                    report_list.add(single_report);
                }
            }

        }else if(report_type_d.equals( "Class Skills Report")){
            Logger.log("generating class skills report");
            // This generator builds the whole list itself, using the unit loaded earlier.
            report_list = generate_class_skills_report(transaction,unit);
        }
        else if (report_type_d.equals( "School Summary Report")) {
	    single_report = generate_school_summary_report(transaction, class_d);

        } else {
            transaction.abortTransaction();
	    transaction = null;
	    return new GenerateReport_R(message_type_d, report_type_d, null, 
					new LMS_InvalidParam("type"));
        }

        // put single reports into list
        if (report_list == null && single_report != null) {
            report_list = new ArrayList(1);
            report_list.add(single_report);
        }

        // Both success paths commit and then hand the transaction back to the pool.
        transaction.commitTransaction();
	// release to pool
        transaction_handler_d.releaseTransaction(transaction);
	return new GenerateReport_R(message_type_d, report_type_d, report_list, null);

    }

    /**
     * Reloads the curriculum in a write transaction and asks the roster manager to repair the
     * student's files, then commits the repair. Any LMS_Exception aborts and is rethrown as
     * LMS_DataError carrying the student id and the cause's message.
     */
    private CL_Student repair_student_files(String studentId)
        throws LMS_DataError
    {
        
        // A write transaction is needed because the repair saves student data, and the curriculum
        // is loaded again inside it rather than reusing curriculum_d.
        ILMS_Transaction transaction = transaction_handler_d.getWriteTransaction();
        Logger.log("Attempting to repair student files...");
        
        try {
            transaction.startTransaction();
            CL_Curriculum curriculum = curriculum_manager_d.loadCurriculum(transaction, curriculum_id_d);
            CL_Student student = roster_manager_d.repairStudentFiles(transaction, school_id_d, studentId, curriculum);
            transaction.commitTransaction();
            transaction_handler_d.releaseTransaction(transaction);
            return student;
        } catch (LMS_Exception e) {
            transaction.abortTransaction();
            transaction_handler_d.releaseTransaction(transaction);
            transaction = null;
            Logger.log("Exception while attempting to repair student files : " + studentId);
            Logger.log(e);
            throw new LMS_DataError(ExceptionKeys.getFormattedString("Exception.SaveStudentDataFailure.message", 
                                                                     new Object[] {studentId, 
                                                                                   ExceptionKeys.getString("Exception.RepairStudentFilesFailure.message"),
                                                                                   e.getMessage(),
                                                                                   ""}));
        }

    }


    /**
     * Checks run in a fixed order and only the first missing value is reported; a unit id is
     * required only for the Class Skills Report, whose name is compared here without regard to
     * case.
     */
    private LMS_InvalidParam check_data()
    {
        if (school_id_d == null) 
	{
	    return new LMS_InvalidParam("School ID");
	}

        if (curriculum_id_d == null) 
	{
	    return new LMS_InvalidParam("Curriculum ID");
	}

        if (class_id_d == null)
	{
	    return new LMS_InvalidParam("Class ID");
	}

        if (report_type_d == null)
	{
	    return new LMS_InvalidParam("type");
	}
        
        if(report_type_d.equalsIgnoreCase("Class Skills Report") && unit_id_d == null){
            return new LMS_InvalidParam("unit_id");
        }
        

        return null;

    }
    /**
     * The school and class elements are consumed by startSchoolClass first; everything else is
     * matched by its qualified name.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        contents_d.reset();

        if (startSchoolClass(uri, localName, qName, atts)) {
            return;
        }
         
        if (qName.equals("LMS:Student")) 
	    {
                // Only a stub holding the id is stored here; handleMessage later replaces it with
                // the loaded student.
                student_list_d.add( CL_Student.create(atts.getValue("id"), null ));
        } 
	else if (qName.equals("LMS:Curriculum")) 
	    {
            curriculum_id_d = atts.getValue("id");
        } else if ( qName.equals("LMS:Platform")) {
	    clientPlatform = PlatformType.create(atts.getValue("id"));
	} else if ( qName.equals("LMS:Report")) {
            report_type_d = atts.getValue("type");
            String tmp = atts.getValue("report_since_marker");
            if ( tmp != null ) {
                // The since marker is optional and stays unset when the attribute is absent.
                marker_d = new CL_ReportMarker(tmp);
            }
            tmp = atts.getValue("accumulate_statistics");
            // Only the exact value "true" turns statistics on, and nothing here turns them off
            // again.
            if ( tmp != null && tmp.equals("true")) {
                accumulate_stats_d = true;
            }
            // Set on every Report element, so it becomes null when the attribute is missing.
            unit_id_d = atts.getValue("unit_id");

        } else 
	    {
            Logger.log("GenerateReport:  ignoring unexpected element [" + qName + "]");
        }
    }

}
