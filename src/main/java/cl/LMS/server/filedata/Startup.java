package cl.LMS.server.filedata;

import cl.LMS.LMS_Constants;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.server.ICurriculumData;
import cl.LMS.server.IRosterData;
import cl.LMS.server.I_Startup;
import cl.LMS.server.ITransactionHandler;
import cl.LMS.server.LMS_MessageHandler;
import cl.LMS.server.LMS_Server;
import cl.LMS.server.XMLRequestHandler;
import cl.utilities.Logging.Logger;

/**
 * Starts the file-based LMS: initialize() builds the transaction handler (data directory from the
 * system property LMS_DATA_DIR), the curriculum and roster managers, and registers them with
 * LMS_MessageHandler; it binds nothing, so it is all a local client (LMS_Client.create()) needs.
 * run() then starts the servers: on the start port (null = any free port; TLS when USE_SSL is
 * set), TLS on LMS_SSL_SERVER_PORT and the shutdown server on LMS_SHUTDOWN_PORT when those are set.
 */
public class Startup implements I_Startup
{
	private String					port_d = null;
	private ITransactionHandler		transaction_handler_d = null;
	private ICurriculumData			curriculum_manager_d = null;
	private IRosterData				roster_manager_d = null;
	private volatile boolean		finished_d = false;

	public static void main(String[] args) throws LMS_Exception
	{
		Startup startup = new Startup();
		startup.setStartParameters(System.getProperty(LMS_Constants.SERVER_PORT_PROP));
		startup.initialize();
		startup.run();
	}

	public void setStartParameters(String params)
	{
		port_d = params;
	}

	public void initialize() throws LMS_Exception
	{
		if (roster_manager_d != null)
			return;
		transaction_handler_d = new FileTransactionHandler(System.getProperty("LMS_DATA_DIR"));
		curriculum_manager_d = new FileCurriculumData();
		roster_manager_d = new FileRosterData(curriculum_manager_d);
		LMS_MessageHandler.setTransactionHandler(transaction_handler_d);
		LMS_MessageHandler.setCurriculumManager(curriculum_manager_d);
		LMS_MessageHandler.setRosterManager(roster_manager_d);
		XMLRequestHandler.initialize();
	}

	public void run()
	{
		try
		{
			start(new LMS_Server(port_d, Boolean.getBoolean("USE_SSL")));
			String ssl_port = System.getProperty(LMS_Constants.SSL_SERVER_PORT_PROP);
			if (ssl_port != null)
				start(new LMS_Server(ssl_port, true));
			LMS_Server shutdown_server = LMS_Server.createShutdownServer(System.getProperty(LMS_Constants.SERVER_SHUTDOWN_PORT_PROP));
			if (shutdown_server != null)
				start(shutdown_server);
		}
		catch (LMS_Exception e)
		{
			Logger.log(e);
		}
		finished_d = true;
	}

	private void start(LMS_Server server)
	{
		Thread thread = new Thread(server);
		thread.setPriority(LMS_Server.LMS_SERVER_PRIORITY);
		thread.start();
	}

	public boolean isFinished()
	{
		return finished_d;
	}

	public IRosterData getRosterManager()
	{
		return roster_manager_d;
	}

	public ICurriculumData getCurriculumManager()
	{
		return curriculum_manager_d;
	}

	public ITransactionHandler getTransactionHandler()
	{
		return transaction_handler_d;
	}
}
