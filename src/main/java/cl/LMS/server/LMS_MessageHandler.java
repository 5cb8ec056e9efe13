/*
 * Shared base for per-type message handlers, holding the identifiers parsed from a request. Its
 * SAX helpers fill these from common child elements, its checks report the first required one that
 * is missing, and it loads a student's current position. Data access goes through three static
 * managers shared by every handler, and these must be set before any message is handled. A
 * subclass typically calls the start helpers from startElement and falls through to its own
 * elements when one returns false, then checks its fields in handleMessage and builds a response.
 * Student loading sets curriculum_d first, and the reference repair step depends on it.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Curriculum;
import cl.common.CL_Problem;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.common.exception.ExceptionKeys;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class LMS_MessageHandler extends LMSDefaultHandler

 {
    /**
     * Static, so one roster manager serves all handler instances and connection threads; it stays
     * null until setRosterManager runs.
     */
    protected static IRosterData roster_manager_d = null;
    protected static ICurriculumData curriculum_manager_d = null;
    protected static ITransactionHandler transaction_handler_d = null;

    /** These static data managers need to be set by the caller. */
    public static final void setRosterManager(IRosterData rosterData)
     {
        LMS_MessageHandler.roster_manager_d = rosterData;
     }
    public static final void setCurriculumManager(ICurriculumData currData)
     {
        LMS_MessageHandler.curriculum_manager_d = currData;
     }
    public static final void setTransactionHandler(ITransactionHandler txnHandler)
     {
        LMS_MessageHandler.transaction_handler_d = txnHandler;
     }

    /**
     * Set from the LMS:Message type attribute by the dispatching handler, and used as the prefix
     * of the debug strings.
     */
    protected String message_type_d = null;
    protected LMS_Response response_d = null;
    /**
     * Only the top-level dispatcher fills this, with the handler loaded for the message type.
     */
    protected LMS_MessageHandler msg_type_handler_d = null;

    // Common attributes used by most messages //
    protected String student_id_d = null;
    /**
     * Identifier fields stay null until their element is seen, and the check methods rely on that
     * to detect missing input.
     */
    protected String curriculum_id_d = null;
    protected String school_id_d = null;
    protected String note_d = null;
    protected String instructor_id_d;
    protected String login_d;
    protected String password_d;
    protected String section_id_d;
    protected String class_id_d = null;

    LMS_MessageHandler()
     {

     }
    /**
     * The stored reader lets a handler redirect SAX callbacks to another handler.
     */
    public void setParser (XMLReader parser)
     {
        parser_d = parser;
     }

    public final String getMessageType()
     {
        return message_type_d;
     }

    /**
     * Builds the reply once parsing has filled the fields; LMS_Message delegates to this on the
     * loaded handler.
     */
    protected abstract LMS_Response handleMessage();

    /**
     * One-line description, logged when a message is dispatched.
     */
    protected abstract String toDebugString();

    // Debug-message constructor helpers ///

    protected String toDebugString_SchoolStuCur(boolean finish)
     {
        StringBuffer sb = new StringBuffer();
        sb.append(message_type_d);
        sb.append(" (sch_id=").append(school_id_d).append(", stu_id=").append(student_id_d);
        // The curriculum part is omitted when unset; finish=false leaves the parenthesis open so a
        // subclass can append more fields, e.g. "T (sch_id=1, stu_id=2" followed by ", x=3)".
        if( curriculum_id_d != null )
         sb.append(", cur_id=").append(curriculum_id_d);
        if( finish )
            sb.append(")");
        return sb.toString();
     }

    protected String toDebugString_School(boolean finish)
     {
        StringBuffer sb = new StringBuffer();
        sb.append(message_type_d);
        sb.append(" (sch_id=").append(school_id_d);
        if( finish )
            sb.append(")");

        return sb.toString();
     }

    protected String toDebugString_SchoolClass(boolean finish)
     {
        StringBuffer sb = new StringBuffer();
        sb.append(message_type_d);
        sb.append(" (sch_id=").append(school_id_d).append(", class_id=").append(class_id_d);
        if( curriculum_id_d != null )
         sb.append(", curriculum_id=").append(curriculum_id_d);
        if( finish )
            sb.append(")");
        return sb.toString();
     }

    protected String toDebugString_Cur(boolean finish)
     {
        StringBuffer sb = new StringBuffer();
        sb.append(message_type_d);
        sb.append(" (cur_id=").append(curriculum_id_d);
        if( finish )
            sb.append(")");
        return sb.toString();
     }

    // Sax startElement helper ///

    public boolean startSchoolStudentCurriculum(
          String uri,
          String localName,
          String elemName,
          Attributes atts)

            throws SAXException

     {
        // Each start helper clears the text buffer, copies the id attribute of a recognized
        // element into its field and returns whether it matched, so the caller can try its own
        // element names next; an element without an id sets the field to null.
        boolean matched = false;

        contents_d.reset();

        if( elemName.equals("LMS:Student") )

         {
            student_id_d = atts.getValue("id");
            matched = true;
         }
        else
         if( elemName.equals("LMS:Curriculum") ) 

         {
            curriculum_id_d = atts.getValue("id");
            matched = true;
         }
        else if( elemName.equals("LMS:School") ) 
         {
            school_id_d = atts.getValue("id");
            matched = true;
         }

        return matched;
     }

    public boolean startSchoolClass(
          String uri,
          String localName,
          String elemName,
          Attributes atts)

            throws SAXException

     {
        boolean matched = false;

        contents_d.reset();

        if( elemName.equals("LMS:School") ) 

         {
            school_id_d = atts.getValue("id");
            matched = true;
         }
        else if( elemName.equals("LMS:Class") ) 
         {
            class_id_d = atts.getValue("id");
            matched = true;
         }

        return matched;
     }

    public boolean startSchoolClassCurriculum(
          String uri,
          String localName,
          String elemName,
          Attributes atts)

            throws SAXException

     {
        boolean matched = false;

        contents_d.reset();

        if( elemName.equals("LMS:School") ) 

         {
            school_id_d = atts.getValue("id");
            matched = true;
         }
        else
         if( elemName.equals("LMS:Class") )

         {
            class_id_d = atts.getValue("id");
            matched = true;
         }
        else
         if( elemName.equals("LMS:Curriculum") )

         {
            curriculum_id_d = atts.getValue("id");
            matched = true;
         }

        return matched;
     }

    public boolean startNoteInstructor(
         String uri,
         String localName,
         String elemName,
         Attributes atts)

           throws SAXException

     {
        boolean matched = false;

        contents_d.reset();

        if( elemName.equals("LMS:Instructor") ) 

         {
            // LMS:Note only matches here; its text is taken at the end tag by endNote.
            instructor_id_d = atts.getValue("id");
            matched = true;
         }
       else 
        if( elemName.equals("LMS:Note") )
           matched = true;

        return matched;
     }

    public boolean endNote(
         String uri,
         String localName,
         String elemName)

     {
        boolean matched = false;

        if( elemName.equals("LMS:Note") ) 
         {
            // Reads the text gathered since the reset in the matching start helper, so it must be
            // called from endElement before another element start clears the buffer.
            note_d = contents_d.toString();
            matched = true;
         }

        return matched;
     }


    public boolean startSchoolLoginPassword(
         String uri,
         String localName,
         String elemName,
         Attributes atts,
         String idElemName)

           throws SAXException

     {
        boolean matched = false;

        contents_d.reset();

        if( elemName.equals("LMS:School") )

         {
            school_id_d = atts.getValue("id");
            matched = true;
         }
       else if( elemName.equals(idElemName) )

         {
            // The caller names the element that carries the login, password and curriculum_id
            // attributes, so different messages can reuse this helper with their own tag; any
            // absent attribute becomes null.
            login_d = atts.getValue("login");
            password_d = atts.getValue("password");
            curriculum_id_d = atts.getValue("curriculum_id");
            matched = true;
         }

        return matched;
     }


    /**
     * Check a standard set of received attributes for validity.
     */
    protected LMS_InvalidParam checkSchoolStudentCurriculum()

     {
        LMS_InvalidParam ex;

        // Curriculum and school are checked before student, so with all three missing the error
        // names the curriculum ID.
        if( (ex = checkSchoolCurriculum()) != null )

            return ex;
        if( student_id_d == null )

            return new LMS_InvalidParam("Student ID");


        return null;
     }

    protected LMS_InvalidParam checkSchoolCurriculum()

     {
         // Checks stop at the first missing field and return it as an exception object rather than
         // throwing it, so the caller builds the error response; null means every field is
         // present.
         if( curriculum_id_d == null )
             return new LMS_InvalidParam("Curriculum ID");
         if( school_id_d == null )
             return new LMS_InvalidParam("School ID");
         return null;
     }

    protected LMS_InvalidParam checkSchoolClass()

     {
        if( school_id_d == null )
            return new LMS_InvalidParam("School ID");
        if( class_id_d == null )
            return new LMS_InvalidParam("Class ID");
        return null;
     }


    /**
     * Check a standard set of received attributes for validity.
     */

    protected LMS_InvalidParam checkSchool()

     {
        if( school_id_d == null )
            return new LMS_InvalidParam("School ID");
        return null;
     }


    /**
     * Check a standard set of received attributes for validity.
     */

    protected LMS_InvalidParam checkSection()

     {
        if( section_id_d == null )
         return new LMS_InvalidParam("Section ID");
        return null;
     }

    /**
     * The two message arguments let each caller name its own login and password field in the
     * error.
     */
    protected LMS_InvalidParam checkSchoolLoginPassword(String specificLoginMsg, String specificPasswordMsg,
                                                       boolean req_password)

     {
        if( school_id_d == null )

            return new LMS_InvalidParam("School ID");

        if( login_d == null )

            return new LMS_InvalidParam(specificLoginMsg);

         // A password is required only when req_password is true, and then an empty string counts
         // as missing just like null; the login gets no emptiness check.
         if( req_password &&

                 (password_d == null || password_d.equals("") )

            )

            return new LMS_InvalidParam(specificPasswordMsg);

        return null;
     }

    /**
     * Retrieve the current state of the specified student, from the stored
     * repository of the server.
     *
     * @throws LMS_BadCurriculum
     * @throws LMS_DataError
     *            The student's status has no current unit, section or problem
     * @throws LMS_NoDataAvailable
     */
   protected CL_Student buildCurrentStudentState(ILMS_Transaction transaction)
            throws LMS_BadCurriculum, LMS_DataError, LMS_NoDataAvailable

     {
        // Retrieve the specified curriculum
       curriculum_d = curriculum_manager_d.loadCurriculum(transaction, curriculum_id_d);

        // Retrieve the current Student position for the specified curriculum
        CL_Student student = roster_manager_d.loadStudentPosition(transaction, school_id_d, student_id_d,
                                                                           curriculum_d);

        // Validate and repair the references in the returned Student
        fixCurriculumReferences(transaction, student);

        // The student comes from the roster manager for the curriculum loaded into curriculum_d
        // just before, with its current unit, section and problem replaced by objects loaded from
        // the curriculum manager; exceptions from the loaders propagate to the caller.
        return student;
     }

    /**
     * Load the current unit, section and problem of the student's status from
     * the curriculum DAO, and merge them into that student's status.
     *
     * @throws LMS_BadCurriculum
     * @throws LMS_DataError
     *            The current status does not specify a current unit, section or problem
     */
    protected void fixCurriculumReferences(ILMS_Transaction transaction,
                                           CL_Student student) throws LMS_BadCurriculum, LMS_DataError

     {
        // Retrieve the student's status references.  If nothing found, return //
        CL_StudentStatus studentStatus = student.getStudentStatus(curriculum_d);
        // A student with no status for this curriculum is returned unchanged, without error.
        if( studentStatus == null )
         return;

        // The student is not updated directly; a new, empty status state is
        // filled with the loaded elements and merged into the existing status
        // via the mergeUpdates() call.
        CL_StudentStatus.State updates = new CL_StudentStatus.State();

        // Get the specified Unit from curriculum DAO and update status
        CL_Unit unitRef = studentStatus.getCurrentUnit();
        // Unit, section and problem are resolved in that order, and any missing reference throws
        // before the merge, so a failure leaves the status untouched.
        if( unitRef == null )

            throw new LMS_DataError(ExceptionKeys.getString("Exception.NoCurrentUnitId.message"));

        // Only the id of the stored reference is used; the unit is loaded again from the
        // curriculum manager by the id's string form.
        CL_Unit unit = curriculum_manager_d.loadUnit(transaction, unitRef.getId().toString());
        updates.setCurrentUnit(unit);

        // Get the specified Section from curriculum DAO and update status
        CL_Section sectionRef = studentStatus.getCurrentSection();
        if( sectionRef == null )

            throw new LMS_DataError(ExceptionKeys.getString("Exception.NoCurrentSectionId.message"));

        CL_Section section = curriculum_manager_d.loadSection(transaction, sectionRef.getId().toString());
        updates.setCurrentSection(section);

        // Get the specified Problem from curriculum DAO and update status
        CL_Problem problemRef = studentStatus.getCurrentProblem();
        if( problemRef == null )

            throw new LMS_DataError(ExceptionKeys.getString("Exception.NoProblems.message"));

        CL_Problem problem = curriculum_manager_d.loadProblem(transaction, problemRef.getId().toString());
        // All three loaded objects go into one update and are merged together below.
        updates.setCurrentProblem(problem);

        // Now merge the DAO's updated values into the current runtime status
       studentStatus.mergeUpdates(updates);
     }

    /**
     * Set by buildCurrentStudentState and read by fixCurriculumReferences, so the former must have
     * run on this instance before the latter.
     */
    protected CL_Curriculum curriculum_d;

 }
