package cl.LMS;

import cl.common.CL_Class;
import cl.common.CL_ClassEntity;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumEntity;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_Problem;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_Unit;
import cl.common.PlatformType;
import cl.utilities.Logging.Logger;
import cl.utilities.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Builders for LMS XML messages. Each helper appends text to a caller-owned StringBuffer. The
 * caller's order of calls decides where tags open and close.
 */
public class LMS_XML_Utils {

    protected String msg_start_d = "<LMS:Message type=\"";
    protected String msg_tail_d = "</LMS:Message>";

    /**
     * Field initializers run in declaration order, so msg_start_d and msg_tail_d must stay
     * declared above this line.
     */
    protected String shut_down_d = new StringBuffer( ).append( msg_start_d ).
      append( "ShutDown" ).append( "\" >" ).append( msg_tail_d ).toString( );

    /**
     * Empty no args constructor
     */
    protected LMS_XML_Utils() {
    }

    /**
     * Common method for creating the string xml message for calls that
     * have a student id, school id, and a curriculum id only.  The message
     * tail will be appended.
     *
     * @param   school      school entity (required)
     * @param   student     student entity (required)
     * @param   curriculum  curriculum entity (required)
     * @param   point_type  message point command
     * @return  xml message
     */
    protected final String pack_common_student_curriculum_msg( CL_School school, CL_Student student,
        CL_Curriculum curriculum, String point_type ) {
        // Same as the five-argument form, with the closing message tail always appended.
        return pack_common_student_curriculum_msg( school, student, curriculum, point_type, true );
    }

    /**
     * Common method for creating the string xml message for calls that
     * have a student id, school id, and a curriculum id only.
     *
     * @param   school      school entity (required)
     * @param   student     student entity (required)
     * @param   curriculum  curriculum entity (required)
     * @param   point_type  message point command
     * @param   tail        should message tail be appended (TRUE)
     * @return  xml message
     */
    protected String pack_common_student_curriculum_msg( CL_School school, CL_Student student,
        CL_Curriculum curriculum, String point_type, boolean tail ) {

        StringBuffer buf = new StringBuffer( );

        // Entity tags follow the already-closed message start tag. A null entity adds no tag.
        packMsgStart( buf, point_type );
        include_tag_id( buf, school, "LMS:School" );
        include_tag_id( buf, student, "LMS:Student" );
        include_tag_id( buf, curriculum, "LMS:Curriculum" );

        // Pass false to keep the message open so the caller can append more elements before the
        // tail.
        if( tail ) {
            buf.append( msg_tail_d );
        }

       return buf.toString( );
    }

    /**
     * Common method for creating the string xml message for calls that
     * have a class id, school id, and a curriculum id only.
     *
     * @param   school      school entity (required)
     * @param   clc         class entity (required)
     * @param   curriculum  curriculum entity (required)
     * @param   point_type  message point command (required)
     * @param   tail        should message tail be appended (TRUE)
     * @return  xml message
     */
    protected String pack_common_class_curriculum_msg( CL_School school, CL_Class clc,
        CL_Curriculum curriculum, String point_type, boolean tail ) {

        StringBuffer buf = new StringBuffer( );

        packMsgStart( buf, point_type );
        include_tag_id( buf, school, "LMS:School" );
        include_tag_id( buf, clc, "LMS:Class", true );
        include_tag_id( buf, curriculum, "LMS:Curriculum", true );

        if( tail ) {
            buf.append( msg_tail_d );
        }

        return buf.toString( );
    }

    /**
     * clc and platform_type are dereferenced, so both must be non-null. students may be null or
     * empty.
     */
    protected String pack_report( CL_Class clc, PlatformType platform_type,
        CL_Curriculum curriculum, CL_Unit unit, List students,
        String report_type, CL_ReportMarker marker ) {

        StringBuffer buf = new StringBuffer( );

        packMsgStart( buf, "GenerateReport" );
        include_tag_id( buf, platform_type.toString( ), "LMS:Platform" );
        include_tag_id( buf, clc.getSchool( ), "LMS:School" );
        include_tag_id( buf, curriculum, "LMS:Curriculum" );
        include_tag_id( buf, clc, "LMS:Class" );

        // add student entities if given
        if( ( students != null ) && !students.isEmpty( ) ) {

            Iterator iter = students.iterator( );

            while( iter.hasNext( ) ) {
                // Every element of students must be a CL_Student, or this cast throws
                // ClassCastException.
                include_tag_id( buf, (CL_Student) iter.next( ), "LMS:Student" );
            }
        }

        // add the report
        include_report_tag( buf, report_type, marker, ( unit == null ? null : unit.getId( ).toString( ) ), true );
        // The report tag above is self-closed, so the tail can follow directly.
        buf.append( msg_tail_d );

        return( buf.toString( ) );
    }

