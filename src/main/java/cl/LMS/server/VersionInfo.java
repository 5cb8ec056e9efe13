package cl.LMS.server;

import cl.utilities.Logging.Logger;

/**
 * A collection of utilities and information about client/server versioning.
 */
public class VersionInfo {


  public String versionString_d = null;
  public String updateZipURL_d = null;
  public String minimumVersion_d = null;
  public String maximumVersion_d = null;
  public String updateInfoURL_d = null;

  // offsets into String[] returned by splitVersionString
  public static final int YEAR_INDX  = 0;
  public static final int MAJOR_INDX = 1;
  public static final int MINOR_INDX = 2;
  

  // Simplest possible version check: compares both versions from
  // four characters before their first '.' onward.
  //
  // return true if serverVersion matches clientVersion. 
  public static boolean simpleVersionCheck
                (String serverVersion, String clientVersion) {
    try 
    {
        // With no '.' or fewer than four characters before it, substring throws and the check
        // returns false. A null argument also ends in false.
        int ndx1 = serverVersion.indexOf('.');
        int ndx2 = clientVersion.indexOf('.');
        // "LMS 2009.3.1" has its first '.' at 8, giving "2009.3.1"; the whole remainder is
        // compared.
        String serv = serverVersion.substring(ndx1 - 4);
        String clnt = clientVersion.substring(ndx2 - 4);

        if (Logger.LoggingOn)
           Logger.log("version","VersionInfo.simpleVersionCheck : server version '" 
                               + serv + "'  client version '" 
                               + clnt + "'");

        return (serv.equalsIgnoreCase(clnt));
    } catch (Exception e) {
        Logger.log("Exception trying to do simple version checks: "
                    + "server version '" 
                    + serverVersion + "'  client version '" 
                    + clientVersion + "'");
        return false;
    }
  }
  

  // Pull out the 3 tokens from an LMS version string:
  //     YEAR  (the four characters before the second-to-last '.')
  //     MAJOR
  //     MINOR
  // Returns null for a null, empty or unparsable string.

  public static String[] splitVersionString (String version_string) 
  {
    if (version_string == null || version_string.length() == 0) 
	return null;

    String info[] = new String[3];

    if (Logger.LoggingOn) 
        Logger.log("version","splitVersionString:  '" + version_string + "'");

    try
    {
        // For "LMS 2009.3.12": MINOR is "12", MAJOR is "3" and YEAR is "2009". With fewer than two
        // dots, or fewer than four characters before the second-to-last '.', a substring throws
        // and null is returned.
        int major_indx = version_string.lastIndexOf('.');
        info[MINOR_INDX] = version_string.substring(major_indx + 1);
        int year_indx = version_string.lastIndexOf('.',major_indx - 1);
        info[MAJOR_INDX] = version_string.substring(year_indx + 1, major_indx);
        info[YEAR_INDX] = version_string.substring(year_indx - 4, year_indx);

        if (Logger.LoggingOn)
        {
            Logger.log ("version","Version string : " + version_string
                        + "   YEAR= " + info[YEAR_INDX]
                        + "   MAJOR= " + info[MAJOR_INDX]
                        + "   MINOR= " + info[MINOR_INDX]
                       );
        }

      return info;

    } catch (Exception e) {
      Logger.log ("Exception " + e + " trying to split invalid "
                      + "client version string '"
                      + version_string + "'");
    }
    return null;
  }

  public static String generateMaximumVersion(String version) 
  {
    // The version must be splittable, since tokens[0] is used without a null check. "LMS
    // 2009.3.12" gives "2009.99.99"; text before the year is dropped.
    String[] tokens = splitVersionString(version);
    StringBuffer buf = new StringBuffer();
    buf.append(tokens[0]);
    buf.append(".99.99");
    return buf.toString();
  }

}
