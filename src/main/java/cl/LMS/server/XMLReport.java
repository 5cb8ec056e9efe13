package cl.LMS.server;

import cl.LMS.LMS_XML_Utils;

/**
 * Superclass for classes that generate XML-based reports.
 */
abstract class XMLReport  extends LMS_XML_Utils {

  protected StringBuffer buf = new StringBuffer();

  public XMLReport()
  {
  }


  protected abstract void packReportContents();
   

  /**
   * returns report as an XML string
   */
  public String getXMLReportString() {
    // buf is never cleared, so every call appends the contents again.
    packReportContents();
    return buf.toString();
  }
}
