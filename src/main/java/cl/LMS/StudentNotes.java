/*
 * Extends a protocol event with the id of the instructor who wrote it and optional note text set
 * after construction through setNote; both constructors pass the time and type straight to the
 * parent.
 */
package cl.LMS;

import java.util.Date;

/**
 * <p>Description: Represents a note in the timeline of a unit.</p>
 */

public class StudentNotes extends ProtocolEvent {

    public String note_d = null;
    public String instructor_id_d;

    public StudentNotes(String time, String type, String instructor ) {
        super(time, type);
        instructor_id_d = instructor;
    }

    public StudentNotes (Date time, String type, String instructor ) {
        super(time, type);
        instructor_id_d = instructor;
    }

    public void setNote( String note ){
        note_d = note;
    }

    public String getNote( ) {
        return note_d;
    }

    public String getInstructorId( ) {
        return instructor_id_d;
    }

    public String toString( ) {
        StringBuffer result = new StringBuffer( );
        result.append( "STUDENT NOTE: ");result.append( super.toString( ) );
        result.append( "\n\tinstructor = " );result.append( instructor_id_d );
        // A missing note prints as "NULL", unlike a missing instructor id, which StringBuffer
        // prints as "null".
        result.append( "\n\tnote: " );result.append( note_d != null ? note_d : "NULL" );

        return result.toString( );
    }

}
