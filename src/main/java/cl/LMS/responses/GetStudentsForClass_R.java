/*
 * Lists a class's students, one self-closing LMS:Student element per list entry in order, with the
 * student's id, first and last name, login and alternative identifier.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Student;

import java.util.List;
import java.util.ListIterator;

/**
 * Response to a GetStudentsForClass request
 *
 */

public class GetStudentsForClass_R extends LMS_Response
{
    /**
     * Stays null when no list is given, which the packing method turns into an empty body.
     */
    private List student_list_d = null;

    public GetStudentsForClass_R(String message_type, List student_list, LMS_Exception e)
    {
        super(message_type, e);
        if (student_list != null)
        {
            student_list_d = student_list;
        }
    }

    protected void packResponseContents( StringBuffer xml_buff)
    {
        // get the list of CL_Students in the list and pack each one
        // into the response object

        if ( student_list_d == null ) return;

        ListIterator list_iter = student_list_d.listIterator();

        while (list_iter.hasNext())
        {
            CL_Student student = (CL_Student) list_iter.next();
            // The id is converted with toString, so every student must have a non-null id; the
            // fields after it are packed as returned.
            include_tag_id( xml_buff, student.getId().toString(),
                            "LMS:Student", false );
            packAttributeValuePair( xml_buff, "first_name", student.getFirstName());
            packAttributeValuePair( xml_buff, "last_name", student.getLastName() );
            packAttributeValuePair( xml_buff, "login", student.getLogin() );
            packAttributeValuePair( xml_buff, "alternative_identifier",
                                    student.getAlternativeIdentifier() );
            xml_buff.append(" />" );
        }
    }
}
