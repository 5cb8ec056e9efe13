/*
 * Records the outcome of one tutored problem: unit, section and problem ids, a status string, a
 * total time, and counts of restarts, hints, errors and their unique variants. One constructor
 * takes every count as text and converts it with the inherited conversion helpers. The other takes
 * already-typed values and a Date. toString prints every field except the data-issue flag, after
 * the parent's text.
 */
package cl.LMS;

import java.util.Date;

public class ProblemEvent extends TutorEvent {
    public String unit_id_d;
    public String section_id_d;
    public String problem_id_d;
    public String status_d;
    public int restart_count_d;
    public long total_time_d;
    public int total_hints_d;
    public int total_errors_d;
    public int total_unique_hints_d;
    public int total_unique_errors_d;
    /**
     * Only the string constructor sets this; the typed constructor leaves it at its default of
     * false.
     */
    public boolean data_issue_d;

    /**
     * Used when fields arrive as text; the time string goes to the parent, and the counts are
     * converted by the inherited convert_to_int and convert_to_long.
     */
    public ProblemEvent( String time, String unit_id, String section_id,
        String problem_id, String status, String restarts, String total_time,
        String total_hints, String total_errors, String total_unique_hints,
        String total_unique_errors, String data_issue) {

        super( time );

        status_d = status;
        unit_id_d = unit_id;
        section_id_d = section_id;
        problem_id_d = problem_id;
        restart_count_d = convert_to_int( restarts );
        total_time_d = convert_to_long( total_time );
        total_hints_d = convert_to_int( total_hints );
        total_errors_d = convert_to_int( total_errors );
        total_unique_hints_d = convert_to_int( total_unique_hints );
        total_unique_errors_d = convert_to_int( total_unique_errors );
        // A null flag means false; otherwise Boolean.valueOf ignores case, so "TRUE" gives true
        // while "yes" or "1" give false.
        data_issue_d = ( data_issue == null ? false : Boolean.valueOf( data_issue ).booleanValue( ) );
    }

    /**
     * Typed counterpart for events built in code; values are stored exactly as given with no range
     * checks, so a negative count passes straight through.
     */
    public ProblemEvent( Date time, String unit_id, String section_id,
        String problem_id, String status, int restarts, long total_time,
        int total_hints, int total_errors,
        int total_unique_hints, int total_unique_errors) {

        super( time );

        status_d = status;
        unit_id_d = unit_id;
        section_id_d = section_id;
        problem_id_d = problem_id;
        restart_count_d = restarts;
        total_time_d = total_time;
        total_hints_d = total_hints;
        total_errors_d = total_errors;
        total_unique_hints_d = total_unique_hints;
        total_unique_errors_d = total_unique_errors;
        }

    public String getUnitId() {
        return unit_id_d;
    }

    public String getSectionId() {
        return section_id_d;
    }

    public String getProblemId( ) {
        return problem_id_d;
    }

    public String getStatus( ) {
        return status_d;
    }

    public int getRestartCount( ) {
        return restart_count_d;
    }

    public long getTotalTime( ) {
        return total_time_d;
    }

    public int getTotalHints( ) {
        return total_hints_d;
    }

    public int  getTotalUniqueHints() {
        return total_unique_hints_d;
    }

    public int getTotalErrors( ) {
        return total_errors_d;
    }

    public int getTotalUniqueErrors( ) {
        return total_unique_errors_d;
    }

    /**
     * Multi-line dump for logging; data_issue_d has no getter and is not printed here either.
     */
    public String toString( ) {
        return( new StringBuffer( ).append( "PROBLEM EVENT: " ).append( "\n\t" ).
            append( super.toString( ) ).append( "\n\tunit_id    = " ).append( unit_id_d ).
            append( "\n\tsection_id = " ).append( section_id_d ).
            append( "\n\tproblem_id = " ).append( problem_id_d ).
            append( "\n\tstatus     = " ).append( status_d ).
            append( "\n\thints      = " ).append( total_hints_d ).
            append( "\n\terrors     = " ).append( total_errors_d ).
            append( "\n\ttotal time = " ).append( total_time_d ).
            append( "\n\ttotal unique errors = " ).
            append( total_unique_errors_d ).
            append( "\n\ttotal unique hints = " ).
            append( total_unique_hints_d ).
            append( "\n\trestart count = " ).
            append( restart_count_d ).
            toString( ) );

    }
}
