/*
 * Response to an add-report-marker request, carrying only the request id and any exception.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

public class AddReportMarker_R extends LMS_Response
{
	public AddReportMarker_R(String request_id, LMS_Exception msg)
	{
		super(request_id, msg);
	}
}
