/*
 * Base SAX handler for LMS request parsing. Character events are buffered into a shared writer
 * that subclasses read and reset around elements. Parse warnings and errors are logged with a
 * short file, line and column location, while fatal errors are logged and rethrown so parsing
 * stops. Element and prefix callbacks are empty, so subclasses override only what they need;
 * helpers turn attributes into a readable string and escape text for XML output.
 */
package cl.LMS.server;

import cl.utilities.Logging.Logger;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class LMSDefaultHandler extends DefaultHandler

 {
    /**
     * Reader driving this handler; subclasses pass it on so a nested handler can take over the
     * content and error callbacks.
     */
    protected XMLReader parser_d = null;
    /**
     * Accumulates text across successive characters() calls, since SAX may split one text node
     * into several chunks; nothing here clears it, so handlers reset it at each element start.
     */
    protected CharArrayWriter contents_d = new CharArrayWriter();
    protected boolean canonical_d = false; // normalize() param
    protected Locator locator_d; // SAX Locator for error messages

    public String attributes2string(Attributes attr)
     {
        StringBuffer sb = new StringBuffer();
        int len = attr.getLength();
        for( int i = 0; i < len; i++ )
         {
            // The separator goes only between pairs, so attributes a=1 and b=2 give "a=1, b=2",
            // and no attributes give an empty string.
            if( i != 0 ) sb.append(", ");
            sb.append( attr.getQName(i) );
            sb.append("=");
            sb.append( attr.getValue(i) );
         }
        return sb.toString();
     }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException

     {}

    public void endPrefixMapping(String prefix)
        throws SAXException

     {}

    public void startDocument ()

     {}

    public void startElement (String uri, String lName, String qName, Attributes attrs)
        throws SAXException

     {}

    public void characters (char ch[], int start, int length)

     { contents_d.write(ch, start, length);}

    /**
     * Whitespace is kept as ordinary text rather than dropped.
     */
    public void ignorableWhitespace (char ch[], int start, int length)

     { this.characters(ch, start, length);}

    public void endElement (String uri, String localName, String qName)

     {}

    public void warning (SAXParseException e)
     {
        Logger.log("[SAX Warning] "
                           + getLocationString(e) + ": "
                           + e.getMessage());
     }

    public void error (SAXParseException e)
     {
        Logger.log( "[SAX Error] "
                            +getLocationString(e) + ": "
                            +e.getMessage());

     }

    public void fatalError (SAXParseException e)
            throws SAXException

     {
        Logger.log( "[SAX Fatal Error] "
                            +getLocationString(e) + ": "
                            +e.getMessage());
        // Rethrowing aborts the parse, whereas warning and error only log, so parsing continues
        // past them.
        throw e;

     }

    /** Normalize a string. */

    protected String normalize(String s)
     {
        StringBuffer str = new StringBuffer();

        // A null input yields an empty string instead of failing.
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++)
         {
            char ch = s.charAt(i);
            switch (ch)
             {
                case '<':
                 {
                    str.append("&lt;");
                    break;
                 }
                case '>':
                 {
                    str.append("&gt;");
                    break;
                 }
                case '&':
                 {
                    str.append("&amp;");
                    break;
                 }
                case '"':

                 {
                    str.append("&quot;");
                    break;
                 }
                case '\r':
                case '\n':

                 {
                    // In canonical mode a line break becomes a numeric reference, e.g. '\n' gives
                    // "&#10;"; otherwise the case falls through to default and the raw character
                    // is kept.
                    if (canonical_d)
                     {
                        str.append("&#");
                        str.append(Integer.toString(ch));
                        str.append(';');
                        break;
                     } // if canonical

                    // else, default approach
                 }
                default: str.append( ch);
             }
         }

        return str.toString();
     }

    /** Returns a string of the location. */

    protected String getLocationString(SAXParseException ex)
     {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if (systemId != null)
         {
            int index = systemId.lastIndexOf('/');
            if (index != -1)
                systemId = systemId.substring(index + 1);
            str.append(systemId);
         }
        str.append("  line:");
        str.append(ex.getLineNumber());
        str.append("  column:");
        str.append(ex.getColumnNumber());

        return str.toString();

     }
    /**
     * Stores the locator that the parser passes in before
     * any of the real SAX callbacks are called.
     */

    public void setDocumentLocator (Locator locator)
     {
        locator_d = locator;
     }     

 }