    /**
     * Include xml tag with id.
     *
     * @param buf (Required) xml destination buffer
     * @param e   curriculum entity to put in message
     * @param tag name of xml to put this entity into
     */
    protected void include_tag_id( StringBuffer buf, CL_CurriculumEntity e, String tag ) {
        // A null entity appends nothing. A non-null entity must have a non-null id.
        if(e != null) {
            include_tag_id( buf, e.getId().toString(), tag, true );
        }
    }

    /**
     * Include xml tag with id.
     *
     * @param buf   (Required) xml destination buffer
     * @param e     curriculum entity to put in message
     * @param tag   name of xml to put this entity into
     * @param close close the tag if true
     */
    protected void include_tag_id( StringBuffer buf, CL_CurriculumEntity e, String tag, boolean close ) {
        if(e != null) {
            include_tag_id( buf, e.getId().toString(), tag, close );
        }
    }

    /**
     * Include xml tag with id.
     *
     * @param buf (Required) xml destination buffer
     * @param e   class entity to put in message
     * @param tag name of xml to put this entity into
     */
    protected void include_tag_id( StringBuffer buf, CL_ClassEntity e, String tag ) {
        if(e != null) {
            include_tag_id( buf, e.getId().toString(), tag, true );
        }
    }

    /**
     * Include xml tag with id.
     *
     * @param buf   (Required) xml destination buffer
     * @param e     class entity to put in message
     * @param tag   name of xml to put this entity into
     * @param close close the tag if true
     */
    protected void include_tag_id( StringBuffer buf, CL_ClassEntity e, String tag, boolean close ) {
        if(e != null) {
            include_tag_id( buf, e.getId().toString(), tag, close );
        }
    }

    /**
     * Include an xml tag with an id attribute.
     *
     * @param buf   xml destination buffer
     * @param id    attribute value string
     * @param tag   tag name
     */
    protected void include_tag_id( StringBuffer buf, String id, String tag ) {
        // Always self-closes the tag.
        include_tag_id( buf, id, tag, true );
    }

    /**
     * Include an xml tag with an id attribute.
     *
     * @param buf   xml destination buffer
     * @param id    attribute value string
     * @param tag   tag name
     * @param close close the tag if true
     */
    protected void include_tag_id( StringBuffer buf, String id, String tag, boolean close ) {

        // A null id appends nothing at all, not even an opening bracket.
        if( id == null ) {
            return;
        }

        // start tag
        buf.append( "<" );
        buf.append( tag );
        buf.append( " " );

        // add id
        buf.append( "id" );
        buf.append( "=\"" );
        // The id is entity-escaped; the tag name is written as given.
        buf.append( StringUtils.replaceXMLEntities( id ) );
        // The trailing space lets more attributes or the closing " />" follow.
        buf.append( "\" " );

        // end tag
        if( close ) {
            // When close is false the tag stays open. The caller must then finish it with ">" or "
            // />".
            buf.append( " />" );
        }

    }

    /**
     * Writes a text element with escaped content. A null note adds nothing.
     */
    protected void include_note_tag( StringBuffer buf, String note ) {

        if( note != null ) {
            String XML_NOTE_TAG_HEAD = "<" + "LMS:Note" + ">";
            String XML_NOTE_TAG_TAIL = "</" + "LMS:Note" + ">";

            buf.append( XML_NOTE_TAG_HEAD );
            buf.append( StringUtils.replaceXMLEntities( note ) );
            buf.append( XML_NOTE_TAG_TAIL );
        }
    }

    /**
     * Writes an escaped text element. A null value adds nothing.
     */
    protected void include_other_info( StringBuffer buf, String other_info ) {

        if (other_info != null) {
            String OTHER_INFO_HEAD = "<" + "LMS:OtherInfo" + ">";
            String OTHER_INFO_TAIL = "</" + "LMS:OtherInfo" + ">";

            buf.append (OTHER_INFO_HEAD);
            buf.append (StringUtils.replaceXMLEntities( other_info ));
            buf.append (OTHER_INFO_TAIL);
        }
    }

