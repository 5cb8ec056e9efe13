package cl.utilities.Logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The static log used by server and client. Every line goes to System.err with a timestamp and
 * the thread name. A category is enabled when the system property of that name is set, as for
 * "lms.streams". All methods are synchronized, since the server runs one thread per connection.
 */

public class Logger
{
	/** master switch, read by callers before building a log message */
	public static boolean LoggingOn = true;

	private static final PrintStream out_d;
	private static final SimpleDateFormat TIME_F;

	static
	{
		out_d = System.err;
		TIME_F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	private static String prefix()
	{
		return TIME_F.format(new Date()) + " [" + Thread.currentThread().getName() + "] ";
	}

	public static synchronized void log(String msg)
	{
		out_d.println(prefix() + msg);
	}

	/** the throwable and its stack trace */
	public static synchronized void log(Throwable t)
	{
		out_d.print(prefix());
		t.printStackTrace(out_d);
	}

	/** logs only when the system property named by category is set */
	public static void log(String category, Object msg)
	{
		if (System.getProperty(category) != null)
			log(category + ": " + msg);
	}

	/** one summary line per request */
	public static void log(long start, String status, int length, String msgType)
	{
		log("request " + msgType + " status " + status + " length " + length + " took " + (System.currentTimeMillis() - start) + " ms");
	}

	public static void line()
	{
		log("------------------------------------------------------------");
	}

	/** System.err cannot be reopened, so this only flushes it */
	public static synchronized void restartLogFile()
	{
		out_d.flush();
	}

	public static synchronized void shutdown()
	{
		out_d.flush();
	}
}
