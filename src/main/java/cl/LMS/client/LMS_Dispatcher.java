package cl.LMS.client;

import cl.LMS.exception.LMS_TransmissionFailure;

/** Handles sending requests (XML) to LMS Server and gets back results, which
    will also be XML.  Depending on whether this is a local or network
    connection, there are different ways of sending over to the server, 
    although both sub-classes will always have a transmitMessage method which
    takes an XML string and gets back an XML string response.

    we need separate ones for networked and local

 */
public abstract class LMS_Dispatcher {


    //return server's response message
    public abstract String transmitMessage(String xml_msg) 
	throws LMS_TransmissionFailure;

    //attempts to establish connection to server (nothing done if local).
    public abstract void openConnection() throws LMS_TransmissionFailure;

    //close connection to server (nothing done if local).

    public abstract void closeConnection();

    //for network, nothing done.
    public abstract void sendShutdown();

    //cannot create one of these.  Must create one of subclasses.
    protected LMS_Dispatcher() {}
}
