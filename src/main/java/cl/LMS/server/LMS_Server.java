/*
 * Listens on one TCP or TLS port, accepts client sockets and hands each one to its own
 * LMS_Connection, which is tracked in a per-instance list until the connection calls
 * removeConnection. Instances built by the public constructor also join a static registry.
 * shutdownAllLMSServers walks that registry, shuts each server down, and can then exit the JVM. A
 * separate shutdown instance, built by createShutdownServer and never registered, triggers that
 * global shutdown when it gets a connection from a local address. Callers construct an instance
 * and then give it to a thread; run picks the accept loop or the shutdown listener.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_StartupException;
import cl.utilities.Logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LMS_Server implements Runnable
{
	/**
	 * Milliseconds shutdown() waits for connection threads to finish. Integer.getInteger reads a
	 * system property, and the default is 5 * 60 * 1000 = 300000, which is five minutes.
	 */
	static final	int		MAX_SHUTDOWN_WAIT_TIME = 	Integer.getInteger("MAX_SHUTDOWN_WAIT_TIME", 5 * 60 * 1000).intValue();
	/**
	 * Defaults to half of Thread.MAX_PRIORITY, which is 10 / 2 = 5.
	 */
	public static final		int			LMS_SERVER_PRIORITY = 	Integer.getInteger("LMS_SERVER_PRIORITY", Thread.MAX_PRIORITY/2).intValue();
	/**
	 * Length of the queue of pending connections passed to the server socket; the default is 50.
	 */
	private static final 	int 		BACKLOG  =			 	Integer.getInteger("SERVER_BACKLOG", 50).intValue();
	/**
	 * Milliseconds the accept loop sleeps after an OutOfMemoryError before dropping the
	 * half-accepted client; the default is 10.
	 */
	public static final 	int  		SERVER_OM_SLEEP = 		Integer.getInteger("SERVER_OM_SLEEP", 10).intValue();
	/**
	 * Per-instance cap on live connection handlers; the default of -1 turns the cap off in the
	 * accept loop.
	 */
	private static final 	int 		SERVER_MAX_THREADS	=		Integer.getInteger("LMS_SERVER_MAX_THREADS", -1).intValue();
	/**
	 * Iteration over this list is done inside synchronized (all_servers_d), as synchronizedList
	 * requires for iterators.
	 */
	private static final	List 		all_servers_d = 		Collections.synchronizedList(new ArrayList());									// Shared among all server instances of this class!
	private			int					server_port_d;
	private			ServerSocket		server_socket_d;
	/**
	 * Its monitor also serves wait/notify between the accept loop, which blocks at the cap, and
	 * removeConnection or shutdown, which wake it.
	 */
	private			List				connections_d = 		Collections.synchronizedList(new ArrayList());
	/**
	 * True only for the instance built by createShutdownServer; run() branches on it.
	 */
	private 		boolean			 	is_shutdown_server_d = 	false;
	/**
	 * Set by shutdown() so that a second call returns at once. It also lets the accept loop treat
	 * the exception caused by closing the socket as expected, rather than calling shutdown again.
	 */
	private 		boolean				in_shutdown_d = 		false;
	/**
	 * Read once at class load and used only on the TLS path; a missing password becomes an empty
	 * char array.
	 */
	private static final 	String 		SSL_KEYSTORE        	  = 		System.getProperty("SSL_KEYSTORE");
	private static final 	char[]		SSL_KEYSTORE_PASSWORD =		System.getProperty("SSL_KEYSTORE_PASSWORD") == null
			? new char [0]
					: 		System.getProperty("SSL_KEYSTORE_PASSWORD").toCharArray();
	/**
	 * Bind attempts made by init, with a 10 s sleep after each failure but the last: 20 attempts
	 * means up to 19 × 10 s = 190 s of waiting before it gives up.
	 */
	private static final 	int 		START_ATTEMPTS = 20;
	
	
	public static	Class				msg_handler_class_d;
	public static	Class				roster_mgr_class_d;
	public static	Class				transaction_handler_class_d;
	
	public static	boolean				shutdown_completed_d = false;
	
	private	static	boolean				exit_on_shutdown_d = true;			// whether to System.exit() once all LMS server instances have shut down

	
		
	/**
	 * Binds the socket, then registers the server so shutdownAllLMSServers can reach it. use_ssl
	 * selects the TLS socket.
	 */
	public LMS_Server(String server_port_s, boolean use_ssl) throws LMS_StartupException
	{
		// init runs before registration, so a failed bind throws before the instance reaches the
		// registry; the registry holds only bound servers.
		init(server_port_s, use_ssl);
		addServer(this);
	}
	
	/**
	 * Builds the shutdown listener on a plain socket. It skips addServer, so shutdownAllLMSServers
	 * never tries to shut this instance down.
	 */
	private LMS_Server(String port_s, boolean use_ssl, boolean is_shutdown_server) throws LMS_StartupException
	{
		is_shutdown_server_d = true;
		init(port_s, false);
	}
	
	/**
	 * A null port string leaves server_port_d at its default of 0, which a ServerSocket treats as
	 * "any free port". A negative value from check_port is reported as -1 and becomes an
	 * LMS_StartupException.
	 */
	private void init(String server_port_s, boolean use_ssl) throws LMS_StartupException
	{
		if (server_port_s != null)
			server_port_d = check_port(server_port_s);
		
		if (server_port_d == -1)
			throw new LMS_StartupException("Invalid LMS Server port " + server_port_s);
		
		// When LMS_HOST_IP is unset, inetAddress stays null and the socket binds to all local
		// addresses.
		String serverHost = System.getProperty("LMS_HOST_IP");

		Logger.log("LMS_Server listening on port = " + server_port_d + " on host = " + (serverHost == null ? "localhost" : serverHost));
		
		// These static flags are shared by every connection, and each init overwrites them.
		// Boolean.getBoolean is true only when the property's text is "true", ignoring case.
		LMS_Connection.USE_GZIP_COMPRESSION = Boolean.getBoolean("USE_GZIP_COMPRESSION");
		LMS_Connection.USE_HTTP_TUNNEL = Boolean.getBoolean("USE_HTTP_TUNNEL");
		
		if (Logger.LoggingOn)
			Logger.log("LMS_Server.init: useSSL: " + use_ssl);
		
		boolean success = false;
		int attempts = 0;
		// Retries binding, for example while a previous process still holds the port. Each failure
		// is logged, and an interrupt during the sleep is swallowed, so the retries go on.
		while (!success && attempts < START_ATTEMPTS)
		{
			attempts++;
			try
			{
				InetAddress inetAddress    =  null;
				if (serverHost != null)
					inetAddress = InetAddress.getByName(serverHost);

				// The TLS path loads a JKS keystore from SSL_KEYSTORE. The same password unlocks
				// both the store and its keys. Passing null trust managers and a null random
				// source makes SSLContext use the JSSE defaults.
				if (use_ssl)
				{
					KeyStore 				keyStore_p 				= 	KeyStore.getInstance("JKS");
					keyStore_p.load(new FileInputStream(SSL_KEYSTORE), SSL_KEYSTORE_PASSWORD);
					KeyManagerFactory 		keyManagerFactory_p 	= 	KeyManagerFactory.getInstance("SunX509");
					keyManagerFactory_p.init(keyStore_p, SSL_KEYSTORE_PASSWORD);
					SSLContext 				context_p 				=	SSLContext.getInstance("TLS");
					context_p.init(keyManagerFactory_p.getKeyManagers(), null, null);
					ServerSocketFactory 	ssf_p 					= 	context_p.getServerSocketFactory();
					server_socket_d = ssf_p.createServerSocket(server_port_d, BACKLOG, inetAddress);
				}
				else
					server_socket_d = new ServerSocket(server_port_d, BACKLOG, inetAddress);
				
				success = true;
			}
			catch (Exception e)
			{
				// Only the 20th failure escapes, wrapped in an LMS_StartupException; the cause
				// itself is only logged.
				if (attempts >= START_ATTEMPTS)
				{
					Logger.log("Cannot open the server host/port:");
					Logger.log(e);
					throw new LMS_StartupException("Cannot open LMS Server host " + (serverHost == null ? "localhost" : serverHost) + " or port " + server_port_d);
				}
				
				Logger.log("Attempting to create LMS Server... (" + e + ")");
				try 
				{
					Thread.sleep(10000);
				} 
				catch (InterruptedException ie) 
				{
				}
			}
		}
	}
   
    
	public void run()
	{
		// Returns at once when no socket is bound.
		if (server_socket_d == null)
			return;
		
		if (is_shutdown_server_d)  			// a special server to listen for hints from, effectively, a shutdown script
			be_the_shutdown_server();
		else
		{
			// shutdown() closes the socket but leaves this field set, so the loop ends through the
			// IOException that accept throws on a closed socket.
			while (server_socket_d != null)
			{
				Socket client_s = null;
				LMS_Connection connection_handler = null;
				
				try
				{
					client_s = server_socket_d.accept();
				
					if (client_s == null)
						continue;
				
					synchronized (connections_d)
					{
						// With a cap set, the loop waits in one-second slices until a handler
						// leaves. wait releases the monitor, so removeConnection can take it and
						// notify. Example: with a cap of 10 and 10 live handlers, the socket just
						// accepted sits unserviced until one finishes.
						while (SERVER_MAX_THREADS != -1 && connections_d.size() >= SERVER_MAX_THREADS)
						{
							if (Logger.LoggingOn)
								Logger.log("WARNING: Max number of connection handlers (" + SERVER_MAX_THREADS + ") reached; waiting for one to finish");
						
							try 
							{
								connections_d.wait(1000);
							}
							catch (InterruptedException ie) 
							{
							}
						}
						
						// The handler is added before it starts, so the counts include it and
						// removeConnection can always find it once its thread runs.
						connection_handler = new LMS_Connection(client_s, this);
					
						connections_d.add(connection_handler);
					}
				
					if (Logger.LoggingOn)
					{
						Logger.log("Accept : " + server_port_d + ", " + connection_handler.toString());
					
						log_active_connections();
					}
				
					// Started outside the lock, so a slow start does not block removeConnection.
					connection_handler.start();
				}
				catch (InterruptedIOException iioe)
				{
					if (!in_shutdown_d)
					{
						Logger.log("LMS Server thread was interrupted -- by launcher?");
						shutdown();
					}
					else
						Logger.log("ServerSocket closed");
				
					return;
				}
				catch (IOException ioe)
				{
					if (!in_shutdown_d)
					{
						Logger.log("LMS Server thread got IO Exception -- by launcher?");
						shutdown();
					}
					else
						Logger.log("ServerSocket closed");
				
					return;
				}
				catch (OutOfMemoryError oom)
				{
					try
					{
						Thread.sleep(SERVER_OM_SLEEP);
					}
					catch (Exception e) {}
				
					if (connection_handler != null)
					{
						try
						{
							connection_handler.endConnection();
						}
						catch (Throwable t) {}
					
						connection_handler = null;
					}
					else
						if (client_s != null)
						{
							try
							{
								client_s.setSoLinger(true,0);
								client_s.close();
							}
							catch (Throwable t) {}
						
							client_s = null;
						}
				}
				catch (Throwable t)
				{
					Logger.log("LMS SERVER:  ignoring nexpected Error while waiting for client connection");
					Logger.log(t);
				
					if (connection_handler != null)
					{
						try
						{
							connection_handler.endConnection();
						}
						catch (Exception e) {}
					
						connection_handler = null;
					}
					else
						if (client_s != null)
						{
							try
							{
								client_s.close();
							}
							catch (Exception e) {}
						
							client_s = null;
						}
				}
			}
		}
	}
    
	
	/**
	 * Called by a finishing connection. notify wakes the accept loop if it is waiting at the cap.
	 */
	void removeConnection(LMS_Connection connection)
	{
		synchronized (connections_d)	
		{
			connections_d.remove(connection);
			connections_d.notify();
		}
	}
    
	
	/**
	 * Sums live handlers over all registered servers. It holds the registry lock and then each
	 * server's connections_d lock, always in that order.
	 */
	private static int getTotalActiveConnectionCount()
	{
		int active = 0;
		
		synchronized (all_servers_d)
		{
			Iterator servers_i = all_servers_d.iterator();
			while (servers_i.hasNext())
				active += ((LMS_Server)servers_i.next()).getActiveConnectionCount();
		}
		
		return active;
	}
	
	/**
	 * size() is already synchronized; the explicit block only makes the lock visible.
	 */
	private int getActiveConnectionCount()
	{
		synchronized (connections_d)	
		{
			return connections_d.size();
		}
	}
	
	/**
	 * Skips the cross-server count entirely when logging is off.
	 */
	void log_active_connections()
	{
		if (Logger.LoggingOn)
		{
			int active = getTotalActiveConnectionCount();
		
			Logger.log("Active: " + active);
		}
	}
	
	
	private void addServer(LMS_Server server)
	{
		synchronized (all_servers_d)
		{
			all_servers_d.add(server);
			all_servers_d.notify();
		}
	}
    
	
	/**
	 * Closing the socket ends the accept loop. It does not end live connections: it polls once a
	 * second, pruning handlers whose threads are no longer alive. It stops when the list is empty
	 * or MAX_SHUTDOWN_WAIT_TIME has passed. Example: with the default 300000 ms and one handler
	 * that never ends, it returns after about 300 polls with that handler still listed.
	 */
	void shutdown()
	{
		if (in_shutdown_d)
			return;
		
		Logger.log("Starting LMS server instance shutdown");
		
		in_shutdown_d = true;

		try
		{
			server_socket_d.close();
		}
		catch (Exception e)
		{
			Logger.log("Ignoring exception while shutting down server socket: " + e.getMessage());
		}

		// The initial 1 only forces the first pass; after that the variable holds the number of
		// connections remaining.
		int attempts = 1;
		long start_time = new Date().getTime();
		
		while (attempts > 0 && new Date().getTime() - start_time < MAX_SHUTDOWN_WAIT_TIME)
		{
			int count = 0;
			synchronized (connections_d)
			{
				ListIterator connections_i  = connections_d.listIterator();
				while (connections_i.hasNext())
				{
					LMS_Connection lms_connection = (LMS_Connection)connections_i.next();
				
					if (!lms_connection.isAlive())
						connections_i.remove();
				}
			
				count = connections_d.size();

				// Wakes an accept loop still blocked at the cap so it can see the closed socket.
				connections_d.notify();
			}
			
			if (count > 0)
				try 
				{
					Thread.sleep(1000);
				}
				catch (Exception e) {}
			
			attempts = connections_d.size();
		}
		
		Logger.log("LMS Server shutdown complete.  Returning");
	}
    


	/**
	 * Returns the parsed port, or -1 when it is negative. Text that is not a number ends the JVM
	 * with status 1 instead of returning. Examples: "8080" gives 8080, "-5" gives -1, "abc" exits.
	 */
	private static int check_port(String server_port_s)
	{
		int server_port = -1;
	

		try
		{
			server_port = Integer.parseInt(server_port_s);
		}
			
		catch (NumberFormatException nfe)
		{
			Logger.log("STARTUP ERROR:  '" + server_port_s + "'" + " is not a valid port number.");
			System.exit(1);
		}

		if (server_port < 0)
		{
			Logger.log("STARTUP ERROR:  '" + server_port_s + "'" + " is not a valid port number.");
			return -1;
		}
		
		
		return server_port;
	}
	
	/**
	 * A null port means no shutdown listener, and null is returned. The port is validated before
	 * construction, so a bad port fails before any bind attempt.
	 */
	public static LMS_Server createShutdownServer(String server_port_s) throws LMS_StartupException
	{
		if (server_port_s == null)
			return null;
		
		if (check_port(server_port_s) == -1)
			throw new LMS_StartupException("Invalid LMS Server SHUTDOWN port " + server_port_s);
		
		
		LMS_Server lms_server = new LMS_Server(server_port_s, false, true);
		
		Logger.log("Created LMS SHUTDOWN server on port " + server_port_s);
		
		return lms_server;
	}
	
	/**
	 * Accepts connections until one comes from an allowed address; that one closes this socket,
	 * shuts down all registered servers and returns. Exceptions while accepting also trigger the
	 * global shutdown.
	 */
	void be_the_shutdown_server()
	{
		Logger.log("Running the shutdown server...");
		
		while (true)
		{
		
			Socket client_s = null;
			try 
			{
				client_s = server_socket_d.accept();
		
				if (client_s == null)
					continue;

				Logger.log("LMS Shutdown server received connection request:  ");
				Logger.log("client:     " + client_s.getInetAddress().getHostAddress());
		     
				if (!client_s.getInetAddress().getHostAddress().equals("127.0.0.1") && !server_socket_d.getInetAddress().equals(client_s.getInetAddress()))
					Logger.log("from  NON-localhost :  will not shut down");
				else
				{
					Logger.log("! from localhost ! :  SHUTDOWN ");
				
					try 
					{
						server_socket_d.close();
					}
					catch (Exception e) {}
				
					shutdownAllLMSServers();
					return;
				}
			}
			catch (InterruptedIOException iioe)
			{
				Logger.log("LMS Shutdown server was interrupted");
			
				shutdownAllLMSServers();
			}
			catch (Exception e)
			{
				Logger.log("LMS Shutdown server:  Unexpected Exception while waiting for client connection");
				Logger.log(e);
				
				shutdownAllLMSServers();
			}
		}	
	}

	/**
	 * Raises the calling thread to priority MAX_PRIORITY - 2, which is 8. It then shuts the
	 * registered servers down one after another while holding the registry lock. Each may block
	 * for up to MAX_SHUTDOWN_WAIT_TIME, so three stuck servers can take up to three times that.
	 */
	public static void shutdownAllLMSServers()
	{
		Logger.log("LMSServer.shutdownAllLMSServers...");
		
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 2);
		
		
		synchronized (LMS_Server.all_servers_d)
		{
			Iterator servers_i = LMS_Server.all_servers_d.iterator();
			while (servers_i.hasNext())
			{
				LMS_Server server = (LMS_Server)servers_i.next();
						
				Logger.log("Shutting down server listening on port " + server.server_port_d);
				server.shutdown();
			
				// Removing each server leaves the registry empty, so a later call finds nothing to
				// shut down.
				servers_i.remove();
			}
		}
		
		Logger.log("LMS will exit java after shutting down the logger...");
		
		
		// The logger is shut down before System.exit(0) so its output is written out.
		if (exit_on_shutdown_d)
		{
			Logger.shutdown();
			System.exit(0);
		}
		else
			Logger.log("LMS not calling System.exit");
	}
	
	/**
	 * Must be set before any shutdown is triggered; false keeps the JVM running after all servers
	 * stop.
	 */
	public static void setExitOnShutdown(boolean exit_on_shutdown)
	{
		exit_on_shutdown_d = exit_on_shutdown;
	}
}
