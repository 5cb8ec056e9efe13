package cl.LMS;

import cl.common.CL_Skill;

import java.util.Date;

/*
A tutor event carrying a student's skill estimate.

skill_id_d: the skill id.
p_know_d: a real, the probability that the student knows the skill.
*/
public class StudentSkillEvent extends TutorEvent {
    /**
     * The field and getter are typed String.
     */
    public String skill_id_d;  //should int
    public float p_know_d;

    /**
     * Null until setSkill is called; neither constructor fills it in.
     */
    public CL_Skill skill_obj_d;  //the actual skill mapped from the skill id

    public StudentSkillEvent(String timestamp,
			     String skill_id, 
			     String p_know) {
	super(timestamp);
	    skill_id_d = skill_id;
	// Null or unparsable text gives 0 after a log line, so a bad value reads as p_know 0. For
	// example, "0.85" gives 0.85f.
	p_know_d = convert_to_float(p_know);

	    //skill object not filled in here; set later via setSkill()
    }

    public StudentSkillEvent(Date date,
			     String skill_id,
			     float p_know) {
	// Only this constructor sets a date, so only these events sort by time.
	super(date);
	skill_id_d = skill_id;
	p_know_d = p_know;
    }

    public String getSkillId() {return skill_id_d;}
    public void setSkill(CL_Skill skill) {skill_obj_d = skill;}
    public CL_Skill getSkill() {return skill_obj_d;}
    public float getPKnow() {return p_know_d;}


    public String toString() {
    	StringBuffer buf = new StringBuffer();
	buf.append("\n\tSTUDENT SKILL EVENT: ");
	buf.append("\n\t" + super.toString());
	buf.append("\n\tskill id = ");
	buf.append(skill_id_d);
	buf.append("\n\tp_know = ");
	buf.append(p_know_d);
	
	return buf.toString();
    }
}
