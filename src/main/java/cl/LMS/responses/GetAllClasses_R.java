/*
 * Serializes a school's classes to XML, writing one LMS:Class element for each class that has at
 * least one curriculum assigned. Each element carries period and description attributes and nests
 * curriculum flags, instructor ids and report-marker labels, in that order. The list passed to the
 * constructor is read only when packResponseContents runs.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Class;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_ReportMarker;
import cl.utilities.Logging.Logger;

import java.util.List;
import java.util.ListIterator;

public class GetAllClasses_R extends LMS_Response
{
	private List classList_d = null;

	public GetAllClasses_R(String request_id,
				  		   List classList,
				  		   LMS_Exception msg)
	{
		super(request_id, msg);
		this.classList_d = classList;
	}


	protected void packResponseContents(StringBuffer xml)
    {
		CL_Class clazz = null;
		CL_CurriculumFlags curri = null;
		CL_Instructor instructor = null;
		CL_ReportMarker rm = null;
		List curr = null;
		
		// A null list is logged and writes nothing, while an empty list just writes nothing.
		if(classList_d == null)
		{
			Logger.log("No classes in this school");
			return;
		}
			
		ListIterator classItr = classList_d.listIterator();
		
		while(classItr.hasNext())
		{
			clazz = (CL_Class)classItr.next();

			// Skip this class unless it has curri assigned
			curr = clazz.getCurriculumList();
			// A class with a null or empty curriculum list is skipped entirely, including its
			// instructors and report markers.
			if((curr == null) || (curr.isEmpty() == true) )
				continue;

			// The tag is left open here because the period and description attributes and the
			// closing '>' are appended after it.
			include_tag_id(xml, clazz, "LMS:Class", false);

			packAttributeValuePair(xml, "period", clazz.getClassPeriod());
			packAttributeValuePair(xml, "description", clazz.getCourseDescription());		
			xml.append(">");

			// Assigned curriculum
			ListIterator currItr = curr.listIterator();
				
			while(currItr.hasNext())
			{
				curri = (CL_CurriculumFlags)currItr.next();
				packCurriculumFlags(xml, curri, true);
			}

			// Add instructors
			List ins = clazz.getInstructorList() ;
			if(ins != null)
			{
				ListIterator instructorItr = ins.listIterator();

				while(instructorItr.hasNext())
				{
					instructor = (CL_Instructor)instructorItr.next();
					// Instructors are written by id only.
					include_tag_id(xml, instructor.getId().toString(), "LMS:Instructor", true);
				}
			}

			// Add report markers
			List rms = clazz.getReportMarkers();
			if(rms != null)
			{
				ListIterator rmItr = rms.listIterator();
				
				while(rmItr.hasNext())
				{
					rm = (CL_ReportMarker)rmItr.next();
					packTagSpace(xml, "LMS:ReportMarker");
					packAttributeValuePair(xml, "label", rm.getLabel());
					// Each marker becomes a self-closing element that holds only its label.
					xml.append("/>");
				}
			}
			
			packEndTag(xml, "LMS:Class");
		}
    }
}
