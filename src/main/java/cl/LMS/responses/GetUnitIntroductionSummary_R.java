/*
 * Returns a unit's introduction and summary text, each wrapped as CDATA in its own child element
 * inside one LMS:UnitIntroductionSummary element.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.utilities.StringUtils;

/**
 * This contains the response to the GetUnitIntroductionSummary call.
 *
 */

public class GetUnitIntroductionSummary_R extends LMS_Response
{
    /**
     * Package-private and stored as given; either may be null.
     */
    String intro_d;
    String summary_d;

    public GetUnitIntroductionSummary_R(String messageType, String intro, String summary,
                                        LMS_Exception e)
    {
        super(messageType, e);
        intro_d = intro;
        summary_d = summary;
    }

    protected void packResponseContents(StringBuffer xml_buff)
    {
        // The wrapper tag is opened and then closed with a separate '>' so the child elements can
        // follow inside it.
        packTagSpace(xml_buff, "LMS:UnitIntroductionSummary");
        xml_buff.append(">");

        // A null part drops its child element; the wrapper is always written, so two nulls give an
        // empty wrapper.
        if (intro_d != null)
        {
            packStartTag( xml_buff, "LMS:UnitIntroductionData" );
            StringUtils.packCData( xml_buff, intro_d );
            packEndTag( xml_buff, "LMS:UnitIntroductionData" );
        }

        if (summary_d != null)
        {
            packStartTag( xml_buff, "LMS:UnitSummaryData" );
            StringUtils.packCData( xml_buff, summary_d );
            packEndTag( xml_buff, "LMS:UnitSummaryData" );
        }
        packEndTag(xml_buff, "LMS:UnitIntroductionSummary");
    }
}
