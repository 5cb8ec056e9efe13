package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.AddStudentsToClass_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AddStudentsToClass
extends LMS_Advance_Utils
{
    List   students_to_add_d = new ArrayList();
    
    protected String toDebugString () { return toDebugString_SchoolClass(true); }

    /** used to insert a list of new students into a single class
     */
    protected LMS_Response handleMessage ()
    {
        LMS_InvalidParam invalid_param = null;

        if ((invalid_param = checkSchoolClass()) != null)
            return new AddStudentsToClass_R(this.message_type_d, null, invalid_param);
        
        // verify that the list passed in contains students!
        if ( students_to_add_d == null || students_to_add_d.size() == 0 )
            return new AddStudentsToClass_R(this.message_type_d, null,
                                            new LMS_InvalidParam("No Students!"));

        CL_School school = CL_School.create(school_id_d);
        CL_Class.State class_state = new CL_Class.State();
        class_state.setSchool(school);
        
        // begin the database transaction
        ILMS_Transaction trans = transaction_handler_d.getWriteTransaction();
        CL_Class clazz = null;
        try
        {
            trans.startTransaction();
            
            // Load the class
            if ((clazz = roster_manager_d.loadClass(trans, school_id_d, class_id_d)) == null)
            {
                trans.abortTransaction();
                trans = null;
                
                LMS_NoDataAvailable e = new LMS_NoDataAvailable(ExceptionKeys.getFormattedString("Exception.ClassNotFound.message", new Object[] {class_id_d}));
                return new AddStudentsToClass_R(this.message_type_d, null, e);
            }
        }
        catch (LMS_Exception e)
        {
            trans.abortTransaction();
            trans = null;
            return new AddStudentsToClass_R(this.message_type_d, null, e);
        }
        
        // We need a list of all Currricula associated
        // with this class so that we can enroll all of the
        // students (if any) being added to the class into all of the curricula
        List class_curricula = clazz.getCurriculumList();
        if ( class_curricula == null || class_curricula.isEmpty())
        {
            // Error, no class curricula available to apply to the newly created student.
            if ( Logger.LoggingOn )
                Logger.log("AddStudentsToClass : no curriculum data for " + class_id_d);

            trans.abortTransaction();
            trans = null;
            return new AddStudentsToClass_R(this.message_type_d, null,
                                            new LMS_NoDataAvailable(ExceptionKeys.getFormattedString("Exception.ClassWNoCurricula.message", new Object[] {class_id_d})));
        }
        
        // OK, we should now have a class containing a list of all associated curricula.
        // now it's time to cycle through the list of newly created students again and
        // add them to the class
        List students = new ArrayList();
        LMS_TransactionFailure failure = null;  // use a single failure exception to store the results
                                                // of all exceptions during attempted student insertions.
        ListIterator iterator = students_to_add_d.listIterator();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
        while (iterator.hasNext() && failure == null)
        {
            // Create a new CL_Student object with the current state,
            // and associate it with the class.
            CL_Student.State new_state = (CL_Student.State)iterator.next();
            
            CL_Student student = null;
            try
            {
                student = roster_manager_d.saveNewStudent(trans, new_state, school);
                students.add(student);
                if ( ! student.getId().toString().equals("DUPLICATE") ) 
                {
                    // Now apply these students to each curculum in the class_curricula list.
                    ListIterator curricula = class_curricula.listIterator();
                    while (curricula.hasNext())
                    {
                        CL_CurriculumFlags curriculum_flags = (CL_CurriculumFlags)curricula.next();
                        CL_Curriculum curriculum = curriculum_flags.getCurriculum();
    
                        if ( ! createStudentCurriculum(trans, student, curriculum_flags) )
                        {
                            if ( Logger.LoggingOn )
                                Logger.log("Unexpected BadCurriculum error during AddStudentsToClass " + curriculum.getId());
    
                            trans.abortTransaction();
                            trans = null;
                            return new AddStudentsToClass_R(this.message_type_d, null,
                                                            new LMS_BadCurriculum(curriculum.getId().toString()));
                        }
                                                                                       
                        //  and finally, save the beginning status in this curriculum history file
                        roster_manager_d.saveStudentAdvance(trans,
                                                            student,
                                                            curriculum,
                                                            "New Unit",
                                                            "Continue",
                                                            "Initial", 
                                                            df.format(new Date()));
                    }
                    class_state.addStudent(student);
                }
            }
            catch (LMS_BadCurriculum bad_curriculum)
            {
                Logger.log("Unexpected BadCurriculum error in AddStudentsToClass");
                trans.abortTransaction();
                trans = null;
                return new AddStudentsToClass_R(this.message_type_d, null, bad_curriculum);
            }
            catch (LMS_Exception e)
            {
                failure = new LMS_TransactionFailure("Failure saving a new student.  Only some students were saved.");
                failure.copyErrorCodes(e);
                break;          // adding students into the class failed! We can't save the
                                // class in an intelligent manner, so go to failure error.
            }
        }

        // Now we have entered all students into the class list, so update it
        try { roster_manager_d.updateClass(trans, clazz, class_state); }
        catch (LMS_DataWriteError e)
        {
            String msg = "Failure saving class.  " +
                         "Data may be inconsistent since students were saved.<BR>";
            if ( failure == null )
            {
                failure = new LMS_TransactionFailure(msg);
                failure.copyErrorCodes(e);
            }
            else
            {
                StringBuffer buf = new StringBuffer();
                buf.append(failure.getMessage());
                buf.append("<P>");
                buf.append(msg);
                
                failure.setMessage(buf.toString());
            }
        }

        // If there were any exceptions then we need to abort the transaction.
        if ( failure != null )
        {
            trans.abortTransaction();
            trans = null;
            
            return new AddStudentsToClass_R(this.message_type_d, students, failure);
        }
        
        //  now if everything went well then  update the database and return no error.
        trans.commitTransaction();
        transaction_handler_d.releaseTransaction(trans);
        
        return new AddStudentsToClass_R(this.message_type_d, students, null);
    }
    
    public void startElement (String       namespace_uri,
                              String       local_name,
                              String       raw_name,
                              Attributes atts)
        throws SAXException
    {
        contents_d.reset();
        
        if (raw_name.equals("LMS:School"))
            school_id_d = atts.getValue("id");
        else if (raw_name.equals("LMS:Class"))
            class_id_d = atts.getValue("id");
        else if (raw_name.equals("LMS:Student"))
        {
            // create a new student from the attribute list
            CL_Student.State s_state = new CL_Student.State();
            s_state.setFirstName(atts.getValue("first_name"));
            s_state.setLastName(atts.getValue("last_name"));
            s_state.setLogin(atts.getValue("login"));
            s_state.setAlternativeIdentifier(atts.getValue("alternative_identifier"));
            students_to_add_d.add(s_state);
        }
        else
            Logger.log("ADD STUDENTS TO CLASS ERROR! ignoring unexpected element [" + raw_name + "]");
            
    }  // startElement
}
