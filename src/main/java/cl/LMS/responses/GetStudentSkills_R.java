/*
 * Lists a student's skill estimates, one self-closing LMS:StudentSkill element per entry in list
 * order, each carrying the skill's id and name and the student's p_know value.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Skill;
import cl.common.CL_StudentSkill;

import java.util.Iterator;
import java.util.List;

/**
 * GetStudentSkills response object
 *
 */


public class GetStudentSkills_R extends LMS_Response
{
    private List skillList_d = null;

    public GetStudentSkills_R(String message_type, List skill_list, LMS_Exception e)
    {
        super(message_type, e);
        if ( skill_list != null) skillList_d = skill_list;
    }

    protected void packResponseContents( StringBuffer xml_buff)
    {
        // A null or empty list writes nothing, giving a successful response with an empty body.
        if ( (skillList_d == null) || (skillList_d.size() <= 0) )
            return;

        Iterator student_skill_iter = skillList_d.iterator();

        while (student_skill_iter.hasNext() == true)
        {
            // Each entry must be a CL_StudentSkill whose skill id and getPKnown value are
            // non-null, since toString is called on both.
            CL_StudentSkill student_skill = (CL_StudentSkill) student_skill_iter.next();
            CL_Skill skill = student_skill.getSkill();

            packTagSpace(xml_buff, "LMS:StudentSkill");
            packAttributeValuePair(xml_buff, "skill_id", skill.getId().toString());
            packAttributeValuePair(xml_buff, "skill_name", skill.getSkillName());
            packAttributeValuePair(xml_buff, "p_know", student_skill.getPKnown().toString());
            xml_buff.append(" />");
        }
    }
}
