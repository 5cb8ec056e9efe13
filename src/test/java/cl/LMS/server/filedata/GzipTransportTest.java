package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GzipTransportTest
 *
 * A round trip with USE_GZIP_COMPRESSION on both sides. The property is read once per JVM, so it
 * is set before any LMS class loads (surefire runs each test class in its own JVM).
 */
public class GzipTransportTest
{
	static
	{
		System.setProperty("USE_GZIP_COMPRESSION", "true");
	}

	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void createSchoolAndReadItBack() throws Exception
	{
		TestServer server = new TestServer(tmp_d.getRoot());
		TestServer.createSchool(server.client_d, "zip hs-40001");
		assertEquals("zip hs-40001", server.client_d.getSchoolInfo("zip hs-40001").getInternalState().getSchoolName());
	}
}
