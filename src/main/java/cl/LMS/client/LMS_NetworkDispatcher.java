/*
 * Sends one XML request per call to a remote server and returns the raw reply. transmitMessage
 * opens the output side (a plain or SSL socket, or an HTTP POST when tunnelling), writes the
 * message plus \r\n and flushes. It then opens the input side, reads until
 * LMS_XML_Utils.hasEndResponse finds the end marker, and closes everything, so each message uses a
 * fresh connection. System properties read at class load choose tunnelling, SSL, zlib compression,
 * stream logging, buffer size and retry limits. The socket, streams and connection_open_d flag are
 * shared state that openOutputStream sets and closeConnection clears.
 */
package cl.LMS.client;

import cl.LMS.LMS_XML_Utils;
import cl.LMS.exception.LMS_TransmissionFailure;
import cl.utilities.Logging.LoggedInputStream;
import cl.utilities.Logging.LoggedOutputStream;
import cl.utilities.Logging.Logger;
import cl.utilities.net.SimpleAuthenticator;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Handles sending requests (XML) to LMS Server and gets back results, which
    will also be XML.  Depending on whether this is a local or network
    connection, there are different ways of sending over to the server, 
    although both sub-classes will always have a transmitMessage method which
    takes an XML string and gets back an XML string response.

    we need separate ones for networked and local

 */
public class LMS_NetworkDispatcher extends LMS_Dispatcher {
    // retry configuration:  attempt to retry LMS connection for up to
    // _MAX_CONNECTION_ATTEMPT_TIME_ seconds, no more than _MAX_CONNECTION_ATTEMPTS_ times,
    // waiting _CONNECTION_ATTEMPT_SLEEP_ ms in between retries
    public static final int MAX_CONNECTION_ATTEMPTS     = Integer.getInteger("MAX_CLIENT_CONNECTION_ATTEMPTS", 5).intValue();
    /**
     * Together with the attempt count above (property MAX_CLIENT_CONNECTION_ATTEMPTS, default 5),
     * these bound retries only after a refused connection; other I/O errors are not retried.
     */
    public static final int MAX_CONNECTION_ATTEMPT_TIME = Integer.getInteger("MAX_CONNECTION_ATTEMPT_TIME",  30).intValue();
    public static final int CONNECTION_ATTEMPT_SLEEP    = Integer.getInteger("CONNECTION_ATTEMPT_SLEEP", 100).intValue();
 
    // Compress the streams with zlib.  Off unless the system property is set.
    private static final boolean USE_GZIP_COMPRESSION = Boolean.getBoolean("USE_GZIP_COMPRESSION");

    // Tunnel over HTTP (POST to the server's root URL); the server must
    // also be tunnelling.
    private static final boolean USE_HTTP_TUNNEL = Boolean.getBoolean("USE_HTTP_TUNNEL");

    // Use SSL sockets, or https when tunnelling.
    private static final boolean USE_SSL = Boolean.getBoolean("USE_SSL");

    // log reads/writes to the socket
    // when the property "lms.streams" is set
    private static final String STREAM_LOG_LEVEL = "lms.streams";
    /**
     * Any value, even an empty one, turns stream logging on; only the presence of the property
     * counts.
     */
    private static final boolean USE_LOGGED_STREAMS = (System.getProperty(STREAM_LOG_LEVEL) != null);

    /**
     * Upper bound on bytes requested per read of the reply; the reply itself may be longer, since
     * reads repeat until the end marker.
     */
    private static final int BUFFER_SIZE = Integer.getInteger("BUFFER_SIZE", 1024).intValue();

    // proxy credentials come from system properties
    static {
	// Runs once when the class loads and replaces the JVM-wide default Authenticator, so it
	// answers authentication challenges for every URL connection in the process, not just this
	// one.
	Authenticator.setDefault(new SimpleAuthenticator(System.getProperty("proxyUsername"),
							 System.getProperty("proxyPassword")));
    }

    InetAddress server_host_d;
    int server_port_d;

