/*
 * Describes a curriculum's structure as LMS:Unit elements, each nesting self-closing LMS:Section
 * elements with an id and a name. Units that are null or not loaded are logged and skipped, and a
 * null curriculum writes nothing.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Curriculum;
import cl.common.CL_Section;
import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import java.util.List;
import java.util.ListIterator;

public class GetCurriculumComponents_R extends LMS_Response
{
	private CL_Curriculum curriculum_d = null;
	
	public GetCurriculumComponents_R(String request_id,
									 CL_Curriculum curriculum,
									 LMS_Exception msg)
	{
		super(request_id, msg);
		if(curriculum != null)
			curriculum_d = curriculum;
	}
	
	protected void packResponseContents(StringBuffer xml)
	{
		if(curriculum_d == null)
			return;

		List units = curriculum_d.getUnits();
		// A null unit list is logged and nothing is packed.
		if(units == null)
		{
			Logger.log("BUG !  no units in curriculum");
			return;
		}

		ListIterator uItr = units.listIterator();
		List sections = null;
		CL_Unit unit = null;
		CL_Section section = null;

		while(uItr.hasNext())
		{
			unit = (CL_Unit)uItr.next();
			
			// A skipped unit is dropped together with its sections, so the output can list fewer
			// units than the curriculum holds.
			if( (unit == null) || (unit.isLoaded() == false) )
			{
				Logger.log("BUG!  null or NOT LOADED unit in curriculum ");
				continue;
			}
			
			// The tag is left open for the name attribute, and the '>' below closes it before the
			// sections are written.
			include_tag_id(xml, unit, "LMS:Unit", false);
			packAttributeValuePair(xml, "name", unit.getUnitName());

			xml.append(">");

			sections = unit.getSections();
			// Sections are iterated directly, so every loaded unit must return a non-null section
			// list.
			ListIterator sItr = sections.listIterator();

			while(sItr.hasNext())
			{
				section = (CL_Section)sItr.next();

				include_tag_id(xml, section.getId().toString(), "LMS:Section", false);
				packAttributeValuePair(xml, "name", section.getSectionName());
				xml.append(" />");
			}

			packEndTag(xml, "LMS:Unit");
		}
	}
}
