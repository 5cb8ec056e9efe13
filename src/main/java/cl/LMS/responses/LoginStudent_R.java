/*
 * Reports a student login as a self-closing LMS:Student element with id, first and last name and
 * the given status, followed by one LMS:Curriculum element per curriculum. pack_curricula runs
 * first over the eligible list with status ACTIVE and then over the inactive list with INACTIVE.
 * Active curricula therefore always precede inactive ones.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.common.CL_Student;

import java.util.Iterator;
import java.util.List;

/**
 * LoginStudent response object.
 *
 */

public class LoginStudent_R extends LMS_Response
{
    private CL_Student student_d = null;
    /**
     * Package-private lists of curricula, stored as given, null or not.
     */
    List eligible_curricula_d = null;
    List inactive_curricula_d = null;
    String status_d = null;

    public final CL_Student getStudent()
    {
        return student_d;
    }

    public LoginStudent_R(String message_type, CL_Student student,
                          String status, List eligible_curricula,
                          List inactive_curricula, LMS_Exception e)
    {
        super( message_type, e );
        if ( student != null )
        {
            student_d = student;
        }
        eligible_curricula_d = eligible_curricula;
        inactive_curricula_d = inactive_curricula;
        status_d = status;
    }

    /**
     * A successful response needs a non-null student and two non-null lists, all dereferenced
     * here; an empty list just adds no elements.
     */
    protected void packResponseContents( StringBuffer xml_buff)
    {
        include_tag_id( xml_buff, student_d.getId().toString(),
                        "LMS:Student", false );
        packAttributeValuePair( xml_buff, "first_name", student_d.getFirstName());
        packAttributeValuePair( xml_buff, "last_name", student_d.getLastName() );
        packAttributeValuePair( xml_buff, "status", status_d);
        xml_buff.append(" />" );

        // generate an XML element that contains the ID and the name
        // for each of the curricula, with the correct status

        pack_curricula( xml_buff, eligible_curricula_d.iterator(), "ACTIVE" );
        pack_curricula( xml_buff, inactive_curricula_d.iterator(), "INACTIVE" );
    }

    /**
     * Consumes the iterator and writes the same status string onto every curriculum it yields;
     * each element must be a CL_Curriculum with a non-null id.
     */
    private void pack_curricula( StringBuffer xml_buff, Iterator  iter, String status )
    {
        while ( iter.hasNext() )
        {
            CL_Curriculum curriculum = (CL_Curriculum) iter.next();
            include_tag_id( xml_buff, curriculum.getId().toString( ),
                            "LMS:Curriculum", false );
            packAttributeValuePair( xml_buff, "name", curriculum.getCurriculumName() );
            packAttributeValuePair( xml_buff, "status", status );
            xml_buff.append(" />" );
        }
    }
}
