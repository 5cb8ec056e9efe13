/*
 * Describes executables as self-closing LMS:Executable elements, one per list entry. Each element
 * always carries id, platform_type, name and type, while entry_point, command and signature are
 * added only when they are non-null.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Executable;

import java.util.List;
import java.util.ListIterator;

public class GetCurrentExecutables_R  extends LMS_Response
{
	private List executableList_d = null;

	public GetCurrentExecutables_R(String request_id,
								   List executableList,
								   LMS_Exception msg)
	{
		super(request_id, msg);
		if(executableList!= null)
			executableList_d = executableList;
	}

	protected void packResponseContents(StringBuffer xml)
	{
		CL_Executable exec = null;
		// The list must be non-null when packing because it is iterated directly.
		ListIterator itr = executableList_d.listIterator();
		
		while(itr.hasNext())
		{
			exec = (CL_Executable)itr.next();

			packTagSpace(xml, "LMS:Executable");
			// id, platform and type each go through toString(), so each must be non-null.
			packAttributeValuePair(xml, "id", exec.getId().toString());
			packAttributeValuePair(xml, "platform_type", exec.getPlatform().toString());
			packAttributeValuePair(xml, "name", exec.getName());
			packAttributeValuePair(xml, "type", exec.getType().toString());
			if(exec.getEntryPoint()!= null)
				packAttributeValuePair(xml, "entry_point", exec.getEntryPoint());
			if(exec.getCommand() != null)
				packAttributeValuePair(xml, "command", exec.getCommand());
			if(exec.getSignature() != null)
				packAttributeValuePair(xml, "signature", exec.getSignature());

			xml.append(" />");
		}
	}	
}