    /**
     * Writes an LMS:Report tag. close=true self-closes it; otherwise it is left open for children.
     */
    protected void include_report_tag( StringBuffer buf, String report_type,
        CL_ReportMarker marker, String unit_id, boolean close ) {

        // start tag
        packTagSpace( buf, "LMS:Report" );

        // A null report_type or unit_id drops that attribute instead of writing an empty one.
        packAttributeValuePair( buf, "type", report_type );

        // check marker (may be null)
        if( marker != null ) {
            packAttributeValuePair( buf, "report_since_marker", marker.getLabel( ) );
        }

        packAttributeValuePair( buf, "unit_id", unit_id );

        // end tag
        if( close ) {
            buf.append( " />" );
        } else {
            buf.append( ">" );
        }
    }

    protected void packProblemInfo( StringBuffer buf, String parent_tag,
        CL_Problem problem, boolean closeTag ) {

        // The problem id is upper-cased before escaping. The tag is left open so the attributes
        // below go inside it.
        include_tag_id( buf, problem.getId( ).toString( ).toUpperCase( ),
            parent_tag, false );
        packAttributeValuePair( buf, "name", problem.getProblemName( ) );
        packAttributeValuePair( buf, "problem_type",
            problem.getProblemType( ).toString( ) );

        if( closeTag ) {
            buf.append( " />" );
        } else {
            buf.append( ">" );
        }
    }

        /**
        * Pack curriculum flags.
        * 
        * @param   buf         Buffer to pack flags in
        * @param   flags       curriculum flags
        * @param   class_flags true for class curriculum, false for student curriculum
        */
        protected void packCurriculumFlags( StringBuffer buf, CL_CurriculumFlags flags, boolean class_flags ) {

                // start tag
                if( class_flags ) { // this request is for class curriculum
                        packTagSpace( buf, "LMS:ClassCurriculumFlags" );
                } else { // this is for student curriculum
                        packTagSpace( buf, "LMS:StudentCurriculumFlags" );
                }

                // flags.getCurriculum() must be non-null. The overload chosen for the flag fields
                // depends on their declared types.
                packAttributeValuePair( buf, "curriculum_id", flags.getCurriculum( ).getId( ).toString( ) );
                packAttributeValuePair( buf, "cur_activation_status", flags.activationStatus );
                packAttributeValuePair( buf, "disable_cur_progress", flags.disableProgressBar );

                // this one is for student's only
                if( !class_flags ) {
                        // Class curriculum flags never carry show_unit_intro.
                        packAttributeValuePair( buf, "show_unit_intro", flags.showUnitIntro );
                }

                // no children
                buf.append( " />" );
        }

        /**
         * Writes one LMS:School element with its preferences, password policies and one
         * LMS:SchoolCurriculum child per license. state must be non-null.
         */
        protected void packSchoolInfo( StringBuffer buf, String school_id, String update_id, CL_School.State state ) {

                packTagSpace( buf, "LMS:School" );

                // school_id, when given, is written as the school's id attribute.
                if( school_id != null ) {
                        packAttributeValuePair( buf, "id", school_id );
                }
        
                if( update_id != null ) {
                        packAttributeValuePair( buf, "update_id", update_id );
                }

                packAttributeValuePair( buf, "name", state.getSchoolName( ) );
                packAttributeValuePair( buf, "address", state.getSchoolAddress( ) );
                packAttributeValuePair( buf, "city", state.getSchoolCity( ) );
                packAttributeValuePair( buf, "state", state.getSchoolState( ) );
                packAttributeValuePair( buf, "zip", state.getSchoolZip( ) );
                packAttributeValuePair( buf, "district", state.getSchoolDistrict( ) );
                packAttributeValuePair( buf, "status", state.getStatusString( ) );
                // The start tag is closed with ">" because children follow and packEndTag closes
                // it at the end.
                buf.append( ">" );

                packStartTag( buf, "LMS:SchoolPreferences" );
                packProperties( buf, state.getSchoolPreferences( ) );
                packEndTag( buf, "LMS:SchoolPreferences" );

                // A null policy emits no element for that role.
                packPasswordPolicy( buf, state.getInstructorPasswordPolicy( ), "LMS:InstructorPasswordPolicy" );
                packPasswordPolicy( buf, state.getStudentPasswordPolicy( ), "LMS:StudentPasswordPolicy" );

                List curricula = state.getLicensedCurricula( );

                // A null or empty license list still yields a well-formed, closed School element.
                // It is only logged when logging is on.
                if( ( curricula != null ) && (curricula.size( ) > 0) ) {

                    Iterator itr = curricula.iterator( );

                    while( itr.hasNext( ) ) {
                        CL_CurriculumLicense license = (CL_CurriculumLicense) itr.next( );

                        packTagSpace( buf, "LMS:SchoolCurriculum" );
                        packAttributeValuePair( buf, "curriculum_id", license.getCurriculum( ).getId( ).toString( ) );
                        packAttributeValuePair( buf, "license_type", license.getLicenseType( ).toString( ) );
                        // Boxed to Integer, so the null-skipping overload applies and the value is
                        // never null.
                        packAttributeValuePair( buf, "seat_count", new Integer( license.getSeatCount( ) ) );
                        // Uses the shared formatter from LMS_Constants rather than a per-call
                        // SimpleDateFormat.
                        packAttributeValuePair( buf, "start_date", LMS_Constants.LIC_DATE_F.format( license.getStartDate( ) ) );
                        packAttributeValuePair( buf, "end_date", LMS_Constants.LIC_DATE_F.format( license.getEndDate( ) ) );
                        buf.append( " />" ); // no children
                    }

                } else if(Logger.LoggingOn) {
                    Logger.log("xml utils:packSchoolInfo:  SCHOOL W NO LICENSED CURRICULA ???");
                }

                // Closes the School element opened by packTagSpace above.
                packEndTag( buf, "LMS:School" );
        }

