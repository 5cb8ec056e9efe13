/*
 * Serializes one section's skills into the body of an LMS response. The constructor hands the
 * message type and exception to the base class and keeps the section. When the base class packs a
 * successful response, it calls packResponseContents. That method walks the section's skill links
 * in list order and writes one LMS:SectionSkill element per link, with the skill's id and name and
 * the link's parameters. Inside each one it nests a self-closing LMS:SectionSubSkill element for
 * each subskill of that link.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_SectionSubskill;
import cl.common.CL_Skill;
import cl.common.CL_Subskill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the response to the GetSectionSkills request.
 *
 */


public class GetSectionSkills_R extends LMS_Response
{
    /**
     * Stays null when no section is given, which leaves the response body empty.
     */
    private CL_Section section_d = null;

    public GetSectionSkills_R(String messageType, CL_Section section, LMS_Exception e)
    {
        super(messageType, e);
        section_d = section;
    }

    protected void packResponseContents( StringBuffer xml_buff)
    {
        // The base class calls this only when no exception was given and response-file mode is
        // off.
        if ( section_d == null) return;

        List section_skills = section_d.getSectionSkills();
        if ( (section_skills == null) || (section_skills.isEmpty() == true))
            return;
        Iterator section_skill_iter = section_skills.iterator();

        while (section_skill_iter.hasNext() == true)
        {
            CL_SectionSkill section_skill = (CL_SectionSkill) section_skill_iter.next();

            CL_Skill skill = section_skill.getSkill();

            // The start tag is left open for the attribute pairs; the '>' appended after them
            // closes it so subskill elements can nest inside.
            packTagSpace(xml_buff, "LMS:SectionSkill");
            packAttributeValuePair(xml_buff, "skill_id", skill.getId().toString());
            packAttributeValuePair(xml_buff, "skill_name", skill.getSkillName());
            packAttributeValuePair(xml_buff, "initial_p_known", section_skill.getInitialPKnown().toString());
            packAttributeValuePair(xml_buff, "p_learn", section_skill.getPLearn().toString());
            packAttributeValuePair(xml_buff, "p_guess", section_skill.getPGuess().toString());
            packAttributeValuePair(xml_buff, "p_slip", section_skill.getPSlip().toString());
            packAttributeValuePair(xml_buff, "displayed", section_skill.getDisplayed());
            packAttributeValuePair(xml_buff, "remediated", section_skill.getRemediated());
            xml_buff.append(">");

            // The subskills are copied into a new list and the copy is what gets iterated.
            List subskills = new ArrayList(section_skill.getSectionSubskills());
            if (subskills != null)
            {
                Iterator subskill_iter = subskills.iterator();
                while (subskill_iter.hasNext() == true)
                {
                    CL_SectionSubskill section_subskill = (CL_SectionSubskill)
                            subskill_iter.next();
                    CL_Subskill subskill = section_subskill.getSubskill();
                    packTagSpace(xml_buff, "LMS:SectionSubSkill");
                    packAttributeValuePair(xml_buff, "subskill_id",
                                           subskill.getId().toString());
                    packAttributeValuePair(xml_buff, "subskill_name",
                                           subskill.getSubskillName());
                    // Each subskill element closes itself, so only the skill element needs the end
                    // tag below; a link with no subskills yields an empty skill element.
                    xml_buff.append(" />");
                }
            }
            packEndTag(xml_buff, "LMS:SectionSkill");
        }
    }
}
