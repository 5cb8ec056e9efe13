package cl.LMS;

import java.util.Date;

/**
 * <p>Description: Represents an event in the timeline of a unit.  This class may be
 * extended to define a child specific event.</p>
 */

public class ProtocolEvent extends TutorEvent {

    public String event_type_d = null;
    /**
     * Stays null until setOtherInfo is called.
     */
    public String otherinfo_d;

    /**
     * A protocol event of a given type. The time is handled by TutorEvent.
     */
    public ProtocolEvent( String time, String type ) {
        super( time );
        event_type_d = type;
    }

    public ProtocolEvent( Date time, String type ) {
        super( time );
        event_type_d = type;
    }

    public void setOtherInfo( String info ) {
        otherinfo_d = info;
    }

    public String getEventType( ) {
        return event_type_d;
    }

    public String getOtherInfo() {
        return otherinfo_d;
    }

    /**
     * Starts with a newline and tab so it can nest inside a subclass's output.
     */
    public String toString( ) {
        StringBuffer result = new StringBuffer( );

        result.append( "\n\tPROTOCOL EVENT: " );
        result.append( "\n\t" + super.toString( ) );
        result.append( "\n\tevent_type = " + event_type_d );
        result.append( "\n\tother_info = " + otherinfo_d );

        return result.toString( );
    }

}
