package cl.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * CL_Constants
 *
 * Constants shared by client and server; cl.LMS.LMS_Constants extends it. LIC_DATE_F formats the
 * start and end dates of curriculum licenses on the wire, and CL_CurriculumLicense.createLicense
 * parses them with the same instance (it is not thread safe, so parse and format lock it).
 */

public class CL_Constants
{
	public static final DateFormat LIC_DATE_F = new SimpleDateFormat("MM/dd/yyyy");
}
