package cl.LMS.server;

import cl.LMS.exception.LMS_StartupException;
import cl.LMS.responses.LMS_Response;
import cl.LMS.server.filedata.Startup;
import cl.utilities.Logging.Logger;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** <p>Parses and processes XML strings and returns XML strings in response.</p>
 * <p><tt>handleMessage</tt> returns <tt>null</tt> for a <tt>null</tt> or empty input.</p>
 */
public class XMLRequestHandler
{

   /**
    * Shared by every handler; calling initialize again replaces the pool.
    */
   private static ParserPool parser_pool_d = null;
   private XMLReader parser_d = null;
   private LMS_Response response_d = null;
	/**
	 * The name of the type of Message handled by this XMLRequestHandler.
	 */
	public String messageType = null;


public static void initialize () throws LMS_StartupException
{
	// Pool size comes from the REQUEST_POOL_SIZE system property and defaults to 1.
	int pool_size = Integer.getInteger ("REQUEST_POOL_SIZE",1).intValue();
	parser_pool_d = new ParserPool ("Request Parser Pool",pool_size);
}

public XMLRequestHandler() throws LMS_StartupException {

	// The first handler built initializes the pool if initialize was not called first.
	if (parser_pool_d == null) {
		XMLRequestHandler.initialize();
	}
}

public final String errorName()
{
    // Empty until a message has been processed successfully.
    if (response_d == null)
        return "";

    return response_d.errorName();
}

/**
 * The central routine that processes an XML request message and 
 * generates a response string to be sent back to the client.
 * 
 * @param message_string The request message string sent from the client
 * @return A response string suitable to be sent back to the client.
 */
public String handleMessage (String message_string)
{
	if (message_string == null ||
        message_string.length() == 0)
		return null;

    LMS_Message lms_message = null;

    lms_message = new LMS_Message();
    parser_d = parser_pool_d.getParser();
    lms_message.setParser(parser_d);
    parser_d.setContentHandler (lms_message);
    // The message object also receives parse errors, so it sees malformed input.
    parser_d.setErrorHandler (lms_message);

    try {
		parser_d.parse(new InputSource(new StringReader (message_string)));
        // A parser goes back to the pool only after a clean parse. After a failure it is dropped
        // and replaced, so a parser in an unknown state is never reused.
        parser_pool_d.releaseParser(parser_d);
        parser_d = null;

    } catch (Exception e) {
		Logger.log("Unexpected Exception while PARSING message ");
		Logger.log(message_string);
		Logger.log(e);
		parser_d = null;
		
		/* Get rid of this parser -- replace with another */
		parser_pool_d.replaceParser();
		
        return LMS_Response.generateErrorString(
            null,
            "Unexpected Parse exception while PARSING a message");
    }

    try {
        // Kept on the instance for errorName. messageType is set only when processing succeeds.
        response_d = lms_message.handleMessage();
		messageType = lms_message.getMessageType();
	} catch (Exception e) {
        Logger.log("Unexpected Exception while PROCESSING message ");
		Logger.log(e);
        return LMS_Response.generateErrorString(
            lms_message.getMessageType(),
            "Unexpected exception while PROCESSING a message :  " 
            + e.toString()
            + "<P><B>Please contact Acme Tutoring Support about this problem.</B>");
    }

    try {
		return response_d.getXMLResponseString();
    } catch (Exception e) {
        Logger.log("Unexpected Exception while PACKING RESPONSE ");
        Logger.log(e);
        return LMS_Response.generateErrorString(
            lms_message.getMessageType(),
            "Unexpected exception while constructing the RESPONSE to a message. This exception may not be fatal. "
            +"<P><B>Please contact Acme Tutoring Support about this problem.</B>");
    }
}


	public static void main(String[] args) {
		String message = "" + 
"<LMS:Message type=\"GenerateReport\" >"+
	"<LMS:Platform id=\"OSX\"  />" +
	"<LMS:School id=\"sample hs-10001\"  />"+
	"<LMS:Curriculum id=\"bridge-to-algebra\"  />"+
	"<LMS:Class id=\"teacher1-1st per-10000000001\"  />"+
	"<LMS:Report type=\"Class Skills Report\"  unit_id=\"picture-algebra-1\"  />"+
"</LMS:Message>";
		
		try {
			Logger.line();
			Logger.log("report request: \n\n" + message);
			Logger.line();
			
			Startup start = new Startup();
			// The server must be started before a handler is built, because handling needs the
			// initialized server state.
			start.setStartParameters(System.getProperty("LMS_SERVER_PORT"));
			
			start.initialize();
			
			XMLRequestHandler handler = new XMLRequestHandler();
			String output = handler.handleMessage(message);
			
			Logger.line();
			Logger.log("REPORT OUTPUT: \n\n" + output);
			Logger.line();
		}
		catch (Exception e) {
			Logger.log(e);
		}
			
	}
}
