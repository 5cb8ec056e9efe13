package cl.common;

import cl.utilities.Logging.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * CL_CurriculumLicense
 *
 * A school's license for one curriculum: type, seat count, start and end date. The end date
 * counts as a whole day: the license expires when that day is over. A license gives a warning
 * during the WARNING_DAYS before it expires. Dates travel as CL_Constants.LIC_DATE_F text; a
 * missing or unreadable start date is taken as today, and a license with a missing or unreadable
 * end date has expired rather than never expiring.
 */

public class CL_CurriculumLicense
{
	private static final int WARNING_DAYS = 30;
	/** term of the license a restricted school gets for a curriculum it creates */
	private static final int CUSTOM_LICENSE_YEARS = 1;

	private CL_Curriculum curriculum_d;
	private String license_type_d;
	private int seat_count_d;
	private Date start_date_d;
	private Date end_date_d;

	private CL_CurriculumLicense()
	{
	}

	/** builds a license from raw XML attribute values (all but the curriculum may be null) */
	public static CL_CurriculumLicense createLicense(CL_Curriculum curriculum, String type,
		String seats, String start, String end)
	{
		CL_CurriculumLicense lic = new CL_CurriculumLicense();
		lic.curriculum_d = curriculum;
		lic.license_type_d = (type == null) ? "" : type;
		try
		{
			lic.seat_count_d = (seats == null || seats.length() == 0) ? 0 : Integer.parseInt(seats.trim());
		}
		catch (NumberFormatException e)
		{
			Logger.log("CL_CurriculumLicense: bad seat count [" + seats + "]");
		}
		lic.start_date_d = parseDate(start);
		if (lic.start_date_d == null)
			lic.start_date_d = today();
		lic.end_date_d = parseDate(end);
		if (lic.end_date_d == null)
		{
			Logger.log("CL_CurriculumLicense: no valid end date [" + end + "] for "
				+ (curriculum == null ? null : curriculum.getId()) + ", license has expired");
			lic.end_date_d = new Date(0);
		}
		return lic;
	}

	/** the license for a curriculum a school creates: from today, for CUSTOM_LICENSE_YEARS */
	public static CL_CurriculumLicense createCustomLicense(CL_Curriculum curriculum)
	{
		CL_CurriculumLicense lic = new CL_CurriculumLicense();
		lic.curriculum_d = curriculum;
		lic.license_type_d = CL_Curriculum.CURRICULUM_CUSTOM;
		lic.start_date_d = today();
		Calendar end = Calendar.getInstance();
		end.setTime(lic.start_date_d);
		end.add(Calendar.YEAR, CUSTOM_LICENSE_YEARS);
		lic.end_date_d = end.getTime();
		return lic;
	}

	/** a new list holding the licenses except the one(s) for the given curriculum */
	public static List removeCurriculum(List licenses, CL_Curriculum curriculum)
	{
		List rest = new ArrayList();
		for (Iterator it = licenses.iterator(); it.hasNext(); )
		{
			CL_CurriculumLicense lic = (CL_CurriculumLicense) it.next();
			if (!curriculum.equals(lic.curriculum_d))
				rest.add(lic);
		}
		return rest;
	}

	public CL_Curriculum getCurriculum()	{ return curriculum_d; }
	public Object getLicenseType()		{ return license_type_d; }
	public int getSeatCount()		{ return seat_count_d; }
	public Date getStartDate()		{ return start_date_d; }
	public Date getEndDate()		{ return end_date_d; }

	public boolean isExpired()
	{
		return !new Date().before(expiry());
	}

	/** true when not yet expired but expiring within WARNING_DAYS */
	public boolean giveLicenseWarning()
	{
		Calendar warn = Calendar.getInstance();
		warn.setTime(expiry());
		warn.add(Calendar.DAY_OF_MONTH, -WARNING_DAYS);
		return !isExpired() && !new Date().before(warn.getTime());
	}

	/** the first moment after the end date */
	private Date expiry()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(end_date_d);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	private static Date parseDate(String s)
	{
		if (s == null || s.trim().length() == 0)
			return null;
		try
		{
			synchronized (CL_Constants.LIC_DATE_F)
			{
				return CL_Constants.LIC_DATE_F.parse(s.trim());
			}
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	private static Date today()
	{
		synchronized (CL_Constants.LIC_DATE_F)
		{
			return parseDate(CL_Constants.LIC_DATE_F.format(new Date()));
		}
	}
}
