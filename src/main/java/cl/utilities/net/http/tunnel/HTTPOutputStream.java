package cl.utilities.net.http.tunnel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Server side of the HTTP tunnel: writes a "200 OK" response head before the first body byte
 * (or on close if nothing was written), then passes bytes through. The response has no
 * Content-Length and says "Connection: close": the body ends when the connection closes. With
 * server false no head is written.
 */

public class HTTPOutputStream extends FilterOutputStream
{
	private static final String RESPONSE_HEAD = "HTTP/1.1 200 OK\r\n" + "Content-Type: application/octet-stream\r\n" + "Connection: close\r\n" + "\r\n";

	private boolean head_sent_d;

	public HTTPOutputStream(OutputStream out, boolean server)
	{
		super(out);
		head_sent_d = !server;
	}

	private void sendHead() throws IOException
	{
		if (head_sent_d)
			return;

		head_sent_d = true;
		out.write(RESPONSE_HEAD.getBytes("ISO-8859-1"));
	}

	public void write(int b) throws IOException
	{
		sendHead();
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		sendHead();
		out.write(b, off, len);
	}

	public void close() throws IOException
	{
		sendHead();
		super.close();
	}
}
