package cl.LMS.responses;

import cl.LMS.LMS_XML_Utils;
import cl.LMS.exception.LMS_Exception;
import cl.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;

/**
 * General LMS_Response object.  A response from the LMS carries the
 * name, code and message of an optional
 * <code>cl.LMS.exception.LMS_Exception</code>, which indicates
 * whether an operation has successfully taken place.  Each operation
 * in the LMS is modelled using a request/response pair.
 *<P>
 * Each type of response derives from this object.  Any specialized constructor
 * should call&nbsp;<code>super( )</code>&nbsp;with the appropriate parameters.  If the
 * response contains data, it should implement&nbsp;<code>packResponseContents( )</code>, which
 * creates the data portion of the XML document.
 */

public class LMS_Response extends LMS_XML_Utils
{

    /**
     * Default error string.  This is returned if the response can't be
     * made the usual way.  This is pre-formated as a MessageFormat string,
     * with the following parameters:<BR>
     *<code>
     * {0}: Message type
     *<BR>
     * {1}: Error message to report
     *</code>
     */

    static String DEFAULT_ERROR =
            "<LMS:Response type=\"{0}\" error_status=\"cl.LMS.exception.LMS_Internal\" error_msg=\"{1}\"> </LMS:Response>";

    private static final String UNKNOWN_MESSAGE = "Unknown message type";

    /**
     * Mesage type being processed.
     */

    protected String message_type_d = null;

    /**
     * Error name, used when in error status.
     */

    protected String error_name_d = null;

    /**
     * Error description, if available.
     */

    protected String error_msg_d = null;

    /**
     * Error code, if available.
     */

    protected String error_code_d = null;

    /**
     * True when the system property USE_RESPONSE_FILES is "true".
     * In this mode, every response reports LMS_OK and its contents are
     * read from a file named after the message type.
     */
    public static boolean use_test_files_d = Boolean.getBoolean("USE_RESPONSE_FILES");

    public final String errorName()
    {
        return error_name_d;
    }

    /**
     * Generates a standard error response string when the response
     * can't be made using the standard mechanism.
     *
     * @param message The type of message being reported.
     * @param error_msg The error that occurred when attempting to generate
     *      this message.
     */

    static public String generateErrorString( String message, String error_msg )
    {
        if ( message == null )
        {
            message = UNKNOWN_MESSAGE;
        }

        if ( error_msg == null )
        {
            error_msg = "";
        }

        // Prepare the desired items

        error_msg = StringUtils.replaceXMLEntities( error_msg );
        Object[] real_args = { message, error_msg };

        return MessageFormat.format( DEFAULT_ERROR, real_args );
    }


    /**
     * Creates the LMS_Response object containing the exception associated
     * with the operation.  The exception type and message are common to all
     * messages facilitating one exception gathering location.
     *
     * @param message_type The type being created
     * @param e An LMS_Exception or subtype,  if an error occurred.
     *  If a null is passed, an OK message is transferred
     */

    public LMS_Response(String message_type, LMS_Exception e)
    {
        message_type_d = message_type;

        if ( e != null )
        {
            error_name_d = e.getClass().getName();
            error_code_d = e.getErrorCode();
            String desc = e.getErrorDescription();
            String msg = e.getMessage();

            // If we have both properties, concatenate them with a
            // separating P tag

            if ( (msg != null) && (desc != null) )
            {
                error_msg_d = desc + "<P>" + msg;
            }

            // If no description, then just use attached message

            else if ( (desc == null) && (msg != null) )
            {
                error_msg_d = msg;
            }

            // If no message but there is a description, use just the description

            else if ( (desc != null) && (msg == null) )
            {
                error_msg_d = desc;
            }

            if ( error_msg_d != null )
            {
                error_msg_d = StringUtils.replaceXMLEntities( error_msg_d );
            }
        }
        else
        {
            error_name_d = "LMS_OK";
        }
    }

    /**
     * Returns a XML string representing this message.
     * @return A String containing the fully packed response.  It does *not* include any message size tag.
     */

    public String getXMLResponseString()
    {
        if ( message_type_d == null )
        {
            return generateErrorString( null, null );
        }

        StringBuffer xml_buff = new StringBuffer();

        xml_buff.append( "<" );
        xml_buff.append( "LMS:Response" );
        xml_buff.append( " " );
        xml_buff.append( "type" );
        xml_buff.append( "=\"");
        xml_buff.append( message_type_d );
        xml_buff.append( "\" ");

        // Pack appropriate attribute/value pairs if an error occurred.
        // If there is no exception, then the guts
        // of the message need to be packed

        xml_buff.append( "error_status" );
        xml_buff.append( "=\"");

        if( use_test_files_d )
        {
            xml_buff.append( "LMS_OK" );
            xml_buff.append( "\" ");
            xml_buff.append( ">" );
            read_guts_from_file( xml_buff );
        }
        else
        {
            xml_buff.append( error_name_d );
            xml_buff.append( "\" ");

            // If no error, pack the data.  If an error, pack the error.

            if ( (error_name_d != null) && ! error_name_d.equals("LMS_OK") )
            {
                if ( error_msg_d != null )
                {
                    xml_buff.append( "error_msg" );
                    xml_buff.append( "=\"");
                    xml_buff.append( error_msg_d );
                    xml_buff.append( "\" ");
                }
                if ( error_code_d != null )
                {
                    xml_buff.append( "error_code" );
                    xml_buff.append( "=\"");
                    xml_buff.append(error_code_d);
                    xml_buff.append( "\" ");
                }
                xml_buff.append( ">" );
            }
            else if ( (error_name_d == null) || error_name_d.equals( "LMS_OK" ) )
            {
                xml_buff.append( ">" );
                packResponseContents( xml_buff );
            }
        }

        xml_buff.append( "</" );
        xml_buff.append( "LMS:Response" );
        xml_buff.append( ">" );
        return xml_buff.toString();


    }

    //********************************************************************
    //
    //  method: packResponseContents
    //
    //  input: xml_buff the string buffer to append contents to
    //
    //  functionality: packs the contents of the document into an
    //    XML string buffer.
    //
    //  Default implementation does nothing.
    //********************************************************************

    protected void packResponseContents( StringBuffer xml_buff)
    {
    }

    private void read_guts_from_file( StringBuffer xml_buff )
    {

        File f = new File( message_type_d );
        if ( !f.exists() )
        {
            return;
        }

        try( BufferedReader br = new BufferedReader( new FileReader( f ) ) )
        {
            String str = br.readLine();
            while( str != null )
            {
                xml_buff.append( str );
                xml_buff.append( "\n" );
                str = br.readLine();
            }
        }
        catch( Exception e )
        {

        }

        return;
    }

}
