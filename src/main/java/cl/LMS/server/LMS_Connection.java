package cl.LMS.server;

import cl.LMS.LMS_XML_Utils;
import cl.LMS.exception.LMS_Internal;
import cl.LMS.exception.LMS_StartupException;
import cl.utilities.Logging.LoggedInputStream;
import cl.utilities.Logging.LoggedOutputStream;
import cl.utilities.Logging.Logger;
import cl.utilities.net.http.tunnel.HTTPInputStream;
import cl.utilities.net.http.tunnel.HTTPOutputStream;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/** One of these gets spawned for every new connection. */

class LMS_Connection extends Thread
 {
    private Socket client = null;
    private LMS_Server server = null;
    private int id; // for display only

    // Used to create thread names - number our client connections so we know which is which while reading the log

    private static int next_LMS_Connection_id = 0;

    private InputStream client_in = null;
    private OutputStream client_out = null;

    private XMLRequestHandler handler = null;

    private String client_ip = null;

    private static final String CLOSE_STR = "CLOSE";

    static final int connection_timeout_d;

    static final int SO_LINGER_TIMEOUT;

    static boolean USE_GZIP_COMPRESSION;

    static boolean USE_HTTP_TUNNEL;

    private static final String STREAM_LOG_LEVEL = "lms.streams";
    private static final boolean USE_LOGGED_STREAMS;
    private static final int BUFFER_SIZE;

    static final int LOG_RESTART_CX_THRESHOLD;
    private static final int LMS_CONNECTION_PRIORITY;
    static
     {
        connection_timeout_d = Integer.getInteger("CONNECTION_TIMEOUT", new Integer(50 * 60 * 100)).intValue();

        SO_LINGER_TIMEOUT = Integer.getInteger("SO_LINGER_TIMEOUT", 60).intValue();

        USE_LOGGED_STREAMS = System.getProperty(STREAM_LOG_LEVEL) != null;

        BUFFER_SIZE = Integer.getInteger("BUFFER_SIZE", 1024).intValue();

        LOG_RESTART_CX_THRESHOLD = Integer.getInteger("LOG_RESTART_CX_THRESHOLD", 10000).intValue();

        // defaults to the normal thread priority
        LMS_CONNECTION_PRIORITY = Integer.getInteger("LMS_CONNECTION_PRIORITY", Thread.NORM_PRIORITY).intValue();

     }

    private static synchronized int getNextID()

     {
        ++next_LMS_Connection_id;
        return next_LMS_Connection_id;
     }

    public String toString()

     { return getName();}

    LMS_Connection(Socket s, LMS_Server theServer) throws LMS_Internal, LMS_StartupException

     {
        id = getNextID();

        // every once in a while restart the logging stream to clean it up

        if( id % LOG_RESTART_CX_THRESHOLD == 0 ) cl.utilities.Logging.Logger.restartLogFile();

        setPriority(LMS_CONNECTION_PRIORITY);

        server = theServer;
        client = s;
        if( client == null )

            throw new LMS_StartupException("No client SocketOpts.IP ? ");

        client_ip = client.getInetAddress().getHostAddress();

        setName("CX-" + id + " IP " + client_ip);

        try
         {
            client_in = client.getInputStream();
            client_out = client.getOutputStream();

            if( USE_HTTP_TUNNEL )

             {
                client_in = new HTTPInputStream(client_in);
                client_out = new HTTPOutputStream(client_out, true);
             }

            if( USE_GZIP_COMPRESSION )
             {
                if( USE_LOGGED_STREAMS )

                    client_in = new LoggedInputStream(STREAM_LOG_LEVEL, "socket-input", client_in);

               ZInputStream unzip_in = new ZInputStream(client_in);

                // flush mode NO_FLUSH means that it doesn't decode and deliver data until
                // an entire block arrives, so we need SYNC_FLUSH (2), which means that it will
                // flush out as much as possible after each message.

                unzip_in.setFlushMode(JZlib.Z_SYNC_FLUSH);

                client_in = unzip_in;

                if( USE_LOGGED_STREAMS )

                    client_in = new LoggedInputStream(STREAM_LOG_LEVEL, "unzipd-input", client_in);

             } // USE_GZIP_COMPRESSION
            else if( USE_LOGGED_STREAMS )

                client_in = new LoggedInputStream(STREAM_LOG_LEVEL, "socket-input", client_in);

            if( USE_GZIP_COMPRESSION )
             {
                if( USE_LOGGED_STREAMS )

                    client_out = new LoggedOutputStream(STREAM_LOG_LEVEL, "socket-output", client_out);

                // compression level 9 = best compression
                ZOutputStream zip_out = new ZOutputStream(client_out, JZlib.Z_BEST_COMPRESSION);
                // since we need SYNC_FLUSH on the flip side, we must also use SYNC_FLUSH here
                // for the same reason
                zip_out.setFlushMode(JZlib.Z_SYNC_FLUSH);

                client_out = zip_out;

                if( USE_LOGGED_STREAMS )

                    client_out = new LoggedOutputStream(STREAM_LOG_LEVEL, "zipped-output", client_out);

             } // USE_GZIP_COMPRESSION
            else if( USE_LOGGED_STREAMS )

                client_out = new LoggedOutputStream(STREAM_LOG_LEVEL, "socket-output", client_out);

            handler = new XMLRequestHandler();

         }

        catch( LMS_StartupException e )
         {
            client = null;
            throw e;
         }

        catch( IOException e )
         {
            client = null;
            throw new LMS_Internal(e.getMessage());
         }
     }

    /**
     *     Read one request from the client until the end of the message arrives,
     *     or the client sends a CLOSE_MSG string.  The request is handled and the
     *     response (usually) written back to the client.
     */

    public void run()


     {
        try
         {
            String ipstr = client_ip;
            if( client == null ) return;

            try
             {
                client.setSoTimeout(connection_timeout_d);
             }

            catch( SocketException e )
             {
                Logger.log("Exception setting client connection socket timeout :" + e.getMessage());
             }

            String data = null; // return string

            StringBuffer msg_from_client = new StringBuffer();

            long start_time = System.currentTimeMillis();

            byte[] read_buf = new byte[BUFFER_SIZE];

            try
             {
                do
                 {
               //   call 'available' to determine how many bytes are ready to be read w/o blocking.
                    int avail_bytes = client_in.available();
                    if( Logger.LoggingOn ) Logger.log("lms.network", "LMS_Connection.run: " + avail_bytes + " bytes available for reading");

                    if( avail_bytes > read_buf.length || avail_bytes <= 0 )

                    // so we just attempt the largest read possible
                        avail_bytes = read_buf.length;

                    int nBytes = client_in.read(read_buf, 0, avail_bytes);

                    if( nBytes == -1 )

                        throw new IOException("read returned -1");

                    String read_str = new String(read_buf, 0, nBytes);

                    if( Logger.LoggingOn ) Logger.log("lms.network", "LMS_connection.run: read " + nBytes + " chars: " + read_str);

                    msg_from_client.append(read_str);

                    // If we're shutting down the server, we might get
                    // a CLOSE msg when nothing has been sent yet.

                    if( msg_from_client.toString().startsWith(CLOSE_STR) )
                        return;

                 } while( !LMS_XML_Utils.hasEndMessage( msg_from_client.toString() ) );
             }

            catch( IOException e )
             {
                if( msg_from_client.length() > 0 )

                    Logger.log("IO Exception " + e.getMessage() + " waiting for client input " + getName() + " IP " + ipstr + "  [" + msg_from_client.toString() + "]");

                return;
             }

            // get reply from parser

            data = msg_from_client.toString();

            String msg_from_server = handler.handleMessage(data);


            try

             {


                if( msg_from_server != null )

                 {
                    if( Logger.LoggingOn ) Logger.log("connection", getName() + " :  SERVER RESPONSE length " + msg_from_server.length());
                    if( Logger.LoggingOn ) Logger.log("connection", getName() + msg_from_server + "\n");
                    msg_from_server += (char) 13;
                    msg_from_server += (char) 10;
                    client_out.write(msg_from_server.getBytes());
                    client_out.flush();
                    if( Logger.LoggingOn ) Logger.log(start_time, handler.errorName(), msg_from_server.length(), handler.messageType);
                 }
                else
                 {
                    if( Logger.LoggingOn ) Logger.log(" : IGNORING NULL MSG_FROM_CLIENT -- no response");
                }

             }

            catch( Exception e )
             {
                Logger.log(getName() + " IP " + ipstr + " : Exception while writing response: " + e.getMessage());
                return;
             } // end write catch block
         }
        catch( Throwable t )
         {
            Logger.log("LMS_Connection caught (fatal) Throwable");
            Logger.log(t);
         }

        finally
         {
            endConnection();
         }
     } // end run

    /** clean up & end the connection */

    synchronized void endConnection()
     {
        try

         {
            client.setSoLinger(true, SO_LINGER_TIMEOUT);
         }

        catch( Exception e )
         {
            Logger.log("Exception setting SoLinger");
         }

        if( Logger.LoggingOn ) Logger.log("Closed");

        if( client_in != null )
         {
            try
             {
                client_in.close();
             }
            catch( Throwable t )
             {
                Logger.log("Ignoring exception " + t.getMessage() + " while closing client-in stream ");
             }
         }

        client_in = null;

        if( client_out != null )
         {
            try
             {
                client_out.close();
             }
            catch( Throwable t )
             {
                Logger.log("Ignoring exception " + t.getMessage() + " while closing client-out stream ");
             }
         }

        client_out = null;

        try
         {
            client.close();
         }


        catch( Throwable t )
         {
            Logger.log("Ignoring exception " + t.getMessage() + " while closing client socket " + client);
         }

        client = null;

        // remove reference to myself in server 'connections' list

        server.removeConnection(this);

     }


 }
