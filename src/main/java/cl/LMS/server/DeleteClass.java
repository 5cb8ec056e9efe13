/*
 * Handles a request to delete a class. The school and class ids come from the shared
 * startSchoolClass parsing. handleMessage loads the class, removes every student that has an id
 * from each of the class's curricula, and deletes the class only if all of those removals
 * succeeded. Everything shares one write transaction, so any failure aborts it, and the reply
 * carries either the first student-removal error or the class-deletion error.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.DeleteClass_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.utilities.Logging.Logger;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 ** represents the "Delete Class" request to the LMS.
 **/
class DeleteClass extends LMS_MessageHandler
{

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
		// A missing school or class id is rejected before any transaction is taken.
		LMS_InvalidParam fault = checkSchoolClass();
		if (fault != null)
			return new DeleteClass_R(message_type_d, fault);

		ILMS_Transaction transaction = null;
		CL_Class clc = null;
		transaction = transaction_handler_d.getWriteTransaction();
		try
		{
			transaction.startTransaction();
			clc = roster_manager_d.loadClass(transaction, school_id_d, class_id_d);
		}
		catch (LMS_Exception exception)
		{
			transaction.abortTransaction();
			transaction_handler_d.releaseTransaction(transaction);
			transaction = null;

			return new DeleteClass_R(message_type_d, exception);
		}

		//clear all students from the class, if there are any.
		List student_list = clc.getStudentList();
		List cur_list = clc.getCurriculumList();

		// Counts each student with an id whose curricula were processed, including those whose
		// removals failed; it only shapes the wording of the error messages.
		int del_count = 0;
		// One school object is built from the request's id and attached to every student below.
		CL_School clc_school = CL_School.create(school_id_d);
		LMS_TransactionFailure failure = null;
		if ( (student_list != null) && !student_list.isEmpty())
		{
			for (Iterator it = student_list.iterator(); it.hasNext(); )
			{
				CL_Student student = (CL_Student)it.next();
				if (student.getId() == null)
				{
					//This student has no ID; skip it.
					continue;
				}
				// Each student is merged with a state holding only this school, so the student
				// carries the school before the curriculum removals run.
				CL_Student.State dup_student_state = new CL_Student.State();
				dup_student_state.setSchool(clc_school);
				student.mergeUpdates(dup_student_state);

				//remove the student from each of the class' curricula.
				if (cur_list != null)
				{
					for (Iterator curs_it= cur_list.iterator(); curs_it.hasNext(); )
					{
						CL_Curriculum curriculum = ((CL_CurriculumFlags)curs_it.next()).getCurriculum();
						try
						{
							roster_manager_d.deleteStudentFromCurriculum(transaction, student, curriculum);
						}
						catch (LMS_Exception exception)
						{
							Logger.log("Exception trying to delete the student  " + student.getId() + "  from curriculum  " + curriculum);
							// Only the first failure is kept, with its message and error codes;
							// later failures are only logged, and the loops still run through
							// every student and curriculum.
							if (failure == null)
							{
								//add a new failure message
								failure = new LMS_TransactionFailure(exception.getMessage());
								failure.copyErrorCodes(exception);
							}
						}
					}
				}

				//count the processed students
				++del_count;
			}	
		}
		// The class is deleted only when no student removal failed; otherwise the whole
		// transaction, including the removals that succeeded, is aborted.
		if (failure == null)
		{
			try
			{
				roster_manager_d.deleteClass(transaction, clc);
			}
			catch (LMS_Exception exception)
			{
				transaction.abortTransaction();
				transaction_handler_d.releaseTransaction(transaction);
				transaction = null;
				StringBuffer msg = new StringBuffer();
				// With del_count at 0, the reply is the exception's own message; with, for
				// example, 2 students processed, that message is prefixed, with no separator, by
				// the note that students were deleted.
				if (del_count > 0)
					msg.append("Students were successfully deleted, but error deleting class");
				msg.append(exception.getMessage());
				exception.setMessage(msg.toString());
				return new DeleteClass_R(message_type_d, exception);
			}
			transaction.commitTransaction();
			transaction_handler_d.releaseTransaction(transaction);

			return new DeleteClass_R(message_type_d, null);
		}
		else
		{
			//So, there WAS a failed student delete.
			transaction.abortTransaction();
			transaction_handler_d.releaseTransaction(transaction);
			transaction = null;
			StringBuffer msg = new StringBuffer();
			if (del_count > 0)
				msg.append("Some students weremay have been successfully deleted. But... ");
			msg.append("Failure deleting one or more students. ");
			msg.append("The class was NOT deleted.");
			// Replaces the failure's text with this summary, so the first removal error's message
			// is lost, while the error codes copied earlier remain.
			failure.setMessage(msg.toString());

			return new DeleteClass_R(message_type_d, failure); //send ONLY the student deletion failure.
		}
	}

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs)
                throws SAXException
        {
                contents_d.reset();
                // Any element other than the school and class elements is logged and ignored.
                if (!startSchoolClass(namespaceURI, localName, qName, attrs) )
		{
			Logger.log("DELETE CLASS ERROR! ignoring unexpected element [" + qName + "]");
		}
	}

} //End class DeleteClass
