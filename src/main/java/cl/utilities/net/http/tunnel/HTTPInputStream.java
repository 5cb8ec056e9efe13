package cl.utilities.net.http.tunnel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Server side of the HTTP tunnel: reads one HTTP request and returns only its body. The request
 * line and headers are consumed on the first read (never in the constructor), and reads end with
 * -1 after Content-Length body bytes. Without a Content-Length the body runs to end of stream.
 */

public class HTTPInputStream extends FilterInputStream
{
	private boolean head_read_d = false;

	// body bytes still to be returned
	private long remaining_d = Long.MAX_VALUE;

	private byte[] one_d = new byte[1];

	public HTTPInputStream(InputStream in)
	{
		super(in);
	}

	/** reads the request line and headers through the blank line */
	private void readHead() throws IOException
	{
		head_read_d = true;
		StringBuffer line = new StringBuffer();
		int c;

		while ((c = in.read()) != -1)
		{
			if (c != '\n')
			{
				line.append((char) c);
				continue;
			}

			String header = line.toString().trim();
			line.setLength(0);

			if (header.length() == 0)
				return;

			if (header.toLowerCase().startsWith("content-length:"))
				remaining_d = Long.parseLong(header.substring(15).trim());
		}

		// the stream ended inside the head
		remaining_d = 0;
	}

	public int read() throws IOException
	{
		return read(one_d, 0, 1) == -1 ? -1 : one_d[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (!head_read_d)
			readHead();

		if (remaining_d <= 0)
			return -1;

		int n = in.read(b, off, (int) Math.min(len, remaining_d));
		if (n > 0)
			remaining_d -= n;
		return n;
	}

	/** 0 until the head has been read, so it never blocks */
	public int available() throws IOException
	{
		if (!head_read_d)
			return 0;

		return (int) Math.min(in.available(), remaining_d);
	}
}
