package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.UpdateClass_R;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class UpdateClass extends LMS_Advance_Utils
{
   CL_Class.State class_state_d = new CL_Class.State();

   List instructor_id_add_list = new ArrayList();
   List instructor_id_remove_list = new ArrayList();
   String add_or_remove = "A"; // initially ADDING instructors
   String period_d = null;
   String description_d = null;
   List curriculum_flags_d = new ArrayList();
   LMS_Exception curriculum_exc_d = null; // a listed curriculum that could not be loaded


   String activation_status_d = null;
	Boolean disable_cur_progress_d = null;


   //////////////////////////////////////////////////////////////
   // Debug Methods
   //////////////////////////////////////////////////////////////

   protected String toDebugString()
   {
      return toDebugString_SchoolClass(true);
   }

   //////////////////////////////////////////////////////////////
   // Message Handler
   //////////////////////////////////////////////////////////////

   protected LMS_Response handleMessage()
   {
      // create a transaction object for this method.
      ILMS_Transaction lms_trans = transaction_handler_d.getWriteTransaction();

      // create the response object
      UpdateClass_R response = null;

      // create the class state used to
      // update the values in the database
      CL_Class.State update_class_state = new CL_Class.State();

      // start transaction
      try
      {
         lms_trans.startTransaction();

         // Verify the passed in data
         LMS_Exception lms_exc = verifyClassData(lms_trans);
         if (lms_exc != null)
         {
            lms_trans.abortTransaction();
            transaction_handler_d.releaseTransaction(lms_trans);
            lms_trans = null;

            Logger.log("UpdateClass - Exception while validating class data");
            Logger.log(lms_exc);

            return new UpdateClass_R(message_type_d, null, lms_exc);
         }

         // load the class from the Database
         CL_Class domain_class =
               roster_manager_d.loadClass(lms_trans, school_id_d, class_id_d);


         // check instructor data
         List instructor_list = new ArrayList();
         for (int ii = 0; ii < instructor_id_add_list.size(); ii++)
         {

            // check if given instructor exists
            String instructor_id = (String) instructor_id_add_list.get(ii);
            if (!roster_manager_d.isExistingInstructor(lms_trans, school_id_d,
                                                instructor_id))
            {
               lms_trans.abortTransaction();
               transaction_handler_d.releaseTransaction(lms_trans);
               return new UpdateClass_R(message_type_d, null,
                                        new LMS_NoDataAvailable("Unrecognized Instructor ID:  "+(String)instructor_id_add_list.get(ii)));
            }

            // if the instructor exists create the instructor object
            CL_Instructor domain_instr =
                  CL_Instructor.create(instructor_id);
            instructor_list.add(domain_instr);
         }

         // instructor remove list
         List instructor_remove_list = new ArrayList();
         for (int ii = 0; ii < instructor_id_remove_list.size(); ii++)
         {
            CL_Instructor domain_instr = CL_Instructor.create((String)instructor_id_remove_list.get(ii));
            instructor_remove_list.add(domain_instr);
         }

         // set the class state
         if (instructor_list.size() > 0)
         {
            update_class_state.setInstructorList(instructor_list);
         }
         if (instructor_remove_list.size() > 0)
         {
            update_class_state.removeInstructors(instructor_remove_list);
         }
         update_class_state.setClassPeriod(period_d);
         update_class_state.setCourseDescription(description_d);
         
         //update curriculum flags

         if (curriculum_flags_d != null && !curriculum_flags_d.isEmpty()) {

           	StringBuffer msg = new StringBuffer();
            msg.append("Curriculum settings in class were changed.");
            msg.append("\" ").append(domain_class.getClassName()).append("\" ");
            msg.toString();

            // get the list of current curriculums for this class
            List class_curr = domain_class.getCurriculumList();

            // get the list of current students for this class
            List class_students = domain_class.getStudentList();

            // apply new curriculum flags to the students for this class
            if (class_students != null && !class_students.isEmpty()) {

               Iterator it = class_students.iterator();

               while (it.hasNext()) {

                  CL_Student student = (CL_Student) it.next();

               	// load the student from the database
                  roster_manager_d.loadBasicStudent(lms_trans, student);


                  Iterator it2 = curriculum_flags_d.iterator();

                  while (it2.hasNext()) {

                     CL_CurriculumFlags curr_flag = (CL_CurriculumFlags) it2.next();
                     CL_Curriculum curr = curr_flag.getCurriculum();

                     CL_CurriculumFlags found_flags = CL_CurriculumFlags.findFlagsForCurriculum(curr,
                                                                        class_curr);

                     if (found_flags != null) {

                     	// the class already has this curriculum,
                        // update the student's curriculum flags
                        roster_manager_d.updateStudentCurriculumFlags(lms_trans,
                        										  student,
                                                                      curr_flag);
                                                                      
                     } // end if
                     else {

						// the class doesn't have this curriculum yet,
                     	// create it for the student
                        boolean add_advance = createStudentCurriculum(lms_trans,
                                               student,
                                               curr_flag);

						if (add_advance == false) {
					    	Logger.log("Unexpected curriculum error while creating curriculum  " +
									curr.getId() +
									"  directory for  " +
									student.getId());
							throw new LMS_BadCurriculum(curr.getId().toString());
						}

                     } // end else

                  } // end inner while

               } // end while

            } // end if


            // add the curriculum flags to the class state
            Iterator it3 = curriculum_flags_d.iterator();

            while (it3.hasNext()) {

               CL_CurriculumFlags cflag = (CL_CurriculumFlags) it3.next();

                   update_class_state.addCurriculumFlags(cflag);
            }

         }

         // update the class
         domain_class = roster_manager_d.updateClass(lms_trans,
                                                     domain_class,
                                                     update_class_state);

         // create and set the response data
         response = new UpdateClass_R(message_type_d, domain_class, null);
      }
      catch (LMS_Exception lms_exc)
      {
         lms_trans.abortTransaction();
         transaction_handler_d.releaseTransaction(lms_trans);
         lms_trans = null;

         return new UpdateClass_R(message_type_d, null, lms_exc);
      }

      lms_trans.commitTransaction();
      transaction_handler_d.releaseTransaction(lms_trans);
      return response;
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

      if (qName.equals("LMS:School"))
      {
         school_id_d = atts.getValue("id");
      }
      else if (qName.equals("LMS:Class"))
      {
         class_id_d = atts.getValue("id");
         period_d = atts.getValue("period");
		 description_d = atts.getValue("description");
      }
      else if(qName.equals("LMS:ClassCurriculumFlags"))
      {
          String curr_id = atts.getValue("curriculum_id");
		  String activation_status = atts.getValue("cur_activation_status");
		  Boolean disable_cur_progress = new Boolean(atts.getValue("disable_cur_progress"));

          ILMS_Transaction lms_transaction = transaction_handler_d.getReadTransaction();
		  try
		  {
              CL_Curriculum curriculum = curriculum_manager_d.loadCurriculum(lms_transaction,
							 curr_id);
		      CL_CurriculumFlags curr_flags = new CL_CurriculumFlags(curriculum);
			  curr_flags.activationStatus = activation_status;
			  curr_flags.disableProgressBar = disable_cur_progress;
              curriculum_flags_d.add(curr_flags);
		  }
		  catch(LMS_Exception lms_exc)
		  {
		      Logger.log("SERVER:  Unable to load curriculum "+curr_id);
		      curriculum_exc_d = lms_exc;
		  }
		  finally
		  {
			  lms_transaction.commitTransaction();
			  transaction_handler_d.releaseTransaction(lms_transaction);
		  }
      }

      else if (qName.equals("LMS:InstructorsToAdd"))
      {
         add_or_remove = "A";
      }
      else if (qName.equals("LMS:InstructorsToRemove"))
      {
         add_or_remove = "R";
      }
      else if (qName.equals("LMS:Instructor"))
      {
         if (add_or_remove.equals("A"))
         {
            instructor_id_add_list.add(atts.getValue("id"));
         }
         else
         {
            instructor_id_remove_list.add(atts.getValue("id"));
         }
      }
      else
      {
         Logger.log("PUT_NEW_CLASS ERROR!  ignoring unexpected element [" +
                    qName + "]");
      }
   }

   //////////////////////////////////////////////////////////////
   // Private Methods
   //////////////////////////////////////////////////////////////

   /**
    * This method performs primitive data validation.
    * @param lms_transaction The database transaction.
    * @return null if the data were valid and a LMS_Exception
    * if the data were not valid.
    */
   protected LMS_Exception verifyClassData(ILMS_Transaction
                                              lms_transaction)
   {
      // verify school_id_d exists
      LMS_InvalidParam lms_exc;

      lms_exc = checkSchool();
      if (lms_exc != null)
         return lms_exc;
      if (curriculum_exc_d != null)
         return curriculum_exc_d;

      return null;
   }

}
