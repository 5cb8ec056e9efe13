/*
 * Formats a millisecond count as hours:minutes:seconds, rounded to the nearest second. For
 * example, 3,725,600 ms gives 001:02:06.
 */
package cl.LMS.server;

import java.text.MessageFormat;

class BaseStats
{
	private static MessageFormat mf = new MessageFormat("{0,number,000}:{1,number,00}:{2,number,00}");
	
	public static String millis2HHMMSS( int milliseconds )
	{
		int millis = milliseconds % 1000;

		int totalSeconds = milliseconds / 1000;
		// Only more than half a second rounds up, so 1,500 ms gives 000:00:01.
		if ( millis > 500 )
		{
			totalSeconds++;
		}

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		Object[] args = {
			new Integer(hours),
			new Integer(minutes),
			new Integer(seconds)
		};

		return( mf.format(args) );
	}

	public static String formatTime( int milliseconds )
	{
		return( millis2HHMMSS(milliseconds) );
	}
}