    /**
     * Starts the message xml with the message type and closes the start tag.
     * 
     * @param buf StringBuffer
     * @param point_type String
     */
    protected void packMsgStart( StringBuffer buf, String point_type ){
        // Example: point_type "GenerateReport" gives <LMS:Message type="GenerateReport" >.
        buf.append( msg_start_d );
        buf.append( point_type );
        // point_type is written without escaping, so it must not contain a double quote.
        buf.append( "\" " );
        buf.append( ">" );
    }

    /**
     * Create new tag.
     * 
     * @param   buf    StringBuffer
     * @param   name   Tag name
     */
    protected void packTagSpace( StringBuffer buf, String name ){

        // Leaves the tag open after a space so attribute pairs can be appended. The caller must
        // close it.
        buf.append( "<" );
        buf.append( name );
        buf.append( " " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   String value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, String value ){

       // Boxed and String overloads skip null values entirely, so the attribute is absent rather
       // than empty.
       if( value == null ) {
           return;
       }

       buf.append( name );
       buf.append( "=\"" );
       buf.append( StringUtils.replaceXMLEntities( value ) );
       // Every pair ends with a space. This keeps consecutive pairs and the closing " />" apart.
       buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   Float value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, Float value ){

       if( value == null ) {
           return;
       }

       buf.append( name );
       buf.append( "=\"" );
       buf.append( value.toString( ) );
       buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   float value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, float value ){

       // Primitive overloads always write the attribute.
       buf.append( name );
       buf.append( "=\"" );
       buf.append( value );
       buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   Long value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, Long value ){

       if( value == null ) {
           return;
       }

       buf.append( name );
       buf.append( "=\"" );
       buf.append( value.toString( ) );
       buf.append( "\" " );
    }

   /**
     * Add attribute value pair to current tag.
     *
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value  long value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, long value ){

       buf.append( name );
       buf.append( "=\"" );
       buf.append( value );
       buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   Integer value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, Integer value ){

       if( value == null ) {
           return;
       }

       buf.append( name );
       buf.append( "=\"" );
       buf.append( value.toString( ) );
       buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   int value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, int value ){

       buf.append( name );
       buf.append( "=\"" );
       buf.append( value );
       buf.append( "\" " );
    }

    /**
     * entity and its id must be non-null.
     */
    protected void packIdAttribute( StringBuffer buf, CL_CurriculumEntity entity ) {
        packAttributeValuePair( buf, "id", entity.getId( ).toString( ) );
    }

    /**
     * Add attribute value pair to current tag.
     *
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   Boolean value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, Boolean value ){

        if( value == null ) {
           return;
        }

        buf.append( name );
        buf.append( "=\"" );
        buf.append( value.toString( ) );
        buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     *
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   boolean value
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, boolean value ){

       // Always writes "true" or "false".
       buf.append( name );
       buf.append( "=\"" );

       if( value )
       {
               buf.append( Boolean.TRUE.toString( ) );
       }
       else
       {
           buf.append( Boolean.FALSE.toString( ) );
       }

        buf.append( "\" " );
    }

    /**
     * Add attribute value pair to current tag.
     * 
     * @param   buf     StringBuffer
     * @param   name    Attribute name
     * @param   value   date
     */
    protected void packAttributeValuePair( StringBuffer buf, String name, Date value ){

       // Unlike the other overloads, a null Date still writes the attribute, with an empty value.
       buf.append( name );
       buf.append( "=\"" );

       if( value != null ) {
               // A new formatter per call, because SimpleDateFormat instances are not thread-safe.
               // The pattern gives a two-digit year and minute resolution.
               SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yy HH:mm" );
               buf.append( formatter.format( value ) );
       }

       buf.append( "\" " );
    }

    /**
     * Use this method to start elements that do not have attributes or have
     * their attibutes in their children (tags).
     * 
     * @param   buf     StringBuffer
     * @param   tag     Tag value
     */
    protected void packStartTag( StringBuffer buf, String tag ) {

        buf.append( "<" );
        buf.append( tag );
        buf.append( ">" );
    }

    /**
     * Append an end tag.
     * 
     * @param   buf     StringBuffer
     * @param   tag     Tag value
     */
    protected void packEndTag( StringBuffer buf, String tag ) {

        buf.append( "</" );
        buf.append( tag );
        buf.append( ">" );
    }

    /**
     * Add a timestamp attribute to the current tag.
     * 
     * @param   buf         buffer to put the report in
     * @param   timestamp       xml String
     */
    protected void packTimestamp( StringBuffer buf, String timestamp ) {
        packAttributeValuePair( buf, "timestamp", timestamp );
    }

    /**
     * Add the given configurations to the xml buffer.
     * 
     * @param   buf         buffer to put the report in
     * @param   configs     properties object whos values are placed in nodes
     */ 
    protected void packProperties( StringBuffer buf, Properties configs ){

        // A null property set adds nothing.
        if( configs == null ) {
            return;
        }

        // propertyNames also returns keys from the defaults, and getProperty below reads them too.
        // Order follows the hash table, not insertion.
        Enumeration e = configs.propertyNames( );

        while( e.hasMoreElements( ) ) {
            String key = (String) e.nextElement( );
            // propertyNames can return a key whose value is not a String, and getProperty then
            // returns null. The value attribute is then omitted.
            String val = configs.getProperty( key );

            // start tag
            packTagSpace( buf, "LMS:AttValue" );
            packAttributeValuePair( buf, "attribute", key );
            packAttributeValuePair( buf, "value", val );
            // Each pair becomes its own self-closed LMS:AttValue element, for example
            // <LMS:AttValue attribute="k" value="v" />.
            buf.append( "/>" );
        }
    }

    /**
     * Put password policy settings in an xml document.
     *
     * @param   buf         buffer to put the report in
     * @param   p           password policy
     * @param   tag         tag name to use around the object attributes
     */
    protected void packPasswordPolicy( StringBuffer buf, CL_PasswordPolicy p, String tag ){

        // A null policy emits nothing. Which overload each getter uses depends on its return type.
        if( null != p ) {
            // start tag
            packTagSpace( buf, tag );
            // add attributes
            packAttributeValuePair( buf, "require_alpha_numeric", p.requireAlphaNumeric( ) );
            packAttributeValuePair( buf, "minimum_length", p.getMininumLength( ) );
            packAttributeValuePair( buf, "password_lifespan", p.getPasswordLifespan( ) );
            packAttributeValuePair( buf, "login_failure_threshold", p.getFailureThreshold( ) );
            packAttributeValuePair( buf, "dictionary_check", p.dictionaryCheck( ) );
            packAttributeValuePair( buf, "inactivity_limit", p.getInactivityLimit( ) );
            packAttributeValuePair( buf, "disable_duration", p.getDisableDuration( ) );
            // no children
            buf.append( "/>" );
        }
    }

    public static final boolean hasEndMessage( String msg ) {
        // The closing tag may appear anywhere in msg. A null msg throws NullPointerException.
        return msg.lastIndexOf( "</LMS:Message>" ) > -1;
    }

    /**
     * Same check for a response message. msg must be non-null.
     */
    public static final boolean hasEndResponse( String msg ) {
        return msg.lastIndexOf( "</LMS:Response>" ) > -1;
    }

    /**
     * Opens a Report element and leaves it open. The caller must append its children and then
     * packEndTag(buf, "Report").
     */
    protected void packReportHeader( StringBuffer buf, String report_type,
        CL_ReportMarker marker ) {
        // open tag
        packTagSpace( buf, "Report" );
        packAttributeValuePair( buf, "name", report_type );
        // The timestamp is the current local time in "MM/dd/yy HH:mm" form.
        packTimestamp( buf, new SimpleDateFormat( "MM/dd/yy HH:mm" ).format( new Date( ) ) );

        if( marker != null ) {
            packAttributeValuePair( buf, "marker", marker.getLabel( ) );
        }

        // Closed with ">" rather than " />" so children can follow.
        buf.append( ">" ); // may have children
    }
}
