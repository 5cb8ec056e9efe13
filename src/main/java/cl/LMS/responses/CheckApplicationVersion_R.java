/*
 * Reports the result of an application version check as one self-closing LMS:VersionStatus element
 * with status, error_msg and url attributes.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

public class CheckApplicationVersion_R extends LMS_Response
{
	private String status_d = null;
	private String msg_d = null;
	private String url_d = null;
	
	public CheckApplicationVersion_R(String request_id, String status, String msg, String url, LMS_Exception lms_excep)
	{
		super(request_id, lms_excep);
		status_d = status;
		msg_d = msg;
		url_d = url;
	}
		
	/**
	 * In this error-only form status stays null, so packResponseContents writes nothing.
	 */
	public CheckApplicationVersion_R(String request_id, LMS_Exception msg)
	{
		super(request_id, msg);
	}
	
	protected void packResponseContents(StringBuffer xml)
	{
		// An empty status is treated like a missing one, so no LMS:VersionStatus element is
		// written.
		if((status_d == null) || (status_d.length() == 0))
			return;
		
		packTagSpace(xml, "LMS:VersionStatus");
		packAttributeValuePair(xml, "status", status_d);
		packAttributeValuePair(xml, "error_msg", msg_d);
		packAttributeValuePair(xml, "url", url_d);
		xml.append(" />");
	}
}
