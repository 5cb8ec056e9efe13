/*
 * Builds XML progress, statistics and skills-alert reports for students and classes from each
 * student's stored history records. Most student reports first call process_student_history, which
 * walks the history and sends each record to a process overload. The walk can start at the latest
 * matching report marker or Transfer note instead of the beginning. These overloads fill shared
 * fields: student_stats_d (UnitStats entries, each holding SectionStats), note_stats_d and the
 * current unit and section cursors. An inner report class then reads those fields when it packs
 * its XML, so history must be processed before the report object is built. Class totals go into
 * class_stats_d when accumulate_stats_d is set, and class skills reports use a separate walk that
 * fills _section_to_sectionskills_map.
 */
package cl.LMS.server;

import cl.LMS.LMS_Constants;
import cl.LMS.ProblemEvent;
import cl.LMS.ProtocolEvent;
import cl.LMS.ReportEvent;
import cl.LMS.StudentAdvance;
import cl.LMS.StudentNotes;
import cl.LMS.StudentSkillEvent;
import cl.LMS.exception.LMS_BadCurriculum;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Section;
import cl.common.CL_Skill;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.common.PlatformType;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * All report generators share the mutable fields below, and each history walk overwrites the
 * current student's stats and cursors, so calls interleaved on one instance would mix their data.
 */
