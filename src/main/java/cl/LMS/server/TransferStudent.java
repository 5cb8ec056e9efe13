/*
 * Handles a request that moves a list of students from one class to another within one write
 * transaction. SAX callbacks fill in the school, the two class IDs, the instructor and the
 * students from the request XML. handleMessage validates these and moves the students between the
 * class rosters. For each student it then adds or refreshes the destination class's curricula,
 * records a transfer note, and removes curricula that only the source class had. Any LMS_Exception
 * raised after the transaction starts aborts it and is returned inside the response; otherwise the
 * transaction is committed once, after the last student.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.TransferStudent_R;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.utilities.Logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This transfers a student from one class to another
 */
class TransferStudent extends LMS_Advance_Utils
{
   String oldclass_id_d;
   String newclass_id_d;
   /**
    * Filled by startElement with one student object per LMS:Student element, in document order.
    * The same list drives both roster changes and the per-student loop.
    */
   List   student_list_d  = new ArrayList();
   String notes_d;


   //////////////////////////////////////////////////////////////
   // Debug Methods
   //////////////////////////////////////////////////////////////

   protected String toDebugString()
   {
      // Reuses the school-level debug text and appends the instructor ID.
      StringBuffer str = new StringBuffer(toDebugString_School(false));

      str.append(", inst_id=");
      str.append(instructor_id_d);
      str.append(")");
      return str.toString();
   }

   //////////////////////////////////////////////////////////////
   // Message Handler
   //////////////////////////////////////////////////////////////