    Socket sock_d = null;
    OutputStream out_d = null;
    InputStream in_d = null;

    /**
     * True from a successful openOutputStream until closeConnection; it makes openOutputStream a
     * no-op and closeConnection act only when set.
     */
    boolean connection_open_d = false;

    public LMS_NetworkDispatcher(InetAddress server_host, int server_port) {
	server_host_d = server_host;
	server_port_d= server_port;
    }

    public void finalize() {
	closeConnection();
    }

    protected int getPort() {return server_port_d;}
    protected InetAddress getHost() {return server_host_d;}

    public void openConnection() throws LMS_TransmissionFailure {
	openOutputStream();
    }

    /**
     * Set only when tunnelling; openInputStream reads the reply from this same connection after
     * the request body is written.
     */
    private HttpURLConnection httpConnection;
    public void openOutputStream() throws LMS_TransmissionFailure {
	// A second call while open reuses the existing streams instead of connecting again.
	if (connection_open_d) return;

	boolean connection_refused = false;
	int connection_attempts = 0;

	long connection_attempt_start = System.currentTimeMillis();
	
	for (connection_attempts = 0; connection_attempts < MAX_CONNECTION_ATTEMPTS; connection_attempts++) {
	    long timeSinceFirstConnectionAttempt = System.currentTimeMillis() - connection_attempt_start;
	    long sinceFirstConnectionAttemptSeconds = timeSinceFirstConnectionAttempt / 1000L;
	    // The time limit applies only from the second attempt; with the default 30, an elapsed
	    // 30.9 s truncates to 30 and does not stop retrying.
	    if (connection_attempts > 0 && sinceFirstConnectionAttemptSeconds > MAX_CONNECTION_ATTEMPT_TIME) {
		if (Logger.LoggingOn) {
		    Logger.log("LMS_NetworkDispatcher.openConnection: timed out when retrying (took " +
			       sinceFirstConnectionAttemptSeconds + " sec; max was " +
			       MAX_CONNECTION_ATTEMPT_TIME + ")");
		}
		break;
	    }

	    try {
		String host = server_host_d.getHostName();
		int port    = server_port_d;

		if (USE_HTTP_TUNNEL) {
		    String url;
		    if (USE_SSL) {
			url = "https://" + host + ":" + port + "/";
		    } else {
			url = "http://" + host + ":" + port + "/";
		    }
		    // For HTTP, the response is fetched only later by getInputStream in openInputStream,
		    // after the body has been written.
		    httpConnection = (HttpURLConnection)(new URL(url).openConnection());
		    httpConnection.setRequestMethod("POST");
		    httpConnection.setDoInput(true);
		    httpConnection.setDoOutput(true);
		    out_d = httpConnection.getOutputStream();
		} else {
		    if (USE_SSL) {
			sock_d = SSLSocketFactory.getDefault().createSocket(host, port);
			// check the server's certificate against the host name before the handshake
			SSLParameters params = ((SSLSocket)sock_d).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket)sock_d).setSSLParameters(params);
		    } else {
			sock_d = new Socket(host, port);
		    }
		    out_d = sock_d.getOutputStream();
		}

		// conditionally insert decorator on output stream
		if (USE_GZIP_COMPRESSION) {
		    // When compressing, the optional socket-output logger sits below the compressor and
		    // the zipped-output logger above it, so compressed bytes and plain bytes are both
		    // logged.
		    OutputStream stream = out_d;
		    if (USE_LOGGED_STREAMS) stream = new LoggedOutputStream(STREAM_LOG_LEVEL, "socket-output", stream);
		    ZOutputStream zStream = new ZOutputStream(stream, JZlib.Z_BEST_COMPRESSION);
		    // Sync flush makes each flush emit all data written so far in decodable form, so the
		    // server can parse the message without the stream being closed.
		    zStream.setFlushMode(JZlib.Z_SYNC_FLUSH);
		    out_d = zStream;
		    if (USE_LOGGED_STREAMS) out_d = new LoggedOutputStream(STREAM_LOG_LEVEL, "zipped-output", out_d);
		} else if (USE_LOGGED_STREAMS) {
		    out_d = new LoggedOutputStream(STREAM_LOG_LEVEL, "socket-output", out_d);
		}
				
		// Set only after the stream chain is built; the break below then ends the loop.
		connection_open_d = true;
	    } catch (ConnectException e) {
		// A refused connection, caught before the broader IOException, is the only case retried,
		// after sleeping CONNECTION_ATTEMPT_SLEEP ms.
		connection_refused = true;
		if (Logger.LoggingOn) {
                   Logger.log("LMS_NetworkDispatcher.openConnection: retrying after ConnectException: " + e);
                }

		try {
		    Thread.sleep(CONNECTION_ATTEMPT_SLEEP);
		} catch(Exception ex) {
                   // ignored
                }
		continue;
	    } catch (IOException e) {
		// Any other I/O error, such as an unknown host or an SSL failure, ends the attempts at
		// once.
		Logger.log(e);
		LMS_TransmissionFailure failure = new LMS_TransmissionFailure("IO Error while creating socket connection to server");
		failure.setErrorDataCode("D85");
		failure.setErrorFailureCode("F11");
		failure.setErrorLocatorCode("LND01");
		throw failure;
	    }
	    break;
	}

	// If the loop ran out of attempts or time after refusals, the flag is still false and a
	// failure is thrown; a refusal followed by a success only logs.
	if (connection_refused) {
	    if (!connection_open_d) {
		if (Logger.LoggingOn) {
                   Logger.log("LMS_NetworkDispatcher.openConnection : all connection attempts refused -- quitting after " + (connection_attempts+1) + " attempts");
                }
		LMS_TransmissionFailure failure = new LMS_TransmissionFailure("Unable to establish a connection to the LMS Server");
		failure.setErrorDataCode("D85");
		failure.setErrorFailureCode("F16");
		failure.setErrorLocatorCode("LND02");
		throw failure;
	    } else {
		if (Logger.LoggingOn) {
                   Logger.log("LMS_NetworkDispatcher.openConnection: retry succeeded after " + (connection_attempts+1) + " attempts");
                }
	    }
	}
    }

    /**
     * Must follow a successful openOutputStream and a flushed request: it reads from the socket or
     * HTTP connection that call created.
     */
    public void openInputStream() throws LMS_TransmissionFailure {
	try {
	    if (USE_HTTP_TUNNEL) {
		in_d = httpConnection.getInputStream();
	    } else {
		in_d = sock_d.getInputStream();
	    }

	    // conditionally insert decorator on input stream
	    if (USE_GZIP_COMPRESSION) {
		// Mirrors the output chain: raw bytes are logged as socket-input, inflated, then
		// optionally logged again as unzipd-input.
		InputStream stream = in_d;
		if (USE_LOGGED_STREAMS) stream = new LoggedInputStream(STREAM_LOG_LEVEL, "socket-input", stream);
		ZInputStream zStream = new ZInputStream(stream);
		zStream.setFlushMode(JZlib.Z_SYNC_FLUSH);
		stream = zStream;
		if (USE_LOGGED_STREAMS) stream = new LoggedInputStream(STREAM_LOG_LEVEL, "unzipd-input", stream);
		in_d = stream;
	    } else {
		InputStream stream = in_d;
		if (USE_LOGGED_STREAMS) stream = new LoggedInputStream(STREAM_LOG_LEVEL, "socket-input", stream);
		in_d = stream;
	    }
	} catch (IOException e) {
	    Logger.log(e);
	    // Closing resets connection_open_d, so the next call reconnects instead of reusing these
	    // streams.
	    closeConnection();

	    // Only an HTTP status found in the exception text changes the message; 403 adds the proxy
	    // or firewall hint, while -1 keeps the generic text.
	    int errorCode = getHttpErrorCode(e);
	    String errorMessage = "IO Error while creating socket connection to server";

	    if (errorCode != -1) {
		errorMessage = "HTTP Error " + errorCode +
                               " while creating socket connection to server";

		if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
		    errorMessage += ". A proxy or firewall may be " +
                                    "preventing communication with the LMS server";
		}
	    }

	    LMS_TransmissionFailure failure = new LMS_TransmissionFailure(errorMessage);
	    failure.setErrorDataCode("D85");
	    failure.setErrorFailureCode("F11");
	    failure.setErrorLocatorCode("LND01");
	    throw failure;
	}
    }

    // HTTP status codes looked for in the text of an IOException
    private static final int[] HTTP_REDIRECT_ERRORS = new int[] {
        HttpURLConnection.HTTP_MULT_CHOICE,     HttpURLConnection.HTTP_MOVED_PERM,
        HttpURLConnection.HTTP_MOVED_TEMP,       HttpURLConnection.HTTP_SEE_OTHER,
        HttpURLConnection.HTTP_NOT_MODIFIED,      HttpURLConnection.HTTP_USE_PROXY
    };
    private static final int[] HTTP_CLIENT_ERRORS = new int[] {
	HttpURLConnection.HTTP_BAD_REQUEST,      HttpURLConnection.HTTP_UNAUTHORIZED,
        HttpURLConnection.HTTP_PAYMENT_REQUIRED,    HttpURLConnection.HTTP_FORBIDDEN,
        HttpURLConnection.HTTP_NOT_FOUND,       HttpURLConnection.HTTP_BAD_METHOD,
        HttpURLConnection.HTTP_NOT_ACCEPTABLE,  HttpURLConnection.HTTP_PROXY_AUTH,
        HttpURLConnection.HTTP_CLIENT_TIMEOUT,  HttpURLConnection.HTTP_CONFLICT,
        HttpURLConnection.HTTP_GONE,            HttpURLConnection.HTTP_LENGTH_REQUIRED,
        HttpURLConnection.HTTP_PRECON_FAILED,   HttpURLConnection.HTTP_ENTITY_TOO_LARGE,
        HttpURLConnection.HTTP_REQ_TOO_LONG,    HttpURLConnection.HTTP_UNSUPPORTED_TYPE
    };
    private static final int[] HTTP_SERVER_ERRORS = new int[] {
        HttpURLConnection.HTTP_INTERNAL_ERROR,   HttpURLConnection.HTTP_NOT_IMPLEMENTED,
        HttpURLConnection.HTTP_BAD_GATEWAY,      HttpURLConnection.HTTP_UNAVAILABLE,
        HttpURLConnection.HTTP_GATEWAY_TIMEOUT,  HttpURLConnection.HTTP_VERSION
    };
    /**
     * Searched as client, redirect, then server codes; the first code whose text appears
     * surrounded by spaces wins.
     */
    private static final int[][] HTTP_ERRORS = new int[][] {
	HTTP_CLIENT_ERRORS,
	HTTP_REDIRECT_ERRORS,
	HTTP_SERVER_ERRORS
    };
    private static int getHttpErrorCode(IOException e) {
	String errorMessage = e.toString();
	for(int i = 0; i < HTTP_ERRORS.length; i++) {
	    for(int j = 0; j < HTTP_ERRORS[i].length; j++) {
		// The spaces around the number keep 404 from matching inside 14041; a message such as
		// "response code: 403 for URL" yields 403.
		if (errorMessage.indexOf(" " + HTTP_ERRORS[i][j] + " ") != -1) {
		    return HTTP_ERRORS[i][j];
		}
	    } 
	}
	return -1;
    }

    public void closeConnection() {
	// Does nothing unless a connection was fully opened; each close error is ignored so the
	// remaining resources still close.
	if (!connection_open_d) return;

	if (in_d != null) {
	    try {
		in_d.close();
	    } catch (Exception e) {
	    }

	    in_d = null;
	}

	if (out_d != null) {
	    try {
		out_d.close();
	    } catch (Exception e) {
	    }

	    out_d = null;
	}

	if (sock_d != null) {
	    try {
		sock_d.close();
	    } catch (Exception e) {
	    }

	    sock_d = null;
	}

	// Clearing the flag lets the next transmitMessage reconnect.
	connection_open_d = false;
    }


    public synchronized String transmitMessage(String xml_msg) 
	throws LMS_TransmissionFailure {
	// A null message sends nothing and returns null without connecting.
	if (xml_msg == null) return null;

	openConnection();

	try {
	    //outgoing message to server, terminated by \r\n
	    String sent_msg = xml_msg + "\r\n";
	    if (Logger.LoggingOn) {
		Logger.log("---------------------------------------------------");
		Logger.log("Client sending message of length " + sent_msg.length());
		Logger.log(sent_msg);
	    }

	    // Encoded with the platform default charset, and the reply below is decoded the same way.
	    byte[] sent_msg_bytes = sent_msg.getBytes();
	    out_d.write(sent_msg_bytes);

	    // flush out whole message -- owise might hang waiting for ack
	    out_d.flush();
	} catch (IOException e) {
	    Logger.log(e);
	    // The connection is dropped on failure so a later call starts over.
	    closeConnection();
	    LMS_TransmissionFailure failure = new LMS_TransmissionFailure("IO error while transmitting network msg to server");
	    failure.setErrorDataCode("D89");
	    failure.setErrorFailureCode("F11");
	    failure.setErrorLocatorCode("LND02");
	    throw failure;
	}

	openInputStream();

	//now read in response from server until the end-of-response marker arrives

	ByteArrayOutputStream read_msg_buf = new ByteArrayOutputStream();//this will hold the message, decoded whole so no character is split

	try {
	    Logger.log("Reading server response...");
	    byte[] buffer = new byte[BUFFER_SIZE];

	    do {
		int bytesAvailable = in_d.available();
		if (Logger.LoggingOn) {
		    Logger.log("lms.network", "LMS_NetworkDispatcher.transmitMessage: " + bytesAvailable + " bytes available for reading");
		}
		// Asks for at most BUFFER_SIZE bytes; when available() reports 0, as before any reply
		// arrives, it still asks for a full buffer so read blocks until data comes. With 3000
		// available and the default 1024, only 1024 are read this pass.
		if (bytesAvailable > buffer.length || bytesAvailable <= 0) {
		    bytesAvailable = buffer.length;
		}
		int read = in_d.read(buffer, 0, bytesAvailable);
		if (read == -1) {
		    // stream ended before the end of the response
		    throw new IOException("read returned -1");
		}
		// This per-chunk string is only for logging; a multi-byte character split across chunks
		// may look garbled here but not in the final reply.
		String bufString = new String(buffer, 0, read);
		if (Logger.LoggingOn) {
		    Logger.log("lms.network", "LMS_NetworkDispatcher.transmitMessage: read " + read + " chars: " + bufString);
		}
		// The end check rescans the whole accumulated reply after every chunk.
		read_msg_buf.write(buffer, 0, read);
	    } while (!LMS_XML_Utils.hasEndResponse(read_msg_buf.toString()));

	    // This copy only feeds the log; the returned value is rebuilt after the connection is
	    // closed.
	    String response = read_msg_buf.toString();

	    Logger.log(response);
	} catch (IOException e) {
	    Logger.log("IO Exception while reading data from server.  read " + read_msg_buf.size() + " bytes");
	    Logger.log(e);

	    closeConnection();

	    LMS_TransmissionFailure failure = new LMS_TransmissionFailure("IOException while waiting for response from LMS");
	    failure.setErrorDataCode("D90");
	    failure.setErrorFailureCode("F11");
	    failure.setErrorLocatorCode("LND03");
	    throw failure;
	}

	// Closed after every successful exchange too, so each message gets its own connection.
	closeConnection();

	String response = read_msg_buf.toString();
	return response; 
    }


    /**
     * The server is not told to shut down over the network.
     */
    public void sendShutdown() {
	Logger.log("Network dispatcher does nothing wrt SHUTDOWN message");
    }
}
