package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.responses.CheckApplicationVersion_R;
import cl.LMS.responses.LMS_Response;
import cl.common.PlatformType;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//===========================================================================
class CheckApplicationVersion         
  extends LMS_MessageHandler
{
  //  SAX Parse fields:
  //   ClientData
  //   Platform
   private PlatformType                  platform_d           = null;

   /**
    * These are filled from the ClientData element. A missing attribute leaves the value null.
    */
   private String  version_d                = null;
   private String  directory_d              = null;
   private boolean is_remote_client_d       = false;

//==========================================================================
String _debug_attrs;   
/**
 * _debug_attrs is "bin" when the directory is null or "bin"; otherwise it holds the full attribute
 * list.
 */
protected String
toDebugString()
{
  // Make a string representation of this transaction for debug log file:
  StringBuffer sb = new StringBuffer();
  sb.append("CheckApplicationVersion (");
  sb.append( _debug_attrs );
  sb.append(")");
  return sb.toString();
}

/**
 * Handle a message of this type.
 * It does the operation of this transaction, then builds the
 * associated Response object and returns it.
 *<p>
 * Manages the start, commit, and abort of its transaction.
 *<p>
 * This method does not throw exceptions; errors are
 * included in the generated Response object sent back to the client.
 * @return Response object... the response to the message that this method handled.
 */
//==========================================================================
protected LMS_Response
handleMessage()
{
   // Only a read transaction is needed, because the store is used solely to load the server
   // version.
   ILMS_Transaction t = transaction_handler_d.getReadTransaction();
   VersionInfo serverVer    = null;

   try
   {
      t.startTransaction();
      serverVer = this.curriculum_manager_d.loadServerVersion( t, directory_d, platform_d );
   }
   catch ( LMS_Exception ex )
   {
      t.abortTransaction();
      transaction_handler_d.releaseTransaction( t );
      t = null;
      CheckApplicationVersion_R res =
         new CheckApplicationVersion_R(message_type_d,ex);
      return res;
   }
   // The commit comes before the comparison because nothing after this point touches the store.
   t.commitTransaction();
   transaction_handler_d.releaseTransaction( t );
   t = null;

   CheckApplicationVersion_R res;

    // Check for no version info at all, just pass back null.
   if ( ( serverVer == null ) || ( serverVer.versionString_d == null ) )
   {
        Logger.log("Server Verion is NULL !!!");
        res = new CheckApplicationVersion_R(message_type_d,  null);
        return res;
   }

    
    // EASY CASE: client = server :
    if ( VersionInfo.simpleVersionCheck( serverVer.versionString_d ,version_d ) )
    {
        res = new CheckApplicationVersion_R(message_type_d,  null);
        return res;
    }

    if (Logger.LoggingOn)
    {
      Logger.log("version", "Client version: '" + version_d + "'");
      Logger.log("version", "Server version: '" + serverVer.versionString_d + "'");
      Logger.log("version", "Server minimum: '" + serverVer.minimumVersion_d + "'");
      Logger.log("version", "Server maximum: '" + serverVer.maximumVersion_d + "'");
    }


    // A version string that cannot be split gets the "BCV" code. Indices 0 to 2 below are the only
    // components compared. Each pair is compared as numbers (as text if either is not a number).
    String[] clientch     = VersionInfo.splitVersionString( version_d );
    if ( clientch == null )
    {
      res = new CheckApplicationVersion_R(message_type_d, "BCV",
                                          ExceptionKeys.getFormattedString(
                                   "Exception.BadClientVersionString.message",
                                   new Object [] { version_d} ), null, null);
      return res;
    }

    String[] minch    = VersionInfo.splitVersionString( serverVer.minimumVersion_d );
    String[] maxch    = VersionInfo.splitVersionString( serverVer.maximumVersion_d );
    // A missing or unsplittable limit does not bound the client.
    if ( minch == null ) minch = clientch;
    if ( maxch == null ) maxch = clientch;

    int  cminc = comparePart( clientch[0], minch[0] );
    int  cmini = comparePart( clientch[1], minch[1] );
    int  cminp = comparePart( clientch[2], minch[2] );
    int  cmaxc = comparePart( clientch[0], maxch[0] );
    int  cmaxi = comparePart( clientch[1], maxch[1] );
    int  cmaxp = comparePart( clientch[2], maxch[2] );

    String code    = null;
    String message = null;
    String url     = null;
    String zip_url = null;

    // This branch is taken when the client is at or above the minimum. The components are tested
    // most significant first.
    if ( cminc > 0 || ( cminc == 0 && ( cmini > 0 || ( cmini == 0 && cminp >= 0 ))))
    {

        // The client lies within [minimum, maximum] but is not equal to the server version, so it
        // must update. Remote clients get "RVM" with the info URL only. Local clients get "LVM"
        // with the zip URL as well.
        if (cmaxc < 0 || ( cmaxc == 0 && ( cmaxi < 0 || ( cmaxi == 0 && cmaxp <=0 ))))
        {

            // Easy-- version update needed by client
            if ( is_remote_client_d )
            {
              Logger.log("VERSION MISMATCH:  sending back REMOTE ACCESS version error message");
              code       = "RVM";
              url       =   serverVer.updateInfoURL_d;
              message    = ExceptionKeys.getFormattedString( "Exception.RemoteVersionMismatch.message",
                                            new Object [] { url } );
            }
            else
            {
              Logger.log( "VERSION MISMATCH w UPGRADE : non-remote, require update");
              code       = "LVM";
              url      = serverVer.updateInfoURL_d;
              zip_url  = serverVer.updateZipURL_d;
              message   = ExceptionKeys.getFormattedString( "Exception.VersionMismatch.message",
                                            new Object [] { url } );
            }
        }
        else
        {
            // The client is above the maximum.
            Logger.log( "INVALID VERSION:  Client version (" + version_d + "} > maximum version (" + serverVer.versionString_d + ")" );

            code       = "FVM";
            message    = ExceptionKeys.getString( "Exception.ClientIsNewer.message" );
        }
    }
    else
    {
        // The client is below the minimum. The message points to the update info URL.
        Logger.log( "INVALID VERSION:  Client version (" + version_d + "} < minimum version (" + serverVer.minimumVersion_d + ")" );

        code       = "FVM";
        message    = ExceptionKeys.getFormattedString( "Exception.ServerIsNewer.message",
                                           new Object [] { serverVer.updateInfoURL_d } );
    }

    res = new CheckApplicationVersion_R(message_type_d,code,message,zip_url,null);
    return res;
}

//==========================================================================
// Compares two version parts as numbers, so "10" ranks above "9"; as text if either is not one.
private static int
comparePart( String a, String b )
{
   try
   {  return Long.compare( Long.parseLong( a ), Long.parseLong( b ) );   }
   catch ( NumberFormatException e )
   {  return a.compareTo( b );   }
}

//==========================================================================
public void
startElement ( String uri, String localName, String qName, Attributes atts )
  throws SAXException
{
    contents_d.reset();

   if ( qName.equals("LMS:Platform") )
   {  platform_d  = PlatformType.create( atts.getValue("id")   );   }
   else if ( qName.equals("LMS:ClientData") )
   {  directory_d = atts.getValue("directory");
      version_d   = atts.getValue("version");
      // A missing value, or any value other than "true" in any case, gives false.
      is_remote_client_d  = Boolean.valueOf(atts.getValue("remote_access")).booleanValue();

      if ( (null != directory_d) &&  !directory_d.equalsIgnoreCase("bin"))
           _debug_attrs = attributes2string(atts);
      else  _debug_attrs = "bin";
   }
}

}
