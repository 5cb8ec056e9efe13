/*
 * Handles the outer LMS:Message element by reading its type attribute and loading the class of
 * that name from this package. It then switches the parser's content and error callbacks to that
 * new handler, which parses the rest of the request. The response comes from that handler, or from
 * an error response recorded while dispatching.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Internal;
import cl.LMS.responses.LMS_Response;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handler for the top-level "<LMS:Message>" element. */

class LMS_Message extends LMS_MessageHandler

 {
    protected String toDebugString()

     {
        return "LMS_Message - shouldn't see this?";
     }

    protected LMS_Response handleMessage()
     {
        if( msg_type_handler_d != null )
         {
            Logger.log("  > " + msg_type_handler_d.toDebugString());
            // Delegation comes first; a stored response is used only when no handler was created,
            // and with neither an internal error response is built.
            return msg_type_handler_d.handleMessage();
         }
        else if( response_d != null )

        // probably an error response

            return response_d;
        else
            return new LMS_Response(message_type_d, new LMS_Internal("No handler for message type"));

     }

    public void startElement(String uri,
                             String localName,
                             String elemName,
                             Attributes atts)

            throws SAXException

     {
        contents_d.reset();

        if( elemName.equals("LMS:Message") )

         {
            if( atts == null )
             {
                Logger.log("ERROR! No message-type attributes found for LMS_Message");
                response_d = new LMS_Response(message_type_d, new LMS_Internal("No message type specified!"));
                // Throwing ends the parse, but response_d already holds the error, so
                // handleMessage can still reply.
                throw new SAXException("No message type specified");
             }

            int cnt = atts.getLength();

            for( int i = 0; i < cnt; i++ )
             {
                String a = atts.getQName(i);

                String value = atts.getValue(i);

                if( a.equals("type") )

                 {
                    message_type_d = value;

                    // Load the handler class named by the message type and hand the parser over to it

                    try

                     {

                        // The class name is the type value prefixed with the package, e.g. type
                        // "Foo" loads cl.LMS.server.Foo; a missing class, a failed construction or
                        // a class that is not an LMS_MessageHandler all land in the catch below.
                        msg_type_handler_d =

                              (LMS_MessageHandler) Class.forName(

                                    "cl.LMS.server." + message_type_d).newInstance();

                        msg_type_handler_d.setParser(parser_d);

                        msg_type_handler_d.message_type_d = message_type_d;

                        // From here on the parser sends later events to the new handler, so this
                        // object sees nothing more of the document.
                        parser_d.setContentHandler(msg_type_handler_d);

                        parser_d.setErrorHandler(msg_type_handler_d);

                     }

                    catch( Exception e )

                     {
                        Logger.log("??? No java handler for message type " + message_type_d);
                        Logger.log(e);
                        response_d = new LMS_Response(message_type_d, new LMS_Internal("No java handler for message type"));
                     }
                 } // attrname = "type"

             } // for i < atts.getLength..
         } // else don't do nuthin', but don't worry about it either...
     }
 }
