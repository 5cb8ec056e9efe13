package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;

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
}
