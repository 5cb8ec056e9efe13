package cl.LMS.server.filedata;

import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ShutdownServerTest
 *
 * Startup with LMS_SHUTDOWN_PORT set: a connection from 127.0.0.1 to the shutdown port stops every
 * server, so the main port then refuses connections.
 */
public class ShutdownServerTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void connectionFromThisMachineStopsEveryServer() throws Exception
	{
		int shutdown_port = TestServer.freePort();
		System.setProperty("LMS_SHUTDOWN_PORT", String.valueOf(shutdown_port));
		int port = new TestServer(tmp_d.getRoot()).client_d.getNetworkPort();
		new Socket("127.0.0.1", port).close();

		new Socket("127.0.0.1", shutdown_port).close();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			try
			{
				new Socket("127.0.0.1", port).close();
			}
			catch (ConnectException stopped)
			{
				return;
			}
		}
		fail("the main port still accepts connections");
	}
}
