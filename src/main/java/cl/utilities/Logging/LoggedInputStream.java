package cl.utilities.Logging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pass-through input stream that logs each block read under a log category. available() and
 * close() are forwarded by FilterInputStream.
 */

public class LoggedInputStream extends FilterInputStream
{
	private String category_d;
	private String label_d;

	public LoggedInputStream(String category, String label, InputStream in)
	{
		super(in);
		category_d = category;
		label_d = label;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		Logger.log(category_d, label_d + " read " + n + (n > 0 ? ": " + new String(b, off, n) : ""));
		return n;
	}
}
