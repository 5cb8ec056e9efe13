/*
 * Packs the ids of students added to a class into one LMS:Class element, writing an LMS:Student id
 * tag for each list entry in list order.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Student;

import java.util.Iterator;
import java.util.List;

public class AddStudentsToClass_R extends LMS_Response
{
	// List of CL_Students
	List added_students_d = null;
	
	// Constructor
	public AddStudentsToClass_R(String request_id,
								List added_students,
								LMS_Exception msg)
	{
		super(request_id, msg);
		// Elements must be CL_Student objects, because packResponseContents casts each one.
		added_students_d = added_students;
	}
		
	// --------------------------------------------------------------------------------------
	// The xml data response
	protected void packResponseContents(StringBuffer xml)
	{
		Iterator itr = added_students_d.iterator();
		CL_Student student = null;
		
		
		packStartTag(xml, "LMS:Class");
		
		while(itr.hasNext())
		{
			student = (CL_Student)itr.next();
			// getId() is cast to String, so an id of any other type throws ClassCastException
			// here.
			include_tag_id(xml, (String)(student.getId()), "LMS:Student");
		}

		packEndTag(xml, "LMS:Class");
	}
}
