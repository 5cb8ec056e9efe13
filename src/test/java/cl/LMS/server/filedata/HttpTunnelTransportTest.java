package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.client.LMS_NetworkDispatcher;
import cl.LMS.exception.LMS_TransmissionFailure;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpTunnelTransportTest
 *
 * A round trip with USE_HTTP_TUNNEL on both sides (each message an HTTP POST). The property is
 * read once per JVM, so it is set before any LMS class loads (surefire runs each test class in
 * its own JVM).
 */
public class HttpTunnelTransportTest
{
	static
	{
		System.setProperty("USE_HTTP_TUNNEL", "true");
	}

	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void createSchoolAndReadItBack() throws Exception
	{
		TestServer server = new TestServer(tmp_d.getRoot());
		TestServer.createSchool(server.client_d, "tunnel hs-40002");
		assertEquals("tunnel hs-40002", server.client_d.getSchoolInfo("tunnel hs-40002").getInternalState().getSchoolName());
	}

	/** After an HTTP error status the next message goes out on a new connection. */
	@Test
	public void messageAfterAnHttpErrorReconnects() throws Exception
	{
		final int[] requests = { 0 };
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", TestServer.freePort()), 0);
		http.createContext("/", exchange ->
		{
			byte[] body = "<LMS:Response type=\"GetAllSchoolIds\" error_status=\"LMS_OK\" ></LMS:Response>".getBytes();
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(requests[0]++ == 0 ? 503 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try
		{
			LMS_NetworkDispatcher dispatcher = new LMS_NetworkDispatcher(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort());
			String msg = "<LMS:Message type=\"GetAllSchoolIds\" ></LMS:Message>";
			try
			{
				dispatcher.transmitMessage(msg);
				fail("HTTP error taken for a response");
			}
			catch (LMS_TransmissionFailure e)
			{
			}
			assertTrue(dispatcher.transmitMessage(msg).contains("LMS_OK"));
		}
		finally
		{
			http.stop(0);
		}
	}
}
