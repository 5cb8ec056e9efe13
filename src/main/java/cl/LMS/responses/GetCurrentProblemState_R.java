package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.common.CL_Problem;
import cl.common.CL_Section;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.utilities.StringUtils;

/**
 * This class represents the GetCurrentProblemState response.  It allocates the response
 * and packs any data into the proper structure for writing to the State Server.
 */
public class GetCurrentProblemState_R extends LMS_Response
{

	private CL_StudentStatus student_state_d = null;
	/**
	 * The constructor uses the input parameters to create a
	 * GetCurrentProblemState response to a GetCurrentProblemState request.
	 */
	
	/**
	* Creates a GetCurrentProblemState_R instance
	* @param request_id is the unique request id the R was created in response to
	* @param student_state is the definition of the current problem and problem state
	* @param msg is any error message that might exist
	*/
	public GetCurrentProblemState_R(String request_id,
									CL_StudentStatus student_state,
									LMS_Exception msg)
	{
		super(request_id, msg);
		student_state_d = student_state;
	}

	/**
	 * Packs the response content.
	 */
	protected void packResponseContents( StringBuffer xml)
	{
		if(student_state_d == null)
			return;

		CL_Unit unit = student_state_d.getCurrentUnit();
		final CL_Section section = student_state_d.getCurrentSection();
		CL_Problem problem = student_state_d.getCurrentProblem();
		final CL_Curriculum curriculum = student_state_d.getCurriculum();

		if( (curriculum == null) || (unit == null) || (section == null) || (problem == null) )
			return;
		
		include_tag_id(xml, unit.getId().toString(), "LMS:Unit", false);
		int position = curriculum.findUnitPosition(unit);
		StringBuffer sb = new StringBuffer(30);
		sb.append(position + 1);
		sb.append("  ");

		sb.append(unit.getUnitName());
		packAttributeValuePair(xml, "name", sb.toString());
		xml.append("/>");

		include_tag_id(xml, section.getId().toString(), "LMS:Section", false);
		packAttributeValuePair(xml, "name", section.getSectionName());
		xml.append("/>");

		include_tag_id(xml, problem.getId().toString().toUpperCase(), "LMS:Problem", false);
		packAttributeValuePair(xml, "name", problem.getProblemName());

		if (problem.getLispFunction() != null)
			packAttributeValuePair(xml,"lisp_function", problem.getLispFunction().toUpperCase());
		xml.append("/>");

		packStartTag(xml, "LMS:ProblemState");
		StringUtils.packCData(xml, student_state_d.getCurrentProblemState());
		packEndTag(xml, "LMS:ProblemState");
	}
	
}
