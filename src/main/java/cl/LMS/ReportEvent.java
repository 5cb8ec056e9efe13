/*
 * Pairs a time, handed to the parent event, with a class id and a label; the two constructors
 * differ only in taking the time as a string or a Date.
 */
package cl.LMS;

import java.util.Date;

/**
 * <p>Description: Represents a report event for a class, with a label.</p>
 **/


public class ReportEvent extends TutorEvent {

  public String label_d = null;
  public String class_id_d = null;

  public ReportEvent(String time, String class_id, String label) {
    super(time);
    class_id_d = class_id;
    label_d = label;
  }

  public ReportEvent(Date time, String class_id, String label) {
    super(time);
    class_id_d = class_id;
    label_d = label;
  } 

  /**
   * The class id is reachable only here and through the public field, since no getter exists.
   */
  public String toString( ) {
    StringBuffer result = new StringBuffer( );
    result.append( "\n\tREPORT EVENT: " );
    result.append( "\n\t" + super.toString( ) );
    result.append( "\n\tclass_id = " + class_id_d );
    result.append( "\n\tlabel    = " + label_d );
    return result.toString( );
    }

    public String getLabel( ) {
	return label_d;
    }
}
