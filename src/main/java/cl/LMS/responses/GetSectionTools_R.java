/*
 * Serializes a list of tool specifications. For each spec, in list order, it writes an
 * LMS:ToolSpec element. That element wraps an LMS:Tool element carrying the tool's name, type,
 * subtype and default options, followed by the spec's own problem-set options.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Tool;
import cl.common.CL_ToolSpec;

import java.util.List;
import java.util.ListIterator;

/**
 * <P>
 * This is the response object for GetSectionTools.
 */

public class GetSectionTools_R extends LMS_Response
{
    private List tools_list_d = null;
    /**
     * Returns the same list reference the constructor stored, or null if none was given.
     */
    public final List getToolsList()
    {
        return tools_list_d;
    }

    public GetSectionTools_R(String message_type, List tools, LMS_Exception le)
    {
        super( message_type, le );

        if ( tools != null )
        {
            tools_list_d = tools;
        }
    }

    /**
     * Every element is cast to CL_ToolSpec and the list is iterated directly, so a successful
     * response needs a non-null list of specs.
     */
    protected void packResponseContents( StringBuffer xml_buff )
    {
        // For each CL_ToolSpec in the list, return both information
        // about the tool and the information about the problem set

        ListIterator list_iter = tools_list_d.listIterator();
        while(list_iter.hasNext())
        {
            CL_ToolSpec ts = (CL_ToolSpec) list_iter.next();
            CL_Tool tool = ts.getTool();

            include_tag_id( xml_buff, ts, "LMS:ToolSpec", false );
            xml_buff.append( ">" );

            include_tag_id( xml_buff, tool, "LMS:Tool", false );
            packAttributeValuePair( xml_buff, "name", tool.getName() );
            packAttributeValuePair( xml_buff, "type", tool.getType() );
            packAttributeValuePair( xml_buff, "subtype", tool.getSubType() );
            xml_buff.append( ">" );

            packStartTag( xml_buff, "LMS:DefaultOptions" );
            packProperties( xml_buff, tool.getDefaultOptions() );
            packEndTag( xml_buff, "LMS:DefaultOptions" );

            // Tool closes before the set options are packed, so LMS:SetOptions is a sibling of
            // LMS:Tool within LMS:ToolSpec, not a child of it.
            packEndTag( xml_buff, "LMS:Tool" );

            packStartTag( xml_buff, "LMS:SetOptions" );
            packProperties( xml_buff, ts.getProblemSetOptions( ) );
            packEndTag( xml_buff, "LMS:SetOptions" );

            packEndTag( xml_buff, "LMS:ToolSpec");
        }
    }
}
