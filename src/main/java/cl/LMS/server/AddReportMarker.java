/*
 * Adds a report marker to a class on request. The SAX callbacks gather the school and class
 * through startSchoolClass and build marker_d from the LMS:ReportMarker element. After that,
 * handleMessage checks the ids, merges the marker into the stored class and writes it to each
 * enrolled student's history, all in one write transaction that is committed at the end.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.AddReportMarker_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Class;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class  AddReportMarker
extends LMS_Advance_Utils
{
    /**
     * Created from the label attribute of LMS:ReportMarker, and null until that element has been
     * parsed.
     */
    CL_ReportMarker marker_d = null;

    protected String toDebugString () { return toDebugString_SchoolClass(true); }

    protected LMS_Response handleMessage ()
    {
        LMS_InvalidParam invalid_param;
        
        // Invalid school or class data is answered at once, before any transaction is taken.
        if ((invalid_param = checkSchoolClass()) != null)
            return new AddReportMarker_R(this.message_type_d, invalid_param);

        CL_School school = CL_School.create(school_id_d);
        
        //  save the RM to the class
        CL_Class.State class_state = new CL_Class.State();
        class_state.setSchool(school);
        class_state.addReportMarker(marker_d);
        
        
        ILMS_Transaction trans = transaction_handler_d.getWriteTransaction();
        CL_Class clazz = null;
        
        try
        {
            trans.startTransaction();
            clazz = roster_manager_d.loadClass(trans, school_id_d, class_id_d);
            roster_manager_d.updateClass(trans, clazz, class_state);
        }
        catch (LMS_Exception e)
        {
            // A load or update failure aborts and releases the transaction and returns the
            // exception, so no class change is kept.
            trans.abortTransaction();
            transaction_handler_d.releaseTransaction(trans);
            trans = null;
            return new AddReportMarker_R(this.message_type_d, e);
        }
        
        
        //  now write the report marker to each of the student's history files
        List students = clazz.getStudentList();
        // A null or empty student list skips the history writes, and the class update is still
        // committed.
        if ( students != null && students.size() > 0 )
        {
            ListIterator iterator = students.listIterator();
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
            while (iterator.hasNext())
            {
                CL_Student student = (CL_Student)iterator.next();
                // Each student's entry is stamped with the current time as MM/dd/yy HH:mm. A write
                // error for one student is only logged when logging is on, and the loop moves on
                // to the next student.
                try { roster_manager_d.saveStudentReportMarker(trans,
                                                               student,
                                                               clazz.getId().toString(),
                                                               marker_d,
                                                               df.format(new Date())); }
                catch (LMS_DataWriteError e) 
                { 
                    if ( Logger.LoggingOn )
                    {
                        Logger.log("Ignoring WRITE error while saving Report Marker" +
                                   "in student history file");
                        Logger.log(e);   // just log a warning
                    }
                }
            }
        }
        
        //  complete the transaction
        trans.commitTransaction();
        transaction_handler_d.releaseTransaction(trans);
        
        return new AddReportMarker_R(this.message_type_d, null);
    }
    
    public void startElement (String       namespace_uri,
                              String       local_name,
                              String       raw_name,
                              Attributes atts)
        throws SAXException
    {
        contents_d.reset();
        // Elements taken by startSchoolClass stop here. Any element other than LMS:ReportMarker is
        // ignored and logged only when logging is on.
        if ( startSchoolClass(namespace_uri, local_name, raw_name, atts) )
            return;
        
        if (raw_name.equals("LMS:ReportMarker"))
        {
            marker_d = new CL_ReportMarker(atts.getValue("label"));
        }
        else if ( Logger.LoggingOn )
            Logger.log("Add_Report_Marker : ignoring unexpected element [" + raw_name + "]");
        
    }  // startElement
    

}  // class AddReportMarker
