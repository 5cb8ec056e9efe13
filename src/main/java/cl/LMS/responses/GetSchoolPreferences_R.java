package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_PasswordPolicy;

import java.util.Properties;

public class GetSchoolPreferences_R extends LMS_Response
{
	private String schoolID_d = null;
	private Properties preferences_d= null;
	
	private CL_PasswordPolicy instructor_policy_d;
	private CL_PasswordPolicy student_policy_d;
	
    /**
     * Create a GetSchoolPreferences_R object.  This object will be used to
     * return the preferences and password policies of a given school.
     *
     * @param request_id The request id string we are responding to
     * @param schoolID The id of the school
     * @param preferences The school preferences
     * @param instructorPolicy The instructor password policy
     * @param studentPolicy The student password policy
     * @param msg The message
     */
	public GetSchoolPreferences_R(String request_id,
						   		  String schoolID,
						   		  Properties preferences,
						   		  CL_PasswordPolicy instructorPolicy,
						   		  CL_PasswordPolicy studentPolicy,
						   		  LMS_Exception msg)
	{
		super(request_id, msg);
		
		if(schoolID != null)
			schoolID_d = schoolID;
		
		if(preferences != null)
			preferences_d = preferences;
		
		instructor_policy_d = instructorPolicy;
		student_policy_d = studentPolicy;
	}
	
	protected void packResponseContents(StringBuffer xml)
	{
		include_tag_id(xml, schoolID_d, "LMS:SchoolPreferences", false);
		xml.append(">");
				
		packProperties(xml, preferences_d);
		
		packPasswordPolicy(xml, instructor_policy_d ,  "LMS:InstructorPasswordPolicy");	
		packPasswordPolicy(xml, student_policy_d, "LMS:StudentPasswordPolicy");
		
		packEndTag(xml, "LMS:SchoolPreferences");
	}	
}
