package cl.LMS.server.filedata;

import cl.LMS.client.LMS_Client;
import cl.LMS.server.LMS_Server;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_School;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * TestServer
 *
 * A started server for the client tests: Startup on a data directory and a free port of
 * 127.0.0.1 only (LMS_HOST_IP, the shutdown server too), and a network LMS_Client to it. A new
 * TestServer first stops the servers an earlier one of this JVM started, whose data directory
 * is going away; restart() stops every server and starts a new one on the same data.
 */
public class TestServer
{
	private static boolean	started_d = false;
	private File			data_dir_d;
	public LMS_Client		client_d;

	public TestServer(File data_dir) throws Exception
	{
		data_dir_d = data_dir;
		if (started_d)
			LMS_Server.shutdownAllLMSServers();
		start();
	}

	public LMS_Client start() throws Exception
	{
		System.setProperty("LMS_DATA_DIR", data_dir_d.getPath());
		System.setProperty("LMS_HOST_IP", "127.0.0.1");
		LMS_Server.setExitOnShutdown(false);
		started_d = true;
		int port = freePort();
		Startup startup = new Startup();
		startup.setStartParameters(String.valueOf(port));
		startup.initialize();
		startup.run();
		client_d = LMS_Client.create("127.0.0.1", port);
		return client_d;
	}

	public LMS_Client restart() throws Exception
	{
		LMS_Server.shutdownAllLMSServers();
		return start();
	}

	public static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A school licensed for bridge-to-algebra until the end of 2099. */
	public static CL_School createSchool(LMS_Client client, String id) throws Exception
	{
		CL_School.State state = new CL_School.State();
		state.setSchoolName(id);
		state.addSchoolCurriculum(CL_CurriculumLicense.createLicense(CL_Curriculum.create("bridge-to-algebra"), "site", "30", "01/01/2020", "12/31/2099"));
		return client.createNewSchool(id, state);
	}
}
