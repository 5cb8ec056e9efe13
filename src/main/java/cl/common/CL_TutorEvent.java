package cl.common;

import java.text.MessageFormat;

/**
 * CL_TutorEvent
 *
 * Only its time formatter is used. It formats like cl.LMS.server.BaseStats.millis2HHMMSS (that
 * class is package private): "HHH:MM:SS", rounding up at more than 500 ms.
 */

public class CL_TutorEvent
{
	private static final MessageFormat HHMMSS_F =
		new MessageFormat("{0,number,000}:{1,number,00}:{2,number,00}");

	public static String millis2HHMMSS(int milliseconds)
	{
		int total_seconds = milliseconds / 1000;
		if (milliseconds % 1000 > 500)
			total_seconds++;

		Object[] args = {
			new Integer(total_seconds / 3600),
			new Integer((total_seconds / 60) % 60),
			new Integer(total_seconds % 60)
		};
		synchronized (HHMMSS_F)
		{
			return HHMMSS_F.format(args);
		}
	}
}
