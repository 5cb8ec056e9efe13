/*
 * Handles the XML request that sets one curriculum's activation status and progress-bar flag on a
 * class and on each student of that class. startElement collects the school and class ids through
 * the base class, and the curriculum id and both flags from the ClassCurriculumFlags element.
 * handleMessage then checks them and, in one write transaction, loads the curriculum and the
 * class, brings each student's copy of the curriculum in line, and finally stores the flags on the
 * class. Any LMS_Exception aborts the transaction and comes back inside the response instead of
 * being thrown.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.PutClassCurriculumFlags_R;
import cl.common.CL_Class;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*******************************************************************************
   class PutClassCurriculumFlags handler for xml: sets the flags of one
   curriculum of a class, and of that curriculum for each student of the class
   (as UpdateClass does with its flags).
**************************************************************************format
<LMS:School id="string"/>
<LMS:Class id="string">
	<LMS:ClassCurriculumFlags curriculum_id="string"
		cur_activation_status="ACTIVE|INACTIVE" disable_cur_progress="true|false" />
</LMS:Class>
*****************************************************************************/
class PutClassCurriculumFlags extends LMS_Advance_Utils
{
   /**
    * Stays null when the element has no cur_activation_status attribute.
    */
   String activation_status_d = null;
   /**
    * Boolean.valueOf gives false both for a missing attribute and for any text other than "true",
    * case ignored.
    */
   Boolean disable_cur_progress_d = null;

   protected String toDebugString()
   {
      return toDebugString_SchoolClass(true);
   }

   protected LMS_Response handleMessage()
   {
      LMS_InvalidParam invalid_param = checkSchoolClass();
      // The curriculum id is checked only after the school and class pass, so the first missing
      // parameter is the one reported.
      if (invalid_param == null && curriculum_id_d == null)
         invalid_param = new LMS_InvalidParam("Curriculum ID");
      if (invalid_param != null)
         return new PutClassCurriculumFlags_R(message_type_d, null, invalid_param);

      ILMS_Transaction lms_trans = transaction_handler_d.getWriteTransaction();
      CL_Class domain_class = null;
      try
      {
         lms_trans.startTransaction();
         // An unknown curriculum id throws LMS_BadCurriculum here, reaching the catch below before
         // anything is written.
         CL_CurriculumFlags flags = new CL_CurriculumFlags(
               curriculum_manager_d.loadCurriculum(lms_trans, curriculum_id_d));
         flags.activationStatus = activation_status_d;
         flags.disableProgressBar = disable_cur_progress_d;

         domain_class = roster_manager_d.loadClass(lms_trans, school_id_d, class_id_d);
         // Decided once, before the loop: if the class already lists the curriculum, every student
         // has its flags updated; otherwise each student gets the curriculum created with these
         // flags.
         boolean in_class = CL_CurriculumFlags.findFlagsForCurriculum(flags.getCurriculum(),
               domain_class.getCurriculumList()) != null;

         // the students of the class get the same flags, or the curriculum if it is new to the class
         Iterator it = domain_class.getStudentList().iterator();
         while (it.hasNext())
         {
            CL_Student student = (CL_Student) it.next();
            // Fills the student from storage before its curriculum is touched.
            roster_manager_d.loadBasicStudent(lms_trans, student);
            // A student whose curriculum cannot be created fails the whole request, students
            // already handled in this transaction included.
            if (in_class)
               roster_manager_d.updateStudentCurriculumFlags(lms_trans, student, flags);
            else if (!createStudentCurriculum(lms_trans, student, flags))
               throw new LMS_BadCurriculum(curriculum_id_d);
         }

         // The class flags are written last, so a failure in the student loop leaves them
         // unchanged.
         CL_Class.State update_class_state = new CL_Class.State();
         update_class_state.addCurriculumFlags(flags);
         domain_class = roster_manager_d.updateClass(lms_trans, domain_class, update_class_state);
      }
      catch (LMS_Exception lms_exc)
      {
         lms_trans.abortTransaction();
         lms_trans = null;
         return new PutClassCurriculumFlags_R(message_type_d, null, lms_exc);
      }
      // Reached only when no step threw; the transaction is committed before it is handed back to
      // the handler.
      lms_trans.commitTransaction();
      transaction_handler_d.releaseTransaction(lms_trans);
      return new PutClassCurriculumFlags_R(message_type_d, domain_class, null);
   }

   public void startElement(String namespaceURI, String localName, String qName,
                            Attributes atts)
         throws SAXException
   {
      // Clears any text gathered for the previous element.
      contents_d.reset();
      if (startSchoolClass(namespaceURI, localName, qName, atts))
      {
         // school and class ids read by the base class
      }
      else if (qName.equals("LMS:ClassCurriculumFlags"))
      {
         curriculum_id_d = atts.getValue("curriculum_id");
         activation_status_d = atts.getValue("cur_activation_status");
         disable_cur_progress_d = Boolean.valueOf(atts.getValue("disable_cur_progress"));
      }
      else
      {
         Logger.log("PUT CLASS CURRICULUM FLAGS ERROR!  ignoring unexpected element [" +
                    qName + "]");
      }
   }
}