   protected LMS_Response handleMessage()
   {
      // validate the data
      LMS_InvalidParam param_exc = checkInfo();
      // Validation runs before any transaction is taken, so a missing ID costs no database work.
      // The returned exception becomes the response's error.
      if (param_exc != null)
         return new TransferStudent_R(message_type_d, param_exc); // create error message

      // create a transaction object for this method.
      ILMS_Transaction lms_trans = transaction_handler_d.getWriteTransaction();

      // One formatter stamps every note and advance in this request with month/day/two-digit-year
      // hour:minute text.
      SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");

      /////////////////////////
      // From and To Classes
      /////////////////////////
      CL_Class old_class;
      CL_Class new_class;

      // start transaction
      try
      {
         lms_trans.startTransaction();

         // load the classes
         old_class = roster_manager_d.loadClass(lms_trans,
                                                school_id_d, oldclass_id_d);
         new_class = roster_manager_d.loadClass(lms_trans,
                                                school_id_d, newclass_id_d);
      }
      catch (LMS_Exception lms_exc)
      {
         // If either class fails to load, the request ends before any roster change is made.
         lms_trans.abortTransaction();
         lms_trans = null;
         return new TransferStudent_R(message_type_d, lms_exc);
      }
      
      /////////////////////////
      // Class Update
      /////////////////////////
      CL_Class.State remove_student_state = new CL_Class.State();
      // The same student list is removed from the source class and added to the destination. The
      // two roster updates are then applied in that order.
      remove_student_state.removeStudents( student_list_d );

      CL_Class.State add_student_state = new CL_Class.State();
      add_student_state.addStudents( student_list_d );


      // Update the classes replace the old class with the new classes.
      CL_Class updated_old_class;
      CL_Class updated_new_class;
      try
      {
         updated_old_class = roster_manager_d.updateClass(lms_trans, old_class, remove_student_state);
         updated_new_class = roster_manager_d.updateClass(lms_trans, new_class, add_student_state);
         
         // load the instructors of both classes
         roster_manager_d.loadInstructor(lms_trans, updated_old_class.getInstructor());
         roster_manager_d.loadInstructor(lms_trans, updated_new_class.getInstructor());
      }
      catch (LMS_Exception lms_exc)
      {
         lms_trans.abortTransaction();
         lms_trans = null;
         return new TransferStudent_R(message_type_d, lms_exc);
      }


      /////////////////////////
      // Student Curriculum
      /////////////////////////

      CL_Instructor mtalk_instr = CL_Instructor.create( instructor_id_d, null );

      // Builds the note text once, e.g. From Class ="Algebra A" To Class ="Algebra B" , quoting
      // both class names. The text is reused for every student and curriculum.
      StringBuffer msg = new StringBuffer();
      msg.append("From Class "  ).append("=\"").append(updated_old_class.getClassName()).append("\" ");
      msg.append("To Class "    ).append("=\"").append(updated_new_class.getClassName()).append("\" ");
      String msg_from_teacher  = msg.toString();


      List from_cur_flags = updated_old_class.getCurriculumList();
      List to_cur_flags = updated_new_class.getCurriculumList();

      // get set of curricula that are in from_class but NOT in to_class
      // when students are transferred, residual curr in old class >> deleted
      List delete_curr = new ArrayList();
      // Collects the source class's curricula that the destination lacks. With old {A, B} and new
      // {B, C}, only A goes into delete_curr, so each student later gains C, keeps B with the new
      // class's flags, and loses A.
      Iterator old_it = from_cur_flags.iterator();
      while (old_it.hasNext())
      {
         CL_CurriculumFlags curr_flags = (CL_CurriculumFlags) old_it.next();
         CL_CurriculumFlags found_flags = CL_CurriculumFlags.findFlagsForCurriculum(curr_flags.getCurriculum(),
                                                            to_cur_flags);
         if (found_flags == null)
            delete_curr.add(curr_flags);
      }

      /////////////////////////
      // Student Loop
      /////////////////////////

      List current_curr = null;

      // student_list_d contains all the students we want to transfer
      Iterator stud_it = student_list_d.iterator();
      // Students are handled in turn within the same transaction; the first LMS_Exception for any
      // student stops the loop.
      while (stud_it.hasNext())
      {
         CL_Student student = (CL_Student) stud_it.next();

         try
         {
         	if (Logger.LoggingOn)
         	   Logger.log("transfer","TransferStudent "+student.getId());
         	
            // load the basic student information from the database
            roster_manager_d.loadBasicStudent(lms_trans, student);

            // get list of curricula this student is already enrolled in
            current_curr =
                  roster_manager_d.getCurriculaForStudent(lms_trans, student);

            // Reuses old_it to walk the destination class's curriculum flags, not the source's.
            old_it = to_cur_flags.iterator();
            while (old_it.hasNext())
            {
            	boolean add_advance = false;
            	
               CL_CurriculumFlags curr_flags = (CL_CurriculumFlags) old_it.next();
               CL_Curriculum curr = curr_flags.getCurriculum();

               // This status carries the destination class's flags for this curriculum and is
               // merged only into existing enrolments.
               CL_StudentStatus.State stud_stat = new CL_StudentStatus.State();
               stud_stat.setCurriculumFlags( curr_flags );   // update student flags
               
               // A curriculum the student lacks is created with the destination flags. If creation
               // returns false, the loop moves on with no note or initial advance for that
               // curriculum.
               if (!current_curr.contains(curr))
               {
               	// student doesn't have this curriculum
               	 if (createStudentCurriculum(lms_trans, student, curr_flags))
               	 	add_advance = true;
               	 else
               	 	 continue;
               }
               else
               {
                  // student has this curr, make sure status (flag) updated
                  roster_manager_d.loadStudentCurriculumFlags(lms_trans, student, curr);
                  // For an existing enrolment, the stored flags are loaded, the destination flags
                  // are merged into the student's status for this curriculum, and the flags are
                  // written back.
                  CL_StudentStatus stud_cur_stat = student.getStudentStatus(curr);
                  stud_cur_stat.mergeUpdates( stud_stat );
                  roster_manager_d.updateStudentCurriculumFlags(lms_trans, student, curr_flags);
               }

               // Every curriculum that reaches this point, new or existing, gets a "Transfer" note
               // under the request's instructor, with the class-change text and the current time.
               roster_manager_d.saveStudentNote(lms_trans, student, curr,
                                                "Transfer", 
                                                mtalk_instr, note_d, msg_from_teacher, df.format(new Date()));

            	// Only a curriculum just created for the student gets the initial "New Unit"
            	// advance record.
            	if (add_advance)
            	{
            		 // add initial advance notes for this curriculum
                   roster_manager_d.saveStudentAdvance(
                          lms_trans, student, curr,
                          "New Unit",
                          "Continue",
                          "Initial", df.format(new Date()));

            	}
            	
            	if (Logger.LoggingOn)
            	   Logger.log("transfer","TransferStudent.adding student "+student.getId()+" from curriculum "+curr.getId());
            } // cur flag loop


            // Remove curricula that aren't part of the new class
            Iterator rem_crf = delete_curr.iterator();
            // Runs after the destination curricula are in place, removing the student from each
            // curriculum found only in the source class.
            while (rem_crf.hasNext())
            {
               CL_Curriculum curr = ((CL_CurriculumFlags) rem_crf.next()).getCurriculum();
               
            	if (Logger.LoggingOn)
            	   Logger.log("transfer","TransferStudent.removing student "+student.getId()+" from curriculum "+curr.getId());
            	
            	roster_manager_d.deleteStudentFromCurriculum(lms_trans, student, curr);               
            }

         } // student loop (try)
         catch (LMS_Exception lms_exc)
         {
            // Logs the failing student, aborts the whole transaction and returns the exception, so
            // students after this one are not processed.
            Logger.log("NASTY ERROR during transfer students ");
            Logger.log( lms_exc );
            Logger.log("current student "+student);
            lms_trans.abortTransaction();
            lms_trans = null;
            return new TransferStudent_R(message_type_d, lms_exc);
         }
      } // end student loop

      // commit transaction
      lms_trans.commitTransaction();
      // Commit and release are reached only when every student finished without an exception.
      transaction_handler_d.releaseTransaction(lms_trans);

      return new TransferStudent_R(message_type_d, null);
   }

