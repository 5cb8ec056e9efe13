package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.DeleteStudentsFromClass_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 ** represents the "Delete Student from Class" request to the LMS.
 **/
class DeleteStudentsFromClass extends LMS_MessageHandler
{
        /**
         * Set while parsing if the school id is known, and set again in handleMessage from the
         * final school_id_d.
         */
        CL_School school_d;
	List student_list_d = new ArrayList();

        protected String toDebugString()
        {
		return toDebugString_SchoolClass(true);
	}

       /**
        * Loads objects from database as necessary, building
        * response-message text for return to the client.
        **/
        protected LMS_Response handleMessage()
        {
		LMS_Exception fault = checkSchoolClassStudent();
		if (fault != null)
			return new DeleteStudentsFromClass_R(message_type_d, null, fault);

		school_d = CL_School.create(school_id_d);
		ILMS_Transaction transaction = null;
		transaction = transaction_handler_d.getWriteTransaction();
		CL_Class clc = null;
		//track the successful deletions, so that the class' list of students can be updated
		Iterator it;
		List removed_student_list = new ArrayList();
		LMS_TransactionFailure failure = null;

		try
		{
			transaction.startTransaction();

			clc = roster_manager_d.loadClass(transaction, school_id_d, class_id_d);
			List cur_list = clc.getCurriculumList();

			for ( it = student_list_d.iterator(); it.hasNext(); )
			{
				//if the student is still associated with any curricula, those association(s)
				//must be removed.
				//NOTE:  the student does not HAVE to be part of any curricula.
				CL_Student student = (CL_Student)it.next();
				// A student whose removal from any one curriculum fails stays on the class list.
				// Only fully removed students go into removed_student_list.
				boolean removed = true;
				if ((cur_list != null) && !cur_list.isEmpty())
				{
					for (Iterator cur_it = cur_list.iterator(); cur_it.hasNext(); )
					{
						CL_Curriculum clc_cur = ((CL_CurriculumFlags)cur_it.next()).getCurriculum();
						try
						{
							roster_manager_d.deleteStudentFromCurriculum(transaction, student, clc_cur);
						}
						catch (LMS_Exception exception)
						{
							removed = false;
							Logger.log("exception deleting student from curriculum: " + student.getId() + "  " + clc_cur.getId());
							Logger.log(exception);
							// Only the first failure's error codes are kept; later failures are
							// only logged.
							if (failure == null)
							{
								failure = new LMS_TransactionFailure("Error while deleting one or more students from the class.");
								//keep the error info for the response.
								failure.copyErrorCodes(exception);
							}
						}
					}
				}
				//else, this student wasn't part of any curricula in the class, so
				//there's nothing to remove this student from; no exceptions have
				//been thrown, and so this student is SUCCESSFULLY removed
				//from the class.
				if (removed)
					removed_student_list.add(student);
			}
			//now indicate that these students are REMOVED from the class list
			CL_Class.State state_for_class = new CL_Class.State();
			state_for_class.removeStudents(removed_student_list);
			// Runs even when some removals failed, so the students that were removed are committed
			// while the failure is still returned.
			roster_manager_d.updateClass(transaction, clc, state_for_class);
		}
		catch (LMS_Exception exception)
		{
			transaction.abortTransaction();
			transaction = null; // Don't need to release those that were aborted.
			return new DeleteStudentsFromClass_R(message_type_d, null, exception);
		}

		transaction.commitTransaction();
		transaction_handler_d.releaseTransaction(transaction);

		// Carries the updated class together with the failure, if any; a null failure means every
		// listed student was removed.
		return new DeleteStudentsFromClass_R(message_type_d, clc, failure);
	}

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs)
                throws SAXException
        {
               contents_d.reset();
               if ( startSchoolClass(namespaceURI, localName, qName, attrs) )
		{//school and class data read into base class
			if(school_id_d != null)
				school_d = CL_School.create(school_id_d);
		}
               else if (qName.equals("LMS:Student"))
	       {
			CL_Student.State state = new CL_Student.State();
			// A student element parsed before the school element gets no school in its state.
			if (school_d != null)
				state.setSchool(school_d);
			// A missing id attribute still adds a student, with a null id.
			CL_Student student = CL_Student.create(attrs.getValue("id"), state);
			student_list_d.add(student);
	       }
               else
	       {
		       Logger.log("DELETE STUDENT FROM CLASS ERROR!  ignoring unexpected element [" + qName + "]");
	       }
        }

	protected LMS_Exception checkSchoolClassStudent()
	{
		if (school_id_d == null)
			return new LMS_InvalidParam("School ID");
		if (class_id_d == null)
			return new LMS_InvalidParam("Class ID");
		// At least one LMS:Student element is required.
		if (student_list_d.size() < 1)
			return new LMS_InvalidParam("Student ID");
		return null;
	}

} //End class
