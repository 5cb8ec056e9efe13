/*
 * Reports where one student stands in a curriculum. packResponseContents writes three self-closing
 * elements for the current unit, section and problem, each with its id and name. It then writes an
 * LMS:CurriculumStatus element whose status attribute is Completed or Active.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_StudentStatus;

/**
 * Response to a GetStudentPlacement request
 *
 */

public class GetStudentPlacement_R extends LMS_Response
{
    /**
     * Stays null when no status is given; the packing code dereferences it, so a successful
     * response needs one.
     */
    private CL_StudentStatus status_d = null;

    public GetStudentPlacement_R(String message_type, CL_StudentStatus status,
                                 LMS_Exception e)
    {
        super(message_type, e);
        if (status != null) status_d = status;
    }

    //*********************************************************************
    //
    //  method: packResponseContents
    //
    //  input: xml_buff the string buffer to pack contents into
    //
    //  functionality: packs the StudentStatus document into an XML string
    //   buffer.
    //
    //
    //*********************************************************************

    protected void packResponseContents( StringBuffer xml_buff)
    {
        // The id is cast to String, so getId must yield a String at run time; the current unit,
        // section and problem must all be non-null.
        include_tag_id( xml_buff, (String) status_d.getCurrentUnit().getId(),
                        "LMS:Unit", false );
        packAttributeValuePair( xml_buff, "name",
                                status_d.getCurrentUnit().getUnitName());
        xml_buff.append( " />");

        include_tag_id( xml_buff, (String) status_d.getCurrentSection().getId(),
                        "LMS:Section", false );
        packAttributeValuePair( xml_buff, "name",
                                status_d.getCurrentSection().getSectionName());
        xml_buff.append( " />");

        include_tag_id( xml_buff, (String) status_d.getCurrentProblem().getId(),
                        "LMS:Problem", false );
        packAttributeValuePair( xml_buff, "name",
                                status_d.getCurrentProblem().getProblemName());
        xml_buff.append( " />");

        packTagSpace(xml_buff, "LMS:CurriculumStatus");
        // Any status that does not report completion is written as Active; no other value is
        // produced.
        if ( status_d.completed())
        {
            packAttributeValuePair( xml_buff, "status", "Completed");
        }
        else
        {
            packAttributeValuePair( xml_buff, "status", "Active");
        }
        xml_buff.append(" />" );
    }
}
