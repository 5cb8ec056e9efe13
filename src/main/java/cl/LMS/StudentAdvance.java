/*
 * Captures a status change for one problem within a unit and section: problem, activity and
 * advance status strings alongside the three ids. The string constructor sets everything at once.
 * The Date constructor sets only the ids, so the three statuses stay null until the matching
 * setters are called.
 */
package cl.LMS;

import java.util.Date;

/**
 * <p>Description: Represents a change of a student's problem, activity
 * and advance status.</p>
 */

public class StudentAdvance extends TutorEvent {

    public String problem_status_d;
    public String activity_status_d;
    public String advance_status_d;
    public String unit_id_d;
    public String section_id_d;
    public String problem_id_d;

    /**
     * Statuses come first and ids last here, the reverse of the Date constructor's ids-only order,
     * so argument order matters when switching between them.
     */
    public StudentAdvance(String time, String problem_status, String activity_status,
        String advance_status, String unit_id, String section_id,
        String problem_id ) {

        super( time );
        problem_status_d = problem_status;
        activity_status_d = activity_status;
        advance_status_d = advance_status;
        unit_id_d = unit_id;
        section_id_d = section_id;
        problem_id_d= problem_id;
    }

    /**
     * Leaves all three statuses null; call setProblemStatus, setActivityStatus and
     * setAdvanceStatus before reading or printing them.
     */
    public StudentAdvance(Date time, String unit_id, String section_id, String problem_id) {

        super(time);

        unit_id_d = unit_id;
        section_id_d= section_id;
        problem_id_d= problem_id;
    }

    public void setProblemStatus( String status) {
        problem_status_d = status;
    }

    public void setActivityStatus( String status) {
        activity_status_d = status;
    }

    public void setAdvanceStatus( String status) {
        advance_status_d = status;
    }

    public String getProblemStatus( ) {
        return problem_status_d;
    }

    public String  getActivityStatus( ) {
        return activity_status_d;
    }

    public String getAdvanceStatus() {
        return advance_status_d;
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
    /**
     * The parent text follows the heading with no separating newline, and any unset status prints
     * as "null".
     */
    public String toString( ) {
        StringBuffer result = new StringBuffer( );

        result.append( "\n\tSTUDENT ADVANCE:" );
        result.append( super.toString( ) );
        result.append( "\n\tunit id = " );result.append( unit_id_d );
        result.append( "\n\tsection id = " );result.append( section_id_d);
        result.append( "\n\tproblem id = " );result.append( problem_id_d );
        result.append( "\n\tproblem_status = " );result.append( problem_status_d );
        result.append( "\n\tactivity status = "); result.append( activity_status_d );
        result.append( "\n\tadvance status = " ); result.append( advance_status_d );
        return result.toString( );
    }
}