   //////////////////////////////////////////////////////////////
   // SAX Methods
   //////////////////////////////////////////////////////////////

   public void startElement(String namespaceURI, String localName, String qName,
                            Attributes atts)
         throws SAXException
   {
      // Reset the character accumulator. Hopefully, called by startElement is
      // only a marker of the element, given the fact that callbacks for
      // character data can be split.
      contents_d.reset();

      // Elements are matched on qName including the LMS: prefix; any other element is only logged.
      if (qName.equals("LMS:School"))
      {
         school_id_d = atts.getValue("id");
      }
      else if (qName.equals("LMS:Transfer"))
      {
         oldclass_id_d = atts.getValue("from_class_id");
         newclass_id_d = atts.getValue("to_class_id");
      }
      else if (qName.equals("LMS:Student"))
      {
      	String id = atts.getValue("id");
      	CL_Student.State ss = new CL_Student.State();
      	// Each student takes school_id_d as it stands at this moment. LMS:School therefore has to
      	// come before the LMS:Student elements, or the student is built with whatever school ID
      	// was held before it.
      	ss.setSchool( CL_School.create(school_id_d,new CL_School.State()) );
         student_list_d.add
                 (CL_Student.create(id, ss));
      }
      else if (qName.equals("LMS:Instructor"))
      {
         instructor_id_d = atts.getValue("id");
      }
      else if (qName.equals("LMS:Note"))
      {
         // Note information.  base class handles.
      }
      else
      {
         Logger.log("TRANSFER STUDENT ERROR! ignoring unexpected element [" +
                    qName + "]");
      }
   }

   public void endElement(String namespaceURI,
                          String localName,  // local name
                          String qName)
   {
      // When endNote returns false, the base class handles the end tag.
      if (!endNote(namespaceURI, localName, qName))
         super.endElement(namespaceURI, localName, qName);
   }

   //////////////////////////////////////////////////////////////
   // Private Methods
   //////////////////////////////////////////////////////////////

   /**
    * This method performs primitive data validation.
    * @return null if the data were valid.
    */
   private LMS_InvalidParam checkInfo()
   {
      // Checks run in this order and the first missing value is reported. An empty student list
      // passes, since only null is rejected.
      if (school_id_d == null)
         return new LMS_InvalidParam("School ID");

      if (oldclass_id_d == null)
         return new LMS_InvalidParam("From-Class ID");

      if (newclass_id_d == null)
         return new LMS_InvalidParam("To-Class ID");

      if (instructor_id_d == null)
         return new LMS_InvalidParam("Instructor ID");

      if (student_list_d == null)
         return new LMS_InvalidParam("Student ID");

      return null;
   }
}
