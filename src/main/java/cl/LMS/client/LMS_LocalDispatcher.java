/*
 * Serves each message in-process: the XML string goes straight to a new XMLRequestHandler and its
 * reply is returned, with no connection to open or close.
 */
package cl.LMS.client;

import cl.LMS.exception.LMS_StartupException;
import cl.LMS.exception.LMS_TransmissionFailure;
import cl.LMS.server.LMS_Server;
import cl.LMS.server.XMLRequestHandler;
import cl.utilities.Logging.Logger;

public class LMS_LocalDispatcher extends LMS_Dispatcher {


    public void openConnection() {}
    public void closeConnection() {}
    
    /**
     * Synchronized, so one message is handled at a time per dispatcher.
     */
    public synchronized String transmitMessage(String xml_msg) 
	throws LMS_TransmissionFailure {
	try {
	    if (Logger.LoggingOn) {
                Logger.log("Client sending msg: \n" + xml_msg);
            }

	    XMLRequestHandler req_handler = new XMLRequestHandler();
	    String response = req_handler.handleMessage(xml_msg);

            if (Logger.LoggingOn) {
                Logger.log("Server sent response: \n" + response);
            }

	    return response;
	} catch (LMS_StartupException e) {
	    Logger.log("LMS_Server threw Startup exception " + e.getMessage());
	    Logger.log(e);

	    throw new LMS_TransmissionFailure(e.getMessage());
	}
    }

    public void sendShutdown() {
	Logger.log("Local dispatcher invoking SHUTDOWN of LMS Servers");
	LMS_Server.shutdownAllLMSServers();
    }
}
