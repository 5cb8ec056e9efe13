package cl.utilities.net.http.tunnel;

import static org.junit.Assert.assertEquals;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server-side tunnel streams against a real HttpURLConnection client, as LMS_NetworkDispatcher uses it. */

public class HTTPTunnelTest
{
	private static final String MSG = "<LMS:Message type=\"GetSchoolInfo\"><LMS:School id=\"a &amp; b\"/></LMS:Message>\r\n";
	private static final String RESPONSE = "<LMS:Response type=\"GetSchoolInfo\" error_status=\"LMS_OK\"></LMS:Response>\r\n";

	private ServerSocket server_d;
	private ExecutorService pool_d = Executors.newSingleThreadExecutor();
	private CountDownLatch client_done_d = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		server_d = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server_d.setSoTimeout(10000);
	}

	@After
	public void tearDown() throws Exception
	{
		pool_d.shutdownNow();
		server_d.close();
	}

	/** zlib SYNC_FLUSH streams on both sides sit inside the HTTP body. */
	@Test
	public void zlibExchange() throws Exception
	{
		Future request = serve(true, RESPONSE);
		assertEquals(RESPONSE, post());
		assertEquals(MSG, request.get(10, TimeUnit.SECONDS));
	}

	/**
	 * Plain mode: the server reads exactly the body then -1. A null response still sends the 200
	 * head on close; the body is empty. The plain round trip is in HttpTunnelTransportTest.
	 */
	@Test
	public void closeWithoutWriteSendsHead() throws Exception
	{
		Future request = serve(false, null);
		client_done_d.countDown();
		HttpURLConnection c = connect();
		c.getOutputStream().write(MSG.getBytes());
		assertEquals(200, c.getResponseCode());
		assertEquals(-1, c.getInputStream().read());
		assertEquals(MSG, request.get(10, TimeUnit.SECONDS));
	}

	private Future serve(final boolean zip, final String response)
	{
		return pool_d.submit(() ->
		{
			Socket s = server_d.accept();
			s.setSoTimeout(10000);
			InputStream in = new HTTPInputStream(s.getInputStream());
			assertEquals(0, in.available());
			OutputStream out = new HTTPOutputStream(s.getOutputStream(), true);
			String request;
			if (zip)
			{
				ZInputStream z_in = new ZInputStream(in);
				z_in.setFlushMode(JZlib.Z_SYNC_FLUSH);
				ZOutputStream z_out = new ZOutputStream(out, 9);
				z_out.setFlushMode(JZlib.Z_SYNC_FLUSH);
				out = z_out;
				request = readUntil(z_in, "</LMS:Message>");
			}
			else
				request = readUntil(in, null);
			if (response != null)
			{
				out.write(response.getBytes());
				out.flush();
			}
			// the client must get the response from flush alone, as LMS_Connection closes the socket first
			client_done_d.await(10, TimeUnit.SECONDS);
			out.close();
			s.close();
			return request;
		});
	}

	private HttpURLConnection connect() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server_d.getLocalPort() + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setReadTimeout(10000);
		return c;
	}

	/** a zlib SYNC_FLUSH exchange as LMS_NetworkDispatcher makes it */
	private String post() throws Exception
	{
		HttpURLConnection c = connect();
		ZOutputStream out = new ZOutputStream(c.getOutputStream(), 9);
		out.setFlushMode(JZlib.Z_SYNC_FLUSH);
		out.write(MSG.getBytes());
		out.flush();
		ZInputStream in = new ZInputStream(c.getInputStream());
		in.setFlushMode(JZlib.Z_SYNC_FLUSH);
		String response = readUntil(in, "</LMS:Response>");
		client_done_d.countDown();
		in.close();
		return response;
	}

	/** reads until the marker has arrived, or to -1 when the marker is null */
	private static String readUntil(InputStream in, String marker) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		byte[] b = new byte[1024];
		int n;
		while ((marker == null || buf.indexOf(marker) == -1) && (n = in.read(b, 0, b.length)) != -1)
			buf.append(new String(b, 0, n));
		return buf.toString();
	}
}
