/*
 * Reports the placement of each student in a list within one curriculum. For every student it
 * writes an LMS:Student element containing the same unit, section, problem and curriculum-status
 * elements as a single placement. The status used is the one the student returns for the
 * curriculum stored at construction.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;

import java.util.List;
import java.util.ListIterator;

/**
 * This is the response associated with the GetStudentPlacementsForClass
 * request.
 *
 */

public class GetStudentPlacementsForClass_R extends LMS_Response
{
    private List _student_list = null;
    /**
     * Kept even when null and passed unchanged to every student's status lookup.
     */
    private CL_Curriculum _curriculum  = null;

    public GetStudentPlacementsForClass_R(String message_type,
                                          List students, CL_Curriculum curriculum,
                                          LMS_Exception e)
    {
        super(message_type, e);
        if ( students != null) _student_list = students;
        _curriculum = curriculum;
    }

    protected void packResponseContents(StringBuffer xml_buff)
    {
        // A null list, the state left when no students are given, produces an empty body.
        if ( _student_list == null) return;

        ListIterator list_iter = _student_list.listIterator();

        while (list_iter.hasNext())
        {
            CL_Student student = (CL_Student) list_iter.next();
            include_tag_id( xml_buff, (String) student.getId(), "LMS:Student", false );
            // The student start tag is closed with a plain '>' because the placement elements nest
            // inside it until the end tag after the status.
            xml_buff.append( ">" );

            // Looked up per student against the shared curriculum; each status must be non-null
            // and have a current unit, section and problem, as all are dereferenced below.
            CL_StudentStatus status = student.getStudentStatus( _curriculum );

            include_tag_id( xml_buff, (String) status.getCurrentUnit().getId(),
                            "LMS:Unit", false );
            packAttributeValuePair( xml_buff, "name",
                                    status.getCurrentUnit().getUnitName());
            xml_buff.append( " />");

            include_tag_id( xml_buff, (String) status.getCurrentSection().getId(),
                            "LMS:Section", false );
            packAttributeValuePair( xml_buff, "name",
                                    status.getCurrentSection().getSectionName());
            xml_buff.append( " />");

            include_tag_id( xml_buff, (String) status.getCurrentProblem().getId(),
                            "LMS:Problem", false );
            packAttributeValuePair( xml_buff, "name",
                                    status.getCurrentProblem().getProblemName());
            xml_buff.append( " />");

            packTagSpace(xml_buff, "LMS:CurriculumStatus");
            if ( status.completed())
            {
                packAttributeValuePair( xml_buff, "status", "Completed");
            }
            else
            {
                packAttributeValuePair( xml_buff, "status", "Active");
            }
            xml_buff.append(" />" );
            packEndTag(xml_buff, "LMS:Student");
        }
    }
}
