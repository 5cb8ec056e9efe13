package cl.utilities.Logging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pass-through output stream that logs each block written under a log category. Blocks go to
 * the wrapped stream whole; flush() and close() are forwarded by FilterOutputStream.
 */

public class LoggedOutputStream extends FilterOutputStream
{
	private String category_d;
	private String label_d;

	public LoggedOutputStream(String category, String label, OutputStream out)
	{
		super(out);
		category_d = category;
		label_d = label;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		Logger.log(category_d, label_d + " write " + len + ": " + new String(b, off, len));
		out.write(b, off, len);
	}
}