abstract public class TT_LMS_Reports
extends LMS_MessageHandler
{
    protected String            report_type_d;
    protected CL_School         school_d;
    protected String            unit_id_d;
    /**
     * Supplies the class id that report markers must match in report_since, and the curriculum and
     * student lists walked by SchoolSummaryReport; it must be set before either runs.
     */
    protected CL_Class          class_d;
    protected CL_Student        cur_student_d;
    /**
     * When non-null, process_student_history starts at the most recent ReportEvent with this
     * marker's label and class_d's id, or at the most recent Transfer note, whichever a backwards
     * walk meets first; when null, the whole history is read.
     */
    protected CL_ReportMarker   marker_d = null;
      /** is list of CL_Student objects for Class and History report */
    protected List              student_list_d;

    

    /**
     * When true, process_student_history folds each summarized UnitStats into class_stats_d, which
     * resetClassStats must have created beforehand; SchoolSummaryReport turns it off before each
     * of its walks.
     */
    protected boolean           accumulate_stats_d = false;
    /**
     *  student_stats_d is a List of UnitStat
     *  these are the stats for the current student
     */
    protected List              student_stats_d;    
    /**
     * NoteStats entries for the current student, in history order; rebuilt by
     * initialize_stats_variables and printed by DetailedStudentReport after the unit elements.
     */
    private List                note_stats_d;
    /**
     * One ClassStats per unit, in order of first appearance; stays null until resetClassStats, and
     * initialize_stats_variables leaves it alone so totals build up across students.
     */
    private List                class_stats_d;  // is a List of ClassStats
    
    /**
     * Cursors to the UnitStats and SectionStats receiving the current records; each is null while
     * the latest unit or section id could not be found in the curriculum.
     */
    private UnitStats           cur_u_stats_d;
    private SectionStats        cur_s_stats_d;
    /**
     * cur_c_d is the curriculum of the walk. cur_u_d and cur_s_d are the unit and section of the
     * last resolved record, which reports read after the walk as the student's position.
     * processCompletedSectionSkillEvents also overwrites cur_s_d.
     */
    protected CL_Curriculum     cur_c_d; 
    protected CL_Unit           cur_u_d;
    protected CL_Section        cur_s_d;
    
    /**
     * Added as a note when an advance record carries the "End Curriculum" problem status.
     */
    private static final String COMPLETED_NOTE = "** Curriculum Completed !!! ** ";
    
    protected PlatformType clientPlatform = null;

    /** map of upper-cased section id to SectionSkills object for that section. */
    protected HashMap _section_to_sectionskills_map;
    
    public TT_LMS_Reports() 
    {
        // Callers fill this before class-level reports; an empty list yields reports with no
        // students, and the curriculum progress report then has all counts at zero.
        student_list_d = new ArrayList();
    }
    
    protected String generate_class_summary_report()
    {
        // Reads only student_list_d and each student's stored status for curriculum_d; no history
        // is loaded.
        return new ClassSummaryProgressReport().getXMLReportString();
    }

    protected String generate_curriculum_progress_report()
    {
        // Counts students by their current unit in curriculum_d, using stored status only, and
        // passes the tally to CurriculumProgressReport.
        List units = curriculum_d.getUnits();

        // One slot per unit plus a final slot for students who finished; with 3 units, slots 0 to
        // 2 count students in each unit and slot 3 counts completed students.
        int[] student_count = new int[ units.size() + 1 ];
        Arrays.fill( student_count, 0 );
        int completed_num = units.size();
        int missing_data = 0;
        for ( Iterator iter = student_list_d.iterator(); iter.hasNext(); )
        {
            CL_Student student = (CL_Student) iter.next();
            CL_StudentStatus stat = student.getStudentStatus( curriculum_d );
            // A student with no status for this curriculum is counted in missing_data and placed
            // in no slot.
            if ( stat == null )
            {
                Logger.log( "report", "\n???  student "
                                    + student.getLogin() 
                                    + " has no status for this curriclum" );
                missing_data++;
                continue;
            }
            CL_Unit unit = stat.getCurrentUnit();
            int unit_num;
            // A missing current unit is treated the same as a completed curriculum, so both land
            // in the final slot.
            if ( unit == null || stat.completed() )
            {
                unit_num = completed_num;
            }
            else
            {
                // findUnitPosition gives the zero-based index matching the units list, which
                // CurriculumProgressReport prints as index plus one.
                unit_num = curriculum_d.findUnitPosition( unit );
            } 
            student_count[unit_num]++;
        }
        return new CurriculumProgressReport(units, 
                                            student_count, 
                                            missing_data).getXMLReportString();
    }

    /**
     * Loads and processes the student's history first, because DetailedStudentReport only reads
     * the stats and notes that processing leaves in the shared fields.
     */
    protected String generate_student_report( ILMS_Transaction trans,
                                              CL_Student student  )
    {
        Logger.log( "report", "Generating detailed student report" );

        process_student_history( trans, student );

        return new DetailedStudentReport( student ).getXMLReportString();

    }

    /**
     * Same order as the detailed report: history first, then UnitSummaryReport reads
     * student_stats_d.
     */
    protected String generate_unit_summary_report( ILMS_Transaction trans,
                                                   CL_Student student )
    {
        Logger.log( "report", "Generating student unit summary report" );

        process_student_history( trans, student );

        return new UnitSummaryReport( student ).getXMLReportString();

    }

    /**
     * Builds a summary of each student's position and totals for every
     * active curriculum of the class, using each student's history.
     * To generate the more extensive student report,
     * the client must call generate_student_report()
     */
    protected String generate_school_summary_report( ILMS_Transaction trans, 
                                                     CL_Class clc )
    {
        // SchoolSummaryReport does its own history walks, one per student per active curriculum of
        // class_d, so nothing needs processing beforehand.
        return new SchoolSummaryReport( trans ).getXMLReportString();
    }

    /** generate a report of student skills which did not achieve mastery
     */
    protected String generate_skills_report( ILMS_Transaction trans, CL_Student student )
    {
        // Processing attaches each skill event to the section stats it fell in, which
        // SkillsAlertReport then filters by mastery.
        Logger.log( "report", "Generating skills report" );

        process_student_history( trans, student );

        return new SkillsAlertReport( student ).getXMLReportString();

    }
    
    /**
     *  generate a report(s) of section skills skills which did not achieve mastery for any 
     *  student. return List of XML strings 
     */
    protected List generate_class_skills_report( ILMS_Transaction trans, CL_Unit unit ) 
    {
        // Rebuilt on every call. LinkedHashMap keeps sections in the order they were first
        // flushed, so the returned reports follow that order.
        _section_to_sectionskills_map = new LinkedHashMap();
        for (Iterator students_itr = student_list_d.iterator(); students_itr.hasNext();) {
            // Each student's skill events for the unit are merged into the shared map before any
            // report is built, so counts cover the whole student list.
            cur_student_d = (CL_Student) students_itr.next();
            process_student_skills_for_unit( trans, cur_student_d, unit );
        }
        List reports = new ArrayList();
        for (Iterator section_itr = _section_to_sectionskills_map.entrySet().iterator(); section_itr.hasNext();) {
            Map.Entry e = (Map.Entry) section_itr.next();
            SectionSkills section_skills = (SectionSkills) e.getValue();
            // One XML string per section; a unit where no student left any section with skill
            // events yields an empty list.
            reports.add(new ClassSkillsAlertReport(unit, section_skills).getXMLReportString());
        }
        return reports;
    }

    /**
     *  keep track of skill data for specific student
     */
    protected void trackSkill(String section_id, 
                              String skill_id, 
                              CL_Student student, 
                              StudentSkillEvent student_event,
                              boolean about_to_change_section) 
    {
       Logger.log("report",  
                  "tracking skill " + skill_id + " for student " + student.getId() 
                  + "  mastery level " + student_event.getPKnow() );
       // Upper-casing the key merges section ids that differ only in case, such as "s1" and "S1".
       section_id = section_id.toUpperCase();
       
       SectionSkills section_skills = (SectionSkills) _section_to_sectionskills_map.get(section_id);
       if (section_skills==null) {
           // The new entry takes cur_s_d, which processCompletedSectionSkillEvents has just loaded
           // for this section id.
           section_skills = new SectionSkills(cur_s_d);
           _section_to_sectionskills_map.put(section_id, section_skills);
       }
       
       section_skills.trackSkill(skill_id, student, student_event);
       // The caller passes true only for the first event of each flushed buffer, so a student adds
       // one to the section's count per buffer that holds at least one skill event.
       if (about_to_change_section) {
           section_skills.incrementCompletedCount();
       }
       
    }
    /**
     * Walks one student's history, buffers skill events that fall inside the wanted unit, and
     * flushes the buffer for a section when a StudentAdvance names a different section. For
     * example, Advance(U1,S1), skill a, skill b, Advance(U1,S2), skill c, Advance(U2,S1) flushes
     * S1 with a and b, then S2 with c, then stops at U2. Events buffered after the last advance
     * are never flushed, so only sections the student has left are counted.
     */
    private void process_student_skills_for_unit( ILMS_Transaction trans,
                                                  CL_Student student,
                                                  CL_Unit unit )
    {
        List history = null;
        try
        {
            // A failed load is logged and leaves history null, so this student adds nothing to the
            // section map.
            history = roster_manager_d.loadStudentHistory( trans, student, curriculum_d );
        }
        catch ( Exception ex )
        {
            Logger.log( "Exception  " + ex.getMessage()
                + "  while loading student history file for "
                + student.getId().toString() );
        }

        if ( history == null )
        {
            return;
        }
       
        
        String current_section_id = null;
        List current_section_skills_events = new ArrayList();
        boolean inside_wanted_unit = false;
        for ( Iterator iter = history.iterator(); iter.hasNext(); )
        {
            Object obj = iter.next();
            
            try
            {  
                if ( obj instanceof StudentAdvance ) {
                    // The unit check compares the unit id case-insensitively with the advance
                    // record's unit id.
                    boolean matching_unit = unit.getId().toString().equalsIgnoreCase(((StudentAdvance)obj).unit_id_d);
                    // Without a current section this is false, so the first advance after entering
                    // the unit does not count as staying in the same section.
                    boolean same_section = current_section_id!=null && current_section_id.equalsIgnoreCase(((StudentAdvance)obj).section_id_d);
                    if (inside_wanted_unit) {
                        // The buffered events belong to the section being left, so they are
                        // flushed under current_section_id before the cursor moves.
                        if (!same_section) {
                           // we just closed a section
                            try {
                                processCompletedSectionSkillEvents( current_section_id, student, current_section_skills_events, trans );
                            } catch (LMS_BadCurriculum e) {
                                Logger.log( "Ignoring exception " + e.getMessage() + " while processing section "
                                            + current_section_id + " for " + student.getId() );
                            }
                            // The buffer is cleared even when the flush threw, so one bad section
                            // cannot leak its events into the next.
                            current_section_skills_events.clear();
                        } 
                        if (!matching_unit) {
                            if (current_section_skills_events.size()>0) {
                                // we got an event for our unit but never got a section advance
                                Logger.log("report", "?? didn't process skill events for last section!!!");
                            }
                            // we just finished all the sections in the unit
                            inside_wanted_unit = false;
                            // Leaving the unit ends the walk, so any later return to the same unit
                            // is not read.
                            break;
                        }
                    } 
                    // The cursor follows this advance: its section inside the wanted unit,
                    // otherwise null, so skill events outside the unit are not buffered.
                    inside_wanted_unit = matching_unit;
                    if (inside_wanted_unit) {
                        current_section_id = ((StudentAdvance) obj).section_id_d;
                    } else {
                        current_section_id = null; 
                    }
                }
                else if ( obj instanceof StudentSkillEvent && inside_wanted_unit) 
                {
                    // add all skill events, in order, to our current buffer 
                    current_section_skills_events.add(obj);
                }
            } 
            catch (Exception e) {
                // An exception from one record is logged and the walk moves on to the next record.
                // A section that fails to load while flushing is logged above, and its buffer is
                // still cleared.
                Logger.log( "Ignoring exception "
                            + e.getMessage()
                            + " while processing history record for "
                            + student.getId() );
                
            }
        }
    }
    /** 
     * process the events for one student for one section 
     */
    private void processCompletedSectionSkillEvents(String section_id, 
                                                    CL_Student student, 
                                                    List current_section_skills_events, 
                                                    ILMS_Transaction trans) throws LMS_BadCurriculum 
    {
        // Loads the section and sets cur_s_d, which trackSkill uses when it creates the map entry
        // for a section not seen before; a load failure aborts the whole flush.
        cur_s_d = curriculum_manager_d.loadSection( trans, section_id  );
        // Marks the first event so trackSkill bumps the section's completed count once for this
        // student's buffer.
        boolean first = true;
        for (Iterator iter_skill_events = current_section_skills_events.iterator(); iter_skill_events.hasNext();) {
            StudentSkillEvent studentSkillEvent = (StudentSkillEvent) iter_skill_events.next();
            String skill_id = studentSkillEvent.getSkillId();
            // A failed skill load is ignored, and the event is still tracked under whatever skill
            // it already carries; with none, trackSkill lists no student for it.
            try { // load the skill and attach it to the event
                studentSkillEvent.setSkill(curriculum_manager_d.loadSkill(trans, skill_id));
            } catch (Exception ignore) {}
            // The completed count is bumped only inside this loop, so an empty buffer adds no
            // count.
            this.trackSkill(section_id, skill_id, student, studentSkillEvent, first);
            first = false;
        }
    }

    /**
     *  is where all the real work of a student report or class report gets done
     *   - iterate over event records
     *   - calculate values for statistics
     *   - store summary results in List form for subsequent report generation
     */
    protected void process_student_history( ILMS_Transaction trans, CL_Student student )
    {

        // A failed history load is logged and treated as no history.
        List history = null;
        try
        {
            history = roster_manager_d.loadStudentHistory( trans, student, curriculum_d );
        }
        catch ( Exception ex )
        {
            Logger.log( "Exception while loading student history file for "
                + student.getId().toString() );
        }

        // Stats are reset before the null check, so a student without history never inherits the
        // previous student's units, sections or notes.
        initialize_stats_variables( curriculum_d );

        if ( history != null )
        {
            // The iterator starts at the marker or Transfer note when marker_d is set, otherwise
            // at the first record.
            ListIterator hitr = report_since( history );
            while ( hitr.hasNext() )
            {
                Object obj = hitr.next();
                try
                {
                    // Records of types not listed here, such as ReportEvent, are passed over
                    // without effect.
                    if ( obj instanceof ProblemEvent )
                    {
                        process( (ProblemEvent) obj );
                    }
                    else if ( obj instanceof StudentNotes )
                    {
                        process( (StudentNotes) obj );
                    }
                    else if ( obj instanceof StudentAdvance )
                    {
                        process( (StudentAdvance) obj );
                    }
                    else if ( obj instanceof ProtocolEvent )
                    {
                        process( (ProtocolEvent) obj );
                    }
                    else if ( obj instanceof StudentSkillEvent )
                    {
                        process( (StudentSkillEvent) obj, trans );
                    }
                }
                catch (Exception e) {
                    Logger.log( "====================================================");
                    Logger.log( "Unexpected exception while processing student history event");
                    Logger.log( obj.toString() );
                    Logger.log( e );
                    Logger.log( "SKIPPING THIS HISTORY EVENT !!!" );
                    Logger.log( "====================================================");

                }
            }

            UnitStats u_stat;
            // Summaries run only after every record has been added, and only when history exists;
            // with accumulation on, each unit's summary is then folded into the class totals.
            for ( Iterator uitr = student_stats_d.iterator(); uitr.hasNext(); )
            {
                u_stat = (UnitStats) uitr.next();
                u_stat.summarizeStats();
                if ( accumulate_stats_d )  accumulate_class_stats( u_stat );
            }
        }
        else
        {
            Logger.log( "report", "-----  NO HISTORY DATA FOR STUDENT  -----"  );
        }
    }

    /**
     * Return a ListIterator for the given List.  If a marker is set
     * for generating a "since" report (ie: a report generated since
     * the last transfer or report marker) then we only return the history
     * events from the marker to the end of the list.  Otherwise we 
     * return the whole list.
     * @param history
     * @return A ListIterator for the marked or non-marked section.
     */
    private ListIterator report_since( List history )
    {
        // No marker means the report covers the whole history.
        if ( marker_d == null ) return history.listIterator();

        //  We use a backwards iterator so that we quickly get to the most
        // recently added report markers.  To return a ListIterator at the
        // appropriate place we also make note of the index at which the
        // marker was found.  If no marker is found then we return an 
        // iterator over the whole list.

        ListIterator backwards = history.listIterator( history.size() );

        // class_d must be set whenever marker_d is, since its id is compared with each
        // ReportEvent.
        String class_id = class_d.getId().toString();
        String marker_label = marker_d.getLabel();
        while ( backwards.hasPrevious() )
        {
            Object obj = backwards.previous();

            if ( obj instanceof ReportEvent )
            {
                // Both class id and label must match; a marker from another class or with another
                // label is passed over.
                if ( ((ReportEvent) obj).class_id_d.equals( class_id )
                  && ((ReportEvent) obj).label_d.equals( marker_label )  )
                {
                    int index = backwards.nextIndex();
                    // nextIndex is the marker's own index, so the report starts at the marker.
                    if ( index == -1 )
                    {
                        return history.listIterator();
                    }
                    return history.listIterator( index );
                }
            }
            else if ( obj instanceof StudentNotes )
            {
                StudentNotes notes = (StudentNotes) obj;
                // A Transfer note also bounds the report; the walk stops at whichever boundary is
                // closest to the end, and the note itself is included.
                if ( "Transfer".equals( notes.event_type_d )  )
                {
                    int index = backwards.nextIndex();
                    if ( index == -1 )
                    {
                        return history.listIterator();
                    }
                    return history.listIterator( index );
                }
            }
        }
        // With no matching marker or Transfer note, the report covers the whole history.
        return history.listIterator();
    }

    public void resetClassStats()
    {
        // Starts empty class totals; must run before any history walk with accumulate_stats_d set,
        // and again to start a new set of totals.
        class_stats_d = new ArrayList();
    }

    private void accumulate_class_stats( UnitStats u_stat )
    {
        // Looks up the ClassStats entry by object identity (==) with the unit, not by id.
        CL_Unit unit = u_stat.unit_d;
        ClassStats c_stat = null;
        for ( ListIterator itr = class_stats_d.listIterator(); itr.hasNext(); )
        {
            ClassStats cs = (ClassStats) itr.next();
            if ( cs.unit_d == unit )
            {
                c_stat = cs;
                break;
            }
        }
        if ( c_stat == null )
        {
            // A new entry takes the unit's sequence from the UnitStats and is appended, so the
            // statistics report lists units in order of first appearance.
            c_stat = new ClassStats( unit, u_stat.sequence_d );
            class_stats_d.add( c_stat );
        }
        // A unit that shows up more than once for one student, or for several students, adds into
        // the same entry.
        c_stat.accumulate( u_stat );
    }

    protected String generateClassStatsReport()
    {
        return new ClassStatisticsReport().getXMLReportString();
    }

    private void process( ProblemEvent p_event )
    {
        // Only problem events that carry a unit id move the unit and section cursors; others
        // attach to the current section.
        if ( p_event.unit_id_d != null )
        {
            checkUnitStats( p_event.unit_id_d );
            checkSectionStats( p_event.section_id_d );
        }
 
        // A problem seen before any section has been resolved is logged and dropped.
        if ( cur_s_stats_d == null )
        {
            Logger.log( "report", "???  no current section stats for this problem data! "
                + p_event.problem_id_d );
            return;
        }

        // TODO need to set current section promoted and advance records
        // as appropriate

        cur_s_stats_d.addProblemStats( p_event );
    }

    private void process( StudentAdvance advance )
    {
        // An "End Curriculum" advance only adds the completion note; it sets no section flags and
        // moves no cursors.
        if ( advance.problem_status_d.equals( "End Curriculum" ) )
        {
            addNote( COMPLETED_NOTE );
            return;
        }

        // The status describes the section being left, so it is applied before the cursors move;
        // doing it afterwards would mark the new section instead.
        if ( cur_s_stats_d != null )
        {
            if ( advance.advance_status_d.equals( "Promoted" ) )
            {
                cur_s_stats_d.setPromoted();
            }
            else if ( advance.advance_status_d.equals( "Graduated" ) )
            {
                cur_s_stats_d.setGraduated();
            }
            else if ( advance.advance_status_d.equals( "Changed Placement" ) )
            {
                cur_s_stats_d.setRelocated();
            }
        }

        // The cursors then move to the advance's unit and section, opening new stats entries when
        // either differs from the current one.
        checkUnitStats( advance.unit_id_d );
        checkSectionStats( advance.section_id_d );

        if ( cur_u_stats_d == null || cur_s_stats_d == null )
        {
            Logger.log( "report", "\nUnit " + advance.unit_id_d
                + " or section " + advance.section_id_d + " not found in curriculum.  " );
        }
    }

    private void process( ProtocolEvent p_event )
    {
        String event_type = p_event.event_type_d;
        if ( event_type == null ) return;

        // Login and logout events are left out of the notes.
        if ( event_type.equals( "Login" ) ) return;
        if ( event_type.equals( "Logout" ) ) return;

        // Note text is the timestamp, " ** ", the event type, two spaces and any other info; for
        // example "T ** Pause  idle".
        StringBuffer buf = new StringBuffer();
        buf.append( p_event.timestamp_d );
        buf.append( " ** " );
        buf.append( p_event.event_type_d );
        buf.append( "  " );
        if ( p_event.otherinfo_d != null ) buf.append( p_event.otherinfo_d );
        addNote( buf.toString() );
    }

    private void process( StudentNotes notes )
    {
        // Notes without an event type are dropped.
        if ( notes.event_type_d == null ) return;

        // Each present part is followed by " ** "; for example "T ** Transfer ** I ** moved **
        // extra" when instructor, note and other info are all set.
        StringBuffer buf = new StringBuffer();
        buf.append( notes.timestamp_d );
        buf.append( " ** " );
        buf.append( notes.event_type_d );
        buf.append( " ** " );
        if ( notes.instructor_id_d != null )
        {
            buf.append( notes.instructor_id_d );
            buf.append( " ** " );
        }
        if ( notes.note_d != null )
        {
            buf.append( notes.note_d );
            buf.append( " ** " );
        }
        if ( notes.otherinfo_d != null ) buf.append( notes.otherinfo_d );

        addNote( buf.toString() );
    }

    /**
     * Skill records that arrive before any section has been resolved are ignored. A failed skill
     * load is swallowed, and the event is stored with a null skill, which the skills alert report
     * leaves out.
     */
    private void process( StudentSkillEvent skl_evt, ILMS_Transaction trans )
    {
        if ( cur_s_stats_d == null ) {
            Logger.log("no current section -- ignoring student skill record for skill " 
                    +  skl_evt.getSkillId());
        } else {
            CL_Skill skill = null;
            try {
                skill = curriculum_manager_d.loadSkill( trans, skl_evt.getSkillId() );
            } catch (Exception ignore) {}
            skl_evt.setSkill(skill);
            cur_s_stats_d.addStudentSkill( skl_evt );
        }
    }
    
    private final void addNote( String note )
    {
        // note_stats_d must have been created by initialize_stats_variables before any note is
        // added.
        note_stats_d.add( new NoteStats( note ) );
    }

    private void checkUnitStats( String unit_id )
    {
        // A new UnitStats is opened only when the unit id differs case-insensitively from the
        // current unit. A history that goes U1, U2, U1 therefore yields three entries, the third a
        // second one for U1.
        if ( cur_u_d == null || cur_u_stats_d == null
                || !cur_u_d.getId().toString().equalsIgnoreCase( unit_id ) )
        {
            startNewUnit( unit_id );
        }
    }

    private void startNewUnit( String unit_id )
    {
        // An unknown or null unit id leaves both unit cursors null, and get_section then returns
        // null, so records stay unassigned until a known unit appears.
        cur_u_d = get_unit( unit_id );

        if ( cur_u_d != null )
        {
            // The UnitStats takes the unit's position from cur_c_d.findUnitPosition and is
            // appended to student_stats_d in history order.
            cur_u_stats_d = new UnitStats( cur_u_d, cur_c_d.findUnitPosition( cur_u_d ));
            student_stats_d.add( cur_u_stats_d );
        }
        else
        {
            cur_u_stats_d = null;
        }
    }

    private void checkSectionStats( String section_id )
    {
        // Section ids are compared case-insensitively with the current section; any change,
        // including a return to an earlier section, opens a new SectionStats.
        if ( cur_s_d == null || cur_s_stats_d == null
                || !cur_s_d.getId().toString().equalsIgnoreCase( section_id ) )
        {
            startNewSection( section_id );
        }
    }

    private void startNewSection( String section_id )
    {
        cur_s_d = get_section( section_id );

        if ( cur_s_d != null )
        {
            // Within a history walk cur_u_stats_d is non-null here, because get_section returns
            // null without a current unit and the two unit cursors are set together.
            cur_s_stats_d = new SectionStats( cur_s_d );
            cur_u_stats_d.addSectionStats( cur_s_stats_d );
        }
        else
        {
            cur_s_stats_d = null;
        }
    }

    private final CL_Unit get_unit( String unit_id )
    {
        // A null unit id is treated as not found without logging.
        if ( unit_id == null ) return null;

        CL_Unit unit = curriculum_d.findUnitByID( unit_id );
        if ( unit == null )
        {
            Logger.log( "report", "\nNO UNIT NAMED:  [" + unit_id + "]\n" );
        }
        return unit;
    }

    private final CL_Section get_section( String section_id )
    {
        // Sections are searched only within the current unit, so an id belonging to another unit
        // is not found.
        if ( cur_u_d == null ) return null;

        CL_Section section = cur_u_d.findSectionByID( section_id );
        if ( section == null )
        {
            Logger.log( "report", "\nNO SECTION NAMED:  [" + section_id + "]\n" );
        }
        return section;
    }

    private int find_unit_number()
    {
        // One-based position of the current unit in cur_c_d.
        return cur_c_d.findUnitPosition( cur_u_d ) + 1;
    }

    private int find_section_number()
    {
        // One-based position of the current section, from its sequence number.
        return cur_s_d.getSequenceNumber() + 1;
    }

    private void initialize_stats_variables( CL_Curriculum cur )
    {
        // Resets the per-student state only; class_stats_d, marker_d and the other fields keep
        // their values.
        student_stats_d = new ArrayList();
        note_stats_d = new ArrayList();
        cur_u_stats_d = null;
        cur_s_stats_d = null;
        cur_c_d = cur;
        cur_u_d = null;
        cur_s_d = null;
    }

    
    /**
     * local report class definitions
     */
    class SchoolSummaryReport extends XMLReport
    {
        ILMS_Transaction transaction_d;

        public SchoolSummaryReport( ILMS_Transaction trans )
        {
            transaction_d = trans;
        }

        protected void packReportContents()
        {
            // Reads class_d for the curriculum and student lists.
            CL_Class clc = class_d;

            include_tag_id( buf, (String) clc.getId(), "Class", false );
            buf.append( ">\n" );

            for ( Iterator itr = clc.getCurriculumList().iterator(); itr.hasNext(); )
            {
                CL_CurriculumFlags flags = (CL_CurriculumFlags) itr.next();
                CL_Curriculum cur = flags.getCurriculum();
                // Curricula whose activation status is not "ACTIVE", compared case-insensitively,
                // get no element at all.
                if ( ! flags.activationStatus.equalsIgnoreCase( "ACTIVE" ) ) continue;
                Logger.log( ">>>>>>>>>  processing curriculum " + cur );

                buf.append( "    " );
                include_tag_id( buf, (String) cur.getId(), "Curriculum", false );
                buf.append( ">\n" );

                for ( Iterator sitr = clc.getStudentList().iterator(); sitr.hasNext(); )
                {
                    CL_Student student = (CL_Student) sitr.next();
                    buf.append( "        " );
                    include_tag_id( buf, (String) student.getId(), "Student", false );

                    int total_time = 0;
                    int total_problems = 0;

                    // Each student is reprocessed for this curriculum with accumulation off, so
                    // class totals are untouched; curriculum_d is left at the last active
                    // curriculum when the report finishes.
                    accumulate_stats_d = false;
                    curriculum_d = cur;
                    process_student_history( transaction_d, student );
                    UnitStats u_stat;
                    for ( Iterator uitr = student_stats_d.iterator(); uitr.hasNext(); )
                    {
                        u_stat = (UnitStats) uitr.next();
                        total_time += u_stat.total_time_d;
                        total_problems += u_stat.total_problems_d;
                    }

                    Integer i_unit;
                    // After the walk cur_u_d holds the unit of the last resolved record, or null
                    // if none resolved, in which case position 1 is written. A unit at index 2
                    // gives unit_id 3.
                    if ( cur_u_d == null )
                    {
                        i_unit = new Integer( 1 );
                    }
                    else
                    {
                        i_unit = new Integer( cur.findUnitPosition( cur_u_d ) + 1 );
                    }
                    packAttributeValuePair( buf, "unit_id", i_unit );

                    Integer i_section;
                    // Same rule for the section: null gives 1, otherwise sequence number plus one.
                    if ( cur_s_d == null )
                    {
                        i_section = new Integer( 1 );
                    }
                    else
                    {
                        i_section = new Integer( cur_s_d.getSequenceNumber() + 1 );
                    }
                    packAttributeValuePair( buf, "section_id", i_section );

                    // total_time is in milliseconds, and integer division truncates, so 125400 ms
                    // becomes 125 seconds.
                    packAttributeValuePair( buf, "total_time_sec",
                            total_time / 1000 );
                    packAttributeValuePair( buf, "total_time_hhmmss",
                            BaseStats.millis2HHMMSS( total_time ) );

                    packAttributeValuePair( buf, "total_problems",
                            Integer.toString(total_problems) );

                    // Each Student element closes itself after its attributes; it holds no child
                    // elements.
                    buf.append(" />" );
                    buf.append( "\n" );
                }

                buf.append( "    " );
                packEndTag( buf, "Curriculum" );
            }

            packEndTag( buf, "Class" );
        }
    }

    static class StudentSkill {
        /**
         * Pairs a student with the skill event that fell short, so the class report can print the
         * student with their p_know.
         */
        CL_Student _student;
        StudentSkillEvent _skill_event;
        StudentSkill(CL_Student student, StudentSkillEvent skill) {
            _student = student;
            _skill_event = skill;
        }
    }
    static class SectionSkills {
        /**
         * map of CL_Skill to lists of students who have incomplete skill (less than 95%) for a 
         * section. The list is sorted in order of student reports we receive
         */
        private LinkedHashMap _skill_to_unmastered_students_map = new LinkedHashMap();
        private CL_Section _section;
        /**
         * Counts flushed section buffers across all students, and serves as the section's
         * student_count and the base for each skill's mastered count.
         */
        int _completed_count = 0;
        
        SectionSkills(CL_Section section) {
            _section = section;
        }
        void incrementCompletedCount() {
            _completed_count++;
        }
        /** 
         * keep track of each skill and which students didn't do well on it (less than 95%)
         */
        void trackSkill(String skill_id, CL_Student student, StudentSkillEvent skill)
        {
            // The cast truncates, so a p_know of 0.949 gives 94 and counts as unmastered. Only
            // unmastered students are stored, and only under a skill that loaded; mastered counts
            // are derived from _completed_count.
            int PERCENT_CORRECT_MIN = 95;
            int percent_correct = (int) (skill.getPKnow() * 100);
            if (percent_correct < PERCENT_CORRECT_MIN && skill.getSkill() != null) {
                StudentSkill studentSkill = new StudentSkill(student, skill);
                CL_Skill skill_key = skill.getSkill();
                // Each skill's list grows in the order students are processed.
                List list = (List) _skill_to_unmastered_students_map.get(skill_key);
                if (list==null) {
                    list = new ArrayList();
                    list.add(studentSkill);
                    _skill_to_unmastered_students_map.put(skill_key, list);
                } else {
                    list.add(studentSkill);
                }
            }
        }
    }

    
    class ClassSkillsAlertReport extends XMLReport {
        private static final String reportName = "Class Skills Alert Report";
        SectionSkills _section_skills;
        CL_Unit _unit;

        ClassSkillsAlertReport(CL_Unit unit, SectionSkills section_skills) 
        {
            _section_skills = section_skills;
            _unit = unit;
        }

        protected void packReportContents()
        {
            // The report is built in a local buffer and appended to buf at the end.
            StringBuffer report = new StringBuffer();
            // For example, 10 completed students with 3 listed under a skill gives
            // mastered_stu_count 7.
            int total_student_count = _section_skills._completed_count;
            packReportHeader( report, reportName, null );
            packTagSpace( report, "Section" );

            // find student section number for each section
            int section_num = _unit.findSectionPositionByName(_section_skills._section.getSectionName());
            packAttributeValuePair( report, "id", section_num );
            packAttributeValuePair( report, "name", _section_skills._section.getSectionName() );
            packAttributeValuePair( report, "student_count", total_student_count );
            report.append(">");
            // Only skills with at least one unmastered student appear, because the map stores no
            // others.
            for (Iterator skill_itr = _section_skills._skill_to_unmastered_students_map.entrySet().iterator(); skill_itr.hasNext();)
            {
                Map.Entry e = (Map.Entry) skill_itr.next();
                CL_Skill skill = ((CL_Skill) e.getKey());
                List unmastered_students_for_skill = (List) e.getValue();
                packTagSpace(report, "Skill");
                packIdAttribute(report, skill);
                packAttributeValuePair( report, "name", skill.getSkillName() );
                packAttributeValuePair( report, "mastered_stu_count", 
                           total_student_count - unmastered_students_for_skill.size() );
                report.append(">");
                for (Iterator itr_student_skill_for_skill = unmastered_students_for_skill.iterator(); 
                     itr_student_skill_for_skill.hasNext();
                ) {
                    StudentSkill student_skill = (StudentSkill) itr_student_skill_for_skill.next();
                    CL_Student student = student_skill._student;
                    packTagSpace(report, "Student");
                    packAttributeValuePair( report, "login", student.getLogin() );
                    packAttributeValuePair( report, "name", student.getFullName() );
                    packAttributeValuePair( report, "p_know", student_skill._skill_event.p_know_d );
                    report.append("/>");
                }
                packEndTag(report, "Skill");
            }

            packEndTag(report, "Section");
            packEndTag( report, "Report" );
            buf.append(report);
        }
    }//ClassSkillsAlertReport
    
    class SkillsAlertReport extends XMLReport
    {
        private static final String reportName = "Skills Alert Report";
        private CL_Student student;

        public SkillsAlertReport( CL_Student stud )
        {
            student = stud;
        }

        protected void packReportContents()
        {
            // The local buffer shadows the inherited buf; it is copied into this.buf only at the
            // end, which lets the whole report be replaced by a plain message when nothing is
            // flagged.
            StringBuffer buf = new StringBuffer();
            int count = 0;
            int data_missing = 0;

            UnitStats u_stat;
            SectionStats s_stat;
            StudentSkillEvent obj;

            packReportHeader( buf, reportName, marker_d );
            packTagSpace( buf, "Student" );
            packAttributeValuePair( buf, "login", student.getLogin() );
            packAttributeValuePair( buf, "name", student.getFullName() );
            CL_StudentStatus cur_status = student.getStudentStatus( curriculum_d );
            // Missing status, unit or section produces a bad_data attribute and no unit elements;
            // data_missing keeps the XML output in that case.
            if ( cur_status == null || cur_status.getCurrentUnit() == null 
                 || cur_status.getCurrentSection() == null )
            {
                Logger.log("report", "No curriculum status for " + student.getLogin() );
                data_missing = 1;
                packAttributeValuePair( buf, "bad_data", 
                                        "No Student History during this time period." );
                buf.append(">");
            }
            else
            {
                CL_Unit cur_unit = cur_status.getCurrentUnit();
                CL_Section cur_section = cur_status.getCurrentSection();

                // Unit and section positions come from the stored status, not from the history
                // cursors.
                int unit_num = curriculum_d.findUnitPosition( cur_unit );
                packAttributeValuePair( buf, "unit_seq", unit_num );
                packAttributeValuePair( buf, "current_unit",
                                 cur_status.getCurrentUnit().getUnitName() );

                int section_num = cur_unit.findSectionPositionByName( cur_section.getSectionName() );
                packAttributeValuePair( buf, "section_seq", section_num );
                packAttributeValuePair( buf, "current_section",
                                 cur_section.getSectionName() );
                
                StringBuffer u_buf;
                StringBuffer s_buf;
                int div_count;
                
                // Units and sections are written newest first, the reverse of history order.
                for ( int unit_idx = student_stats_d.size() - 1; unit_idx >= 0; unit_idx-- )
                {
                    u_buf = new StringBuffer();
                    div_count = 0;

                    u_stat = (UnitStats) student_stats_d.get( unit_idx );

                    packTagSpace( u_buf, "Unit" );

                    packAttributeValuePair( u_buf, "id", u_stat.sequence_d );
                    packAttributeValuePair( u_buf, "name", u_stat.unit_d.getUnitName() );
                    u_buf.append( ">" );

                    for ( int section_idx = u_stat.section_stats_d.size() - 1; section_idx >= 0; section_idx-- )
                    {

                        s_buf = new StringBuffer();

                        int s_div_count = 0;

                        s_stat = (SectionStats) u_stat.section_stats_d.get( section_idx );

                        packTagSpace( s_buf, "Section" );

                        packAttributeValuePair( s_buf, "id", s_stat.sequence_d );
                        packAttributeValuePair( s_buf, "name", s_stat.section_d.getSectionName() );
                        s_buf.append( ">" );

                        for ( int skill_idx=0; skill_idx < s_stat.skills_d.size(); skill_idx++ )
                        {
                            obj = (StudentSkillEvent) s_stat.skills_d.get( skill_idx );
                            Float pknow = obj.getPKnow();
                            Float fpct = pknow * 100f;
                            // The cast truncates, so a p_know of 0.799 gives 79 before the
                            // comparison with SKILL_THRESHOLD; skills that failed to load are left
                            // out.
                            int pct_correct = (int) ( fpct.floatValue() );
                            if ( pct_correct < LMS_Constants.SKILL_THRESHOLD && obj.getSkill() != null )
                            {
                                s_div_count++;
                                packTagSpace( s_buf, "Skill" );
                                packAttributeValuePair( s_buf, "name", obj.getSkill().getSkillName() );
                                packAttributeValuePair( s_buf, "value", pknow * 100f );
                                s_buf.append( "/>" );
                            }
                        }
                        packEndTag( s_buf, "Section" );
                        // A section with no flagged skill is dropped, and a unit is dropped when
                        // none of its sections kept any.
                        if ( s_div_count > 0 )
                        {
                            div_count += s_div_count;
                            u_buf.append( s_buf );
                        }
                    }
                    packEndTag( u_buf, "Unit" );
                    if ( div_count > 0 )
                    {
                        // The Student start tag gets its closing ">" just before the first kept
                        // unit. When none is kept, that buffer is discarded below for the plain
                        // message.
                        if ( count == 0 ) buf.append( ">" );
                        count += div_count;
                        buf.append( u_buf );
                    }
                }
            }
            packEndTag( buf, "Student" );
            packEndTag( buf, "Report" );

            // Output is plain text rather than XML only when status was present and no skill fell
            // below the threshold.
            if ( count == 0 && data_missing == 0 ) {
                this.buf.append("No Unmastered Skills to Report");
            } else {
                this.buf.append( buf );
            }
        }
    }//SkillsAlertReport
    
    class UnitSummaryReport extends XMLReport
    {
        private static final String reportName = "Unit Summary Report";
        private CL_Student student;

        public UnitSummaryReport( CL_Student stud )
        {
            student = stud;
        }

        protected void packReportContents()
        {
            int total_problems = 0;
            int total_time = 0;
            UnitStats obj;

            packReportHeader( buf, reportName, marker_d );
            packTagSpace( buf, "Student" );

            packAttributeValuePair( buf, "login", student.getLogin() );
            packAttributeValuePair( buf, "name", student.getFullName() );

            // Current unit and section come from the student's stored status for curriculum_d, not
            // from the processed history.
            CL_StudentStatus cur_status = student.getStudentStatus( curriculum_d );
            CL_Unit cur_unit = cur_status.getCurrentUnit();
            if ( cur_unit == null || cur_status.completed() )
            {
                packAttributeValuePair( buf, "current_unit", "Curriculum Completed" );
            }
            else
            {
                packAttributeValuePair( buf, "current_unit",
                                        cur_unit.getUnitName() );

                packAttributeValuePair( buf, "current_section",
                                   cur_status.getCurrentSection().getSectionName() );
            }

            // With no processed units the Student element closes itself with a data_issue
            // attribute and the report ends early.
            if ( student_stats_d == null || student_stats_d.isEmpty() )
            {
                packAttributeValuePair( buf, "data_issue",
                                        "No Student History during this time period." );

                buf.append( " />" );
                packEndTag( buf, "Report" );
                return;
            }

            // Unit elements are buffered so the student's totals, known only after the loop, can
            // be written as Student attributes before them.
            StringBuffer u_buf = new StringBuffer();


            // Walks student_stats_d backwards, so the most recent unit entry is listed first.
            for ( ListIterator itr = student_stats_d.listIterator( student_stats_d.size( )); 
                               itr.hasPrevious(); )
            {
                obj = (UnitStats) itr.previous();

                packTagSpace( u_buf, "Unit" );

                packAttributeValuePair( u_buf, "id", obj.sequence_d );
                packAttributeValuePair( u_buf, "name", obj.unit_d.getUnitName() );

                packAttributeValuePair( u_buf, "total_problems", obj.total_problems_d );
                packAttributeValuePair( u_buf, "average_time",
                                         BaseStats.formatTime( obj.avg_time_per_problem_d ) );
                packAttributeValuePair( u_buf, "total_time",
                                         BaseStats.formatTime( obj.total_time_d ) );
                packAttributeValuePair( u_buf, "num_hints", obj.helps_d );
                packAttributeValuePair( u_buf, "num_errors", obj.errors_d );

                u_buf.append( "/>" );

                total_problems += obj.total_problems_d;
                total_time += obj.total_time_d;

            }

            packAttributeValuePair( buf, "total_time",
                                     BaseStats.formatTime( total_time ) );
            packAttributeValuePair( buf, "total_problems", total_problems );
            buf.append( ">" );
            buf.append( u_buf );

            packEndTag( buf, "Student" );
            packEndTag( buf, "Report" );
        }

    }    //UnitSummaryReport
    
    class CurriculumProgressReport extends XMLReport
    {
        private static final String reportName = "Curriculum Progress Report";
        private List units;
        private int[] student_count;
        private int missing_data;
        
        public CurriculumProgressReport( List units_in, 
                                         int[] studcount, 
                                         int missing_data_in )
        {
            units = units_in;
            student_count = studcount;
            missing_data = missing_data_in;
        }
        
        protected void packReportContents()
        {
            packReportHeader( buf, reportName, marker_d );
            packTagSpace( buf, "Curriculum" );

            packAttributeValuePair( buf, "id", curriculum_d.getId().toString() );
            packAttributeValuePair( buf, "name", curriculum_d.getCurriculumName() );
            packAttributeValuePair( buf, "num_errors", missing_data );
            buf.append(">");
                    
            // Runs units.size() + 1 times: with 3 units, indexes 0 to 2 write units "1" to "3",
            // and index 3 writes the "C" element for completed students.
            for ( int idx = 0; idx <= units.size(); idx++ )
            {
                packTagSpace( buf, "Unit" );
                if ( idx == units.size() )
                {
                    packAttributeValuePair( buf, "id", "C" );
                    packAttributeValuePair( buf, "name", "Curriculum Completed" );
                }
                else
                {
                    CL_Unit unit = (CL_Unit) units.get( idx );
                    packAttributeValuePair( buf, "id", idx + 1 );
                    packAttributeValuePair( buf, "name", unit.getUnitName() );
                }
                // student_count must hold units.size() + 1 slots, as
                // generate_curriculum_progress_report builds it.
                packAttributeValuePair( buf, "student_count", student_count[idx] );
                buf.append( "/>" );
            }

            packEndTag( buf, "Curriculum" );
            
            packEndTag( buf, "Report" );
        }   
    } //CurriculumProgressReport
    
    class ClassSummaryProgressReport extends XMLReport
    {
        private static final String reportName = "Class Summary Progress Report";
        
        protected void packReportContents()
        {
            int idx;

            int missing_data = 0;

            packReportHeader( buf, reportName, marker_d );
            packTagSpace( buf, "Curriculum" );

            packAttributeValuePair( buf, "id", 
                                     curriculum_d.getId().toString() );
            packAttributeValuePair( buf, "name", 
                                     curriculum_d.getCurriculumName() );
            packAttributeValuePair( buf, "unit_count", 
                                     curriculum_d.getUnits().size() );
            buf.append(">");

            for ( idx=0; idx < student_list_d.size(); idx++ )
            {
                CL_Student student = (CL_Student) student_list_d.get( idx );
                CL_StudentStatus stat = student.getStudentStatus( curriculum_d );

                packTagSpace( buf, "Student" );   // new student

                packAttributeValuePair( buf, "login", student.getLogin() );
                packAttributeValuePair( buf, "name", student.getFullName() );
                
                // Students with full status get position attributes and skip to the next student;
                // the others fall through to the bad_data element below.
                if ( stat != null && stat.getCurrentUnit() != null
                        && stat.getCurrentSection() != null )
                {
                    CL_Unit unit = stat.getCurrentUnit();
                    int unit_num;
                    if ( unit == null || stat.completed() )
                    {
                        // A completed curriculum reports every unit as completed, so
                        // units_completed equals the unit count.
                        unit_num = curriculum_d.getUnits().size();
                        packAttributeValuePair( buf, "current_unit", "C" );
                    }
                    else
                    {
                        // For example, with the current unit at index 2, current_unit is 3 and
                        // units_completed is 2.
                        unit_num = curriculum_d.findUnitPosition( unit );
                        packAttributeValuePair( buf, "current_unit", unit_num + 1 );
                        packAttributeValuePair( buf, "current_section",
                                stat.getCurrentSection().getSequenceNumber() + 1 );
                    }
                    packAttributeValuePair( buf, "units_completed", unit_num );
                    buf.append( "/>" );
                    continue;        // done with this student
                }

                missing_data = 1;
                Logger.log("report", "No curriculum status for " + student.getLogin());
                packAttributeValuePair( buf, "bad_data",
                  "No Student History during this time period." );
                buf.append( "/>" );
            }    // end of for students loop
            
            packEndTag( buf, "Curriculum" );
            packEndTag( buf, "Report" );
        }   // end of method
    } // end of Class summary report
    
    class ClassStatisticsReport extends XMLReport
    {
        private static final String reportName = "Class Statistics Report";

        protected void packReportContents()
        {
            packReportHeader( buf, reportName, marker_d );

            // One Unit element per ClassStats, in the order the units were first accumulated since
            // resetClassStats.
            for ( int idx=0; idx < class_stats_d.size(); idx++ )
            {
                ClassStats cls_stat = (ClassStats) class_stats_d.get( idx );

                packTagSpace( buf, "Unit" );

                packAttributeValuePair( buf, "id", cls_stat.sequence_d );
                packAttributeValuePair( buf, "name", cls_stat.unit_d.getUnitName() );
                packAttributeValuePair( buf, "student_count", cls_stat.count_d );
                packAttributeValuePair( buf, "total_problems", cls_stat.total_problems_d );
                packAttributeValuePair( buf, "average_problems", cls_stat.getAvgProblemsPerStudent() );
                packAttributeValuePair( buf, "average_time", cls_stat.getFormattedAvgTime() );
                packAttributeValuePair( buf, "fastest_time", cls_stat.getFormattedFastestTime() );
                packAttributeValuePair( buf, "slowest_time", cls_stat.getFormattedSlowestTime() );
                packAttributeValuePair( buf, "average_time_per_problem",
                                         cls_stat.getFormattedAvgTimePerProblem() );

                buf.append( "/>" );
            }

            packEndTag( buf, "Report" );
        }
    } // end of ClassStatisticsReport
    
    class DetailedStudentReport extends XMLReport
    {
        private static final String reportName = "Detailed Student Report";
        private CL_Student student;

        public DetailedStudentReport( CL_Student stud )
        {
            student = stud;
        }

        protected void packReportContents()
        {
            int total_problems = 0;
            int total_time = 0;
            UnitStats u_stat;
            SectionStats s_stat;
            NoteStats notes;

            packReportHeader( buf, reportName, marker_d );
            packTagSpace( buf, "Student" );

            packAttributeValuePair( buf, "login", student.getLogin() );
            packAttributeValuePair( buf, "name", student.getFullName() );

            // Current position comes from stored status, while the totals and units below come
            // from the processed history.
            CL_StudentStatus cur_status = student.getStudentStatus( curriculum_d );
            CL_Unit cur_unit = cur_status.getCurrentUnit();
            if ( cur_unit == null || cur_status.completed() )
            {
                packAttributeValuePair( buf, "current_unit", "Curriculum Completed" );
            }
            else
            {
                packAttributeValuePair( buf, "current_unit",
                                        cur_unit.getUnitName() );
                packAttributeValuePair( buf, "current_section",
                                         cur_status.getCurrentSection().getSectionName() );
            }

            if ( student_stats_d == null || student_stats_d.isEmpty() )
            {
                packAttributeValuePair( buf, "data_issue",
                                        "No Student History during this time period." );
                buf.append( ">" );
            }
            else
            {
                StringBuffer u_buf;
                StringBuffer s_buf;
                // unit elements are collected here and written after the student's totals
                StringBuffer units_buf = new StringBuffer();
                int completed_units = 0;
                // Units and their sections are written newest first, each section with its
                // promoted, graduated, relocated and skill counts.
                for ( int unit_idx = student_stats_d.size() - 1; unit_idx >= 0; unit_idx-- )
                {
                    u_buf = new StringBuffer();

                    u_stat = (UnitStats) student_stats_d.get( unit_idx );

                    packTagSpace( u_buf, "Unit" );

                    packAttributeValuePair( u_buf, "id", u_stat.sequence_d );
                    packAttributeValuePair( u_buf, "name", u_stat.unit_d.getUnitName() );
                    packAttributeValuePair( u_buf, "total_problems", u_stat.total_problems_d );
                    packAttributeValuePair( u_buf, "average_time",
                                             BaseStats.formatTime( u_stat.avg_time_per_problem_d ) );
                    packAttributeValuePair( u_buf, "total_time",
                                             BaseStats.formatTime( u_stat.total_time_d ) );
                    packAttributeValuePair( u_buf, "num_hints", u_stat.helps_d );
                    packAttributeValuePair( u_buf, "num_errors", u_stat.errors_d );

                    u_buf.append( ">" );
                    for ( int section_idx = u_stat.section_stats_d.size() - 1; section_idx >= 0; section_idx-- )
                    {
                        s_buf = new StringBuffer();
                        s_stat = (SectionStats) u_stat.section_stats_d.get( section_idx );

                        packTagSpace( s_buf, "Section" );

                        packAttributeValuePair( s_buf, "id", s_stat.sequence_d );
                        packAttributeValuePair( s_buf, "name", s_stat.section_d.getSectionName() );
                        packAttributeValuePair( s_buf, "promoted", s_stat.promoted_d );
                        packAttributeValuePair( s_buf, "graduated", s_stat.graduated_d );
                        packAttributeValuePair( s_buf, "bad_data", s_stat.bad_data_d );
                        packAttributeValuePair( s_buf, "relocated", s_stat.relocation_happened_d );
                        packAttributeValuePair( s_buf, "total_problems", s_stat.p_count_d );
                        packAttributeValuePair( s_buf, "average_time", s_stat.getFormattedAvgTime() );
                        packAttributeValuePair( s_buf, "total_time", s_stat.getFormattedTotalTime() );
                        packAttributeValuePair( s_buf, "num_hints", s_stat.avg_help_d );
                        packAttributeValuePair( s_buf, "num_errors", s_stat.avg_errors_d );
                        packAttributeValuePair( s_buf, "skill_count", s_stat.getTotalSkillCount() );
                        packAttributeValuePair( s_buf, "mastered_skill_count", s_stat.getMasteredSkillCount() );

                        s_buf.append( "/>" );
                        u_buf.append( s_buf );
                    }

                    packEndTag( u_buf, "Unit" );
                    units_buf.append( u_buf );
                    total_problems += u_stat.total_problems_d;
                    total_time += u_stat.total_time_d;
                    // A unit counts as completed from its UnitStats flag, so a unit appearing
                    // twice in history can be counted twice.
                    if ( u_stat.is_completed_d ) completed_units++;
                }

                packAttributeValuePair( buf, "total_time",
                                         BaseStats.formatTime( total_time ) );
                packAttributeValuePair( buf, "total_problems", total_problems );
                packAttributeValuePair( buf, "completed_units", completed_units );
                buf.append( ">" );
                buf.append( units_buf );
            }

            // Notes follow the units in history order and are written even when no unit stats
            // exist.
            for ( int note_idx = 0; note_idx < note_stats_d.size(); note_idx++ )
            {
                packStartTag( buf, "Note" );
                notes = (NoteStats) note_stats_d.get( note_idx );
                buf.append( notes.note_d );
                packEndTag( buf, "Note" );
            }

            packEndTag( buf, "Student" );
            packEndTag( buf, "Report" );
        }
    
    }//DetailedStudentReport
    

}
