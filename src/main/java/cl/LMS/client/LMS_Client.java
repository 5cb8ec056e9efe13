/*
 * Sends requests to an LMS server and turns the replies into shared domain objects for schools,
 * students, classes, instructors, curricula and problems. Most public operations follow the same
 * pattern: a pack_ method builds an XML request string, dispatch_and_parse_response sends it and
 * checks the reply, and an unpack_ method reads the reply's child elements. The request goes
 * through either a network or a local dispatcher, chosen by the create factory that built the
 * client. Many unpack_ methods do more than return a value: they also merge what they read into
 * objects the caller passed in, such as a student's status, a class's student list or a section's
 * problems. Curricula are kept in a per-client table so that each id maps to one shared object.
 * Research-protocol events are held in a buffer and sent in batches.
 */
package cl.LMS.client;

import cl.LMS.LMS_XML_Utils;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_Internal;
import cl.LMS.exception.LMS_StartupException;
import cl.LMS.exception.LMS_TransmissionFailure;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_Curriculum_Unit;
import cl.common.CL_Encryption;
import cl.common.CL_Executable;
import cl.common.CL_Instructor;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_Problem;
import cl.common.CL_ReportMarker;
import cl.common.CL_School;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_SectionSubskill;
import cl.common.CL_Skill;
import cl.common.CL_Student;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.CL_Subskill;
import cl.common.CL_Tool;
import cl.common.CL_ToolSpec;
import cl.common.CL_Unit;
import cl.common.CommonKeys;
import cl.common.ExecutableType;
import cl.common.PlatformType;
import cl.common.ProblemType;
import cl.utilities.Logging.Logger;
import cl.utilities.StringUtils;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A Java representation of a client to LMS
 */
public class LMS_Client extends LMS_XML_Utils {

  /** Creates a client that talks to an LMS server at the given host and port.
      A null host means the local host. */
  static public LMS_Client create(String host, int port)
    throws UnknownHostException, LMS_TransmissionFailure, LMS_StartupException {

    // try to connect so that if the host isn't specified properly, we throw an
    // exception, rather than waiting for it to time out.

    InetAddress server_d;

    // A null host means the local machine. For a host name that cannot be resolved, getByName
    // throws UnknownHostException before any connection is tried.
    if( host!=null )
      server_d = InetAddress.getByName( host);
    else
      server_d = InetAddress.getLocalHost();

    // The client keeps the dispatcher used for this probe, so every later request goes to the same
    // address and port.
    LMS_Dispatcher trial_dispatcher_d =
      new LMS_NetworkDispatcher( server_d, port );
    // A connection is opened and closed at once only as a check. A wrong host or a closed port
    // then fails here with a transmission failure instead of timing out on the first real request.
    trial_dispatcher_d.openConnection();
    trial_dispatcher_d.closeConnection();

    return new LMS_Client( trial_dispatcher_d );
  }


  /** Creates a client that uses a local dispatcher. */
  static public LMS_Client create()
    throws LMS_StartupException {

    // No connection check is made for the local dispatcher, because there is no remote end to
    // reach.
    LMS_LocalDispatcher local_dispatcher =
      new LMS_LocalDispatcher();

    return new LMS_Client( local_dispatcher );

  }


  /**
   * Every request goes through this dispatcher's transmitMessage. Its runtime class also decides
   * what isNetworkClient, getNetworkPort and getNetworkHost report.
   */
  protected LMS_Dispatcher dispatcher_d;

  /**
   * The constructor builds one DocumentBuilder and every response reuses it. Two responses must
   * therefore not be parsed at the same moment on one client.
   */
  private DocumentBuilder parser_d;

  /**
   * The factory is kept after the builder is made. Its features are set in the constructor, before
   * newDocumentBuilder is called, so that the builder picks them up.
   */
  private DocumentBuilderFactory docBuilderFactory_d;

  // curricula known to this client, keyed by upper-cased curriculum id
  private Map curriculum_table_d = null;

  /**
   * This is true when the system property TIME_LMS exists, whatever its value. It is read once
   * when the class loads, so changing the property later has no effect.
   */
  private static final boolean time_it_d = (null != System.getProperty( "TIME_LMS"));


  /**
   * The constructor sets this from the os.name system property. Every report request is sent with
   * it.
   */
  protected PlatformType platform_d = null;


  /**
   * Only when timing is switched on, this logs how long the request that began at start_date took,
   * with the raw milliseconds and a minutes:seconds:milliseconds form.
   */
  private final void stop_clock( Date start_date, String msgStr ) {

    if( time_it_d ) {
      Date stop_date_l = new Date();
      long delta_msecs_l = stop_date_l.getTime() - start_date.getTime();

      // Example: a delta of 125340 ms gives msecs 340, secs 125 % 60 = 5 and mins 2, logged as
      // "2:5:340". Hours are dropped by the final % 60.
      long msecs = delta_msecs_l % 1000;
      long secs = delta_msecs_l / 1000 % 60;
      long mins = delta_msecs_l / 1000 / 60 % 60;

      Logger.log( "" + start_date + " == ( " + delta_msecs_l + " ) == [ " +
                  mins + ":" + secs + ":" + msecs + "] == " + msgStr);
    }

  }


  /**
   * The result is true whenever the dispatcher's sendShutdown returns. No server reply is read on
   * this path.
   */
  public boolean shutDown() throws LMS_Exception {

    shutdown_lms_server();
    return true;
  }

  /**
   * Stores a note for the school and instructor. The server's reply carries nothing that is read,
   * so the result is true unless dispatch throws for an error status or a wrong response type.
   */
  public boolean putTTLog( CL_School school,
                           CL_Instructor inst,
                           String note) throws LMS_Exception {
    String msg = pack_p_ttlog_msg( school, inst, note);
    String msg_type = "PutTTLog";

    return unpack_p_ttlog_msg( dispatch_and_parse_response( msg, msg_type));
  }

  private String pack_p_ttlog_msg( CL_School school,
                                   CL_Instructor inst,
                                   String note) {


    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "PutTTLog" );

    include_tag_id( buff, school, "LMS:School");
    include_tag_id( buff, inst, "LMS:Instructor");

    // The free-text note has its XML entities replaced before it is packed, so characters such as
    // < and & cannot break the request's markup.
    include_note_tag( buff, StringUtils.replaceXMLEntities( note));

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply has already been checked by dispatch_and_parse_response, so there is nothing left to
   * read.
   */
  private boolean unpack_p_ttlog_msg( Element element) {

    return true;
  }

  /**
   * Returns the school's log text from the reply's character data, or null when the reply has no
   * such data.
   */
  public String getTTLog( CL_School school) throws LMS_Exception {
    String msg = pack_g_ttlog_msg( school);
    String msg_type = "GetTTLog";

    Element response = dispatch_and_parse_response( msg, msg_type);

    String ttlog = unpack_g_ttlog_msg( response);

    return ttlog;
  }

  private String pack_g_ttlog_msg( CL_School school) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetTTLog" );

    include_tag_id( buff, school, "LMS:School");

    buff.append(msg_tail_d);
    return buff.toString();
  }

  /**
   * A null element, or a response element with no child, gives null.
   */
  private String unpack_g_ttlog_msg( Element element) {

    if( element==null )
      return null;

    // The log must be the first child of the response element and must be a CDATA section; any
    // other node type fails the cast.
    CDATASection tt_log = (CDATASection)element.getFirstChild();
    if( tt_log == null)
      return null;

    return tt_log.getData();
  }


  /**
   * Events are not sent one at a time. Each call adds a record to a buffer and returns true. The
   * buffer is sent only when it fills, using the school, student and curriculum of the call that
   * fills it.
   */
  public boolean putResearchProtocol( CL_School school,
                                      CL_Student me,
                                      CL_Curriculum curriculum ,
                                      String event_type,
                                      Properties atts_n_values )  throws LMS_Exception {

    // The -1 sentinel makes the capacity load lazily on first use. It comes from the integer
    // system property ProtocolBufferSize and defaults to 10. The new list replaces the one built
    // by the field initializer.
    if( -1==_protocol_buffer_size ) {
      _protocol_buffer_size = Integer.getInteger( "ProtocolBufferSize", 10).intValue();
      _protocol_buffer = new ArrayList( _protocol_buffer_size );
    }

    // The record stamps the current time. The event's age is worked out from that stamp when the
    // batch is finally sent.
    _protocol_buffer.add( new RP_Record( event_type, atts_n_values ));

    // A send happens exactly when the count reaches capacity. With the default of 10, the tenth
    // call sends all ten events and sendResearchProtocols empties the buffer.
    if( _protocol_buffer.size() == _protocol_buffer_size )
      sendResearchProtocols( school, me, curriculum );

    return true;
  }


  /**
   * Sends any events still buffered, using the identifiers given here. Callers need this before
   * they stop, because a partly filled buffer is otherwise never sent.
   */
  public final void flushResearchProtocol( CL_School school, CL_Student me, CL_Curriculum curriculum ) {
    if(_protocol_buffer==null) return;
    sendResearchProtocols( school, me, curriculum);
  }


  private void sendResearchProtocols( CL_School school,
                                      CL_Student me,
                                      CL_Curriculum curriculum) {

    // An empty buffer sends no message at all.
    if( _protocol_buffer==null || (_protocol_buffer.size()==0) ) return;

    Logger.log("... sending research protocols ...");

    try {
      // Every buffered event goes in one PutResearchProtocol request, under the school, student
      // and curriculum passed to this call.
      dispatch_and_parse_response( pack_p_research_protocol_msg( school,
                                                                 me,
                                                                 curriculum),
                                   "PutResearchProtocol");

    }
    catch( LMS_Exception ex) {
      // errors while sending the buffered events are logged and ignored
      Logger.log("=====  IGNORING LMS Exception sending research protocols");
      Logger.log(ex);
    }

    Logger.log("...  finished sending research protocols ...");
    // The clear runs after the try/catch. Events are therefore dropped whether or not the send
    // succeeded, and a server that keeps failing cannot make the buffer grow past its capacity.
    _protocol_buffer.clear();
  }

  /**
   * Builds one LMS:ProtocolEvent element for each buffered record. Each element has the event
   * type, the record's age and its properties as children.
   */
  private String pack_p_research_protocol_msg( CL_School school,
                                               CL_Student student,
                                               CL_Curriculum curriculum) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "PutResearchProtocol");

    include_tag_id( buff, school, "LMS:School");
    include_tag_id( buff, student, "LMS:Student");
    include_tag_id( buff, curriculum, "LMS:Curriculum");

    Iterator event_it = _protocol_buffer.iterator();

    // One time value is taken for the whole batch, so every event's age is measured against the
    // same moment.
    long now = (new Date()).getTime();

    while( event_it.hasNext() ) {
      RP_Record record = (RP_Record)event_it.next();

      packTagSpace( buff, "LMS:ProtocolEvent");
      packAttributeValuePair( buff, "type", record._event_type );
      // delta_time is the event's age in milliseconds when the batch is built. For example, a
      // record stamped at 1000 and sent at 4500 reports 3500.
      packAttributeValuePair( buff, "delta_time", now - record._timestamp );
      buff.append(">");
      packProperties( buff, record._atts_n_values);
      packEndTag( buff, "LMS:ProtocolEvent");
    }

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * The school is created from the given id and the preferences and password policies read from
   * the reply.
   */
  public CL_School getSchoolPreferences( String school_id) throws LMS_Exception {
    String msg = pack_g_school_prefs_msg( school_id);
    String msg_type = "GetSchoolPreferences";
    Element response = dispatch_and_parse_response( msg, msg_type);

    // build a new state, which we'll use to create a school if we don't have one
    CL_School.State state = unpack_school_preferences( response);

    CL_School school = CL_School.create(school_id, state);
    return school;
  }

  private String pack_g_school_prefs_msg( String school_id) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetSchoolPreferences" );

    include_tag_id( buff, school_id, "LMS:School");

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * Reads LMS:AttValue preference pairs and the two password-policy elements into a new school
   * state. Unknown tags are skipped without logging.
   */
  private CL_School.State unpack_school_preferences( Element element) {


    CL_School.State state = new CL_School.State();
    // Each child node is cast to Element, so the reply must hold only element children, with no
    // text or whitespace nodes between them.
    Element walker = (Element)element.getFirstChild();
    while( walker!=null ) {
      String tag_str = walker.getTagName();

      // The walk steps down into the preferences wrapper and carries on over its children. After
      // that, elements that follow the wrapper at the outer level are never visited.
      if( tag_str.equals( "LMS:SchoolPreferences" ) ) {
        walker = (Element)walker.getFirstChild();
        continue;
      }
      else if( tag_str.equals( "LMS:AttValue" )) {
        // A missing attribute comes back from the DOM as an empty string, not null. A pair with no
        // value is therefore still added, with an empty value.
        String att = walker.getAttribute( "attribute" );
        String value_str = walker.getAttribute( "value" );
        if( att != null && value_str != null )
          state.addSchoolPreference( att, value_str);
      } else if( tag_str.equals( "LMS:InstructorPasswordPolicy" ) ||
                 tag_str.equals( "LMS:StudentPasswordPolicy" )) {
        String req_alphanum_str = walker.getAttribute( "require_alpha_numeric" );
        String min_length_str = walker.getAttribute( "minimum_length" );
        String lifespan_str = walker.getAttribute( "password_lifespan" );
        String login_failures_str = walker.getAttribute( "login_failure_threshold" );
        String check_dictionary_str = walker.getAttribute( "dictionary_check" );
        String inactivity_limit = walker.getAttribute( "inactivity_limit" );
        String disablement_period = walker.getAttribute( "disable_duration" );

        // Boolean.valueOf gives true only for "true", in any case; anything else, including an
        // absent attribute, gives false. The numeric limits are passed on as strings for
        // CL_PasswordPolicy to interpret.
        CL_PasswordPolicy password_policy = CL_PasswordPolicy.create( Boolean.valueOf( req_alphanum_str ),
                                                                      min_length_str,
                                                                      lifespan_str,
                                                                      login_failures_str,
                                                                      Boolean.valueOf( check_dictionary_str ),
                                                                      inactivity_limit,
                                                                      disablement_period);

        // Which state setter runs depends on the tag. The enclosing test allows only these two
        // tags, so the else branch always means the student policy.
        if( tag_str.equalsIgnoreCase( "LMS:InstructorPasswordPolicy" ) )
          state.setInstructorPasswordPolicy( password_policy );
        else // must be student msg, because of containing if
          state.setStudentPasswordPolicy( password_policy );
      }


      walker = (Element)walker.getNextSibling();
    }

    return state;
  }


  /* Get all the school id's from the LMS */
  public List getAllSchoolIDs() throws LMS_Exception {
    // Returns the id attribute of every LMS:School child of the reply, in reply order.
    String msg = pack_get_all_school_ids();
    String msg_type = "GetAllSchoolIds";
    Element response = dispatch_and_parse_response( msg, msg_type);
    List id_list = unpack_get_all_school_ids( response );
    return id_list;
  }

  private String pack_get_all_school_ids() {
    StringBuffer buff = new StringBuffer();
    packMsgStart( buff, "GetAllSchoolIds" );
    buff.append(msg_tail_d);
    return buff.toString();
  }

  /**
   * Other tags are skipped. An empty reply gives an empty list, not null.
   */
  private List unpack_get_all_school_ids( Element element ) {
    List list = new ArrayList();
    Element walker = (Element)element.getFirstChild();
    while( walker != null ) {
      String tag_str = walker.getTagName();
      if( tag_str.equals( "LMS:School" )) {
        String id = walker.getAttribute( "id" );
        list.add( id );
      }
      walker = (Element)walker.getNextSibling();
    }
    return list;
  }


  /**
   * Unlike getSchoolPreferences, the reply also carries the school's address details and its
   * curriculum licenses.
   */
  public CL_School getSchoolInfo( String school_id) throws LMS_Exception {
    String msg = pack_g_school_info( school_id);
    String msg_type = "GetSchoolInfo";
    Element response = dispatch_and_parse_response( msg, msg_type);

    // build a new state, which we'll use to create a school if we don't have one
    CL_School.State state = unpack_g_school_info( response);

    CL_School school = CL_School.create(school_id, state);
    return school;
  }

  private String pack_g_school_info( String school_id) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetSchoolInfo" );

    include_tag_id( buff, school_id, "LMS:School");

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply must have an LMS:School element as its first child. Its attributes fill the name and
   * address fields, and its children hold preferences, password policies and curriculum licenses.
   */
  private CL_School.State unpack_g_school_info( Element element) {

    CL_School.State state = new CL_School.State();
    Element walker = (Element)element.getFirstChild();
    // The first child must exist and be an element, or this line fails. Its attributes are read
    // only when it is an LMS:School element.
    String tag_str = walker.getTagName();
    String school_id = null;
    String school_name = null;
    if( tag_str.equals( "LMS:School" )) {
      school_id = walker.getAttribute( "id" );
      school_name = walker.getAttribute( "name" );
      String school_address = walker.getAttribute( "address" );
      String school_city = walker.getAttribute( "city" );
      String school_state = walker.getAttribute( "state" );
      String school_zip = walker.getAttribute( "zip" );
      String school_status = walker.getAttribute( "status" );
      String school_district = walker.getAttribute( "district" );

      state.setSchoolName( school_name );
      state.setSchoolAddress( school_address );
      state.setSchoolCity( school_city );
      state.setSchoolState( school_state );
      state.setSchoolZip( school_zip );
      state.setStatus( school_status );
      state.setSchoolDistrict( school_district );
    }

    // The walk moves into the first child's children whether or not that child was the school tag.
    walker = (Element)walker.getFirstChild();
    while( walker!=null ) {
      // For an element, getNodeName gives the same value as getTagName.
      tag_str = walker.getNodeName();

      // Here preferences sit one level deeper, inside LMS:SchoolPreferences, so a second walker
      // goes over that wrapper's children.
      if( tag_str.equals( "LMS:SchoolPreferences" )) {
        Element walker2 = (Element)walker.getFirstChild();
        while( walker2!=null ) {
          if( walker2.getTagName().equals( "LMS:AttValue" )) {
            String att = walker2.getAttribute( "attribute" );
            String value_str = walker2.getAttribute( "value" );
            if( att != null && value_str != null )
              state.addSchoolPreference( att, value_str);
          }

          walker2 = (Element)walker2.getNextSibling();
        }


      } else if( tag_str.equals( "LMS:InstructorPasswordPolicy" ) ||
                 tag_str.equals( "LMS:StudentPasswordPolicy" )) {
        String req_alphanum_str = walker.getAttribute( "require_alpha_numeric" );
        String min_length_str = walker.getAttribute( "minimum_length" );
        String lifespan_str = walker.getAttribute( "password_lifespan" );
        String login_failures_str = walker.getAttribute( "login_failure_threshold" );
        String check_dictionary_str = walker.getAttribute( "dictionary_check" );
        String inactivity_limit = walker.getAttribute( "inactivity_limit" );
        String disablement_period = walker.getAttribute( "disable_duration" );

        CL_PasswordPolicy password_policy = CL_PasswordPolicy.create( Boolean.valueOf( req_alphanum_str ),
                                                                      min_length_str,
                                                                      lifespan_str,
                                                                      login_failures_str,
                                                                      Boolean.valueOf( check_dictionary_str ),
                                                                      inactivity_limit,
                                                                      disablement_period);

        if( tag_str.equalsIgnoreCase( "LMS:InstructorPasswordPolicy" ) )
          state.setInstructorPasswordPolicy( password_policy );
        else // must be student msg, because of containing if
          state.setStudentPasswordPolicy( password_policy );
      }
      else if (tag_str.equals("LMS:SchoolCurriculum")) {

        String cur_id   = walker.getAttribute("curriculum_id");
        String start    = walker.getAttribute("start_date");
        String end      = walker.getAttribute("end_date");
        String type     = walker.getAttribute("license_type");
        String quantity = walker.getAttribute("seat_count");

        // The license points at this client's shared curriculum object for the id. Licenses for
        // the same curriculum in different replies therefore share one CL_Curriculum.
        CL_CurriculumLicense cur_license =
          CL_CurriculumLicense.createLicense( getCurriculumObject( cur_id),
                                              type, quantity, start, end );

        state.addSchoolCurriculum( cur_license);
      }
      else
        if( Logger.LoggingOn )
          Logger.log( "GetSchoolInfo :  unrecognized tag " + tag_str);

      walker = (Element)walker.getNextSibling();
    }

    return state;
  }

  /**
   * The school object is built from the caller's state plus the id the server returns. If the
   * reply does not start with an LMS:School element, the result is null.
   */
  public CL_School createNewSchool( String school_id, CL_School.State state) throws LMS_Exception {
    String msg = pack_new_school( school_id, state);
    String msg_type = "CreateNewSchool";
    Element response = dispatch_and_parse_response( msg, msg_type);

    CL_School school = unpack_new_school( response, state);
    return school;
  }

  private String pack_new_school( String school_id, CL_School.State state) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "CreateNewSchool" );

    // No current id is passed, and the requested id takes the slot that updateSchool uses for a
    // new identifier.
    packSchoolInfo( buff, null, school_id, state);

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The caller's state is reused as is; only the id comes from the reply.
   */
  private CL_School unpack_new_school( Element element, CL_School.State state) {

    CL_School new_result = null;
    Element walker = (Element)element.getFirstChild();
    String tag_str = null;
    if( walker != null ) {
      tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:School" )) {
        String id = walker.getAttribute( "id" );
        new_result = CL_School.create( id, state );
      }
    }
    return new_result;
  }


  /**
   * Sends the school's current id together with the requested identifier. The result is a new
   * school object when the server returns an id, and otherwise the school that was passed in.
   */
  public CL_School updateSchool( CL_School school, CL_School.State state,
                                 String new_school_identifier ) throws LMS_Exception {
    String msg = pack_update_school( school, state, new_school_identifier);
    String msg_type = "UpdateSchool";
    Element response = dispatch_and_parse_response( msg, msg_type);

    CL_School update_result = unpack_update_school( response, school, state,
                                                   new_school_identifier );
    return update_result;
  }

  private String pack_update_school( CL_School school, CL_School.State state,
                                     String new_school_identifier ) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateSchool" );

    packSchoolInfo( buff, school.getId().toString(), new_school_identifier,
                    state);

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * A missing id attribute reads as an empty string, which fails the length test. Example: a reply
   * whose school tag has id "S2" renames the passed school to "S2" and returns a new school built
   * from state; a reply with no id returns the passed school unchanged.
   */
  private CL_School unpack_update_school( Element element, CL_School school,
                                          CL_School.State state,
                                          String new_school_identifier ) {

    CL_School update_result = null;
    Element walker = (Element)element.getFirstChild();
    String tag_str = null;
    if( walker != null ) {
      tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:School" )) {
        String id = walker.getAttribute( "id" );
        if( id.length() > 0 ) {
          // The passed school's id is changed as well, so other holders of that object see the new
          // identifier.
          school.setId( id );
          update_result = CL_School.create( id, state );
        }
      }
    }

    if( update_result == null ) update_result = school;
    return update_result;
  }



  public List getCurrentExecutables( CL_School school, CL_Student student,
                                     CL_Curriculum curriculum, PlatformType platform
                                   ) throws LMS_Exception {

    // The false argument leaves the message without its tail, so the platform tag can be added
    // below before the tail is appended here.
    String msg = pack_common_student_curriculum_msg( school, student, curriculum,
                                                     "GetCurrentExecutables", false);
    StringBuffer buff = new StringBuffer();
    buff.append( msg );
    // This uses the platform passed by the caller, not the client's own platform_d.
    include_tag_id( buff, platform.getId(), "LMS:Platform" );
    buff.append(msg_tail_d);

    String msg_type = "GetCurrentExecutables";
    Element response = dispatch_and_parse_response( buff.toString(), msg_type);

    List exes = unpack_get_current_exes( response);

    return exes;
  }

  /**
   * The result is null when the reply has no children. Otherwise it is a list holding one
   * CL_Executable for each LMS:Executable child, with other sibling tags skipped.
   */
  private List unpack_get_current_exes( Element element) {

    List exes = null;

    Element walker = (Element)element.getFirstChild();
    if( walker == null ) return null;

    String tag_str = null;
    CL_Executable.State state = null;

    exes = new ArrayList();

    do {
      tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:Executable" )) {

        state = new CL_Executable.State();

        state.setName( walker.getAttribute( "name" ) );
        state.setType( ExecutableType.create( walker.getAttribute( "type" ) ));
        state.setPlatform( PlatformType.create( walker.getAttribute( "platform_type" ) ));
        state.setCommand( walker.getAttribute( "command" ) );
        state.setEntryPoint( walker.getAttribute( "entry_point" ) );
        state.setSignature( walker.getAttribute( "signature" ) );

        CL_Executable exe = CL_Executable.create( walker.getAttribute( "id" ),  state);
        exes.add( exe);
      }
      // else it's some other tag sibling and we just keep looking

      walker = (Element)walker.getNextSibling();
    } while (walker != null );

    return exes;
  }


  /**
   * Logs a student in and returns the student together with the curricula, split into active and
   * inactive lists.
   */
  public Student_N_Curricula loginStudent( CL_School school, String login, String password,
                                           String requested_id,
                                           boolean check_for_locks)
    throws LMS_Exception {

    String msg_type = "LoginStudent";
    String msg = pack_login_student_msg( school, login, password, requested_id,check_for_locks );
    Element response = dispatch_and_parse_response( msg, msg_type);

    // We need structure to hold both CURRICULUM and STUDENT
    Student_N_Curricula snc = unpack_login_student( response, school, login, password );

    return snc;
  }

  private String pack_login_student_msg( CL_School school, String login, String password,
                                         String requested_id,
                                         boolean check_for_locks) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "LoginStudent" );

    include_tag_id( buff, school, "LMS:School" );

    packTagSpace( buff, "LMS:Student" );

    // The login must be non-null, since it is trimmed unconditionally. A null password or
    // requested curriculum id simply leaves that attribute out.
    packAttributeValuePair( buff, "login", login.trim());

    if( password!=null )
      packAttributeValuePair( buff, "password", password.trim());

    if( requested_id!=null )
      packAttributeValuePair( buff, "curriculum_id", requested_id.trim());

    // Asks the server to take the student's locks into account, passed through as a boolean
    // attribute.
    packAttributeValuePair( buff, "check_student_locks", check_for_locks);

    // The client's operating-system name goes with every login request.
    packAttributeValuePair( buff, "os_name", System.getProperty("os.name" ));

    buff.append( " />");


    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * Reads the LMS:Student and LMS:Curriculum children of the reply. Any other tag is only logged.
   */
  public Student_N_Curricula unpack_login_student( Element response_element, CL_School school,
                                                   String login, String password) {

    Student_N_Curricula snc = null;

    Element walker = (Element)response_element.getFirstChild();
    // A reply with no children gives null, not an empty holder.
    if( walker == null ) return null;

    CL_Student student = null;
    List active_list = new ArrayList();
    List inactive_list = new ArrayList();

    do {
      String tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:Student" )) {
        String student_id = walker.getAttribute( "id" );
        CL_Student.State state = new CL_Student.State();
        String first_name = walker.getAttribute( "first_name" );
        state.setFirstName( first_name );
        state.setLastName( walker.getAttribute( "last_name" ));
        state.setPasswordStatus( walker.getAttribute( "status" ));
        state.setSchool( school );
        state.setLogin( login );
        state.setPassword( password );

        // The student is built from the caller's login and password and the school passed in. The
        // reply supplies only the id, names and password status.
        student = CL_Student.create( student_id, state );
      }
      else if( tag_str.equals( "LMS:Curriculum" )) {

        String id = walker.getAttribute( "id" );
        String name = walker.getAttribute("name" );
        String status = walker.getAttribute("status" );

        // Curricula come from the shared table, so the name in the reply is merged into the same
        // object the rest of the client uses for that id.
        CL_Curriculum curric = getCurriculumObject( id );
        CL_Curriculum.State state = new CL_Curriculum.State();
        state.setCurriculumName( name );
        curric.mergeUpdates( state );

        // Only a status of "ACTIVE", compared without case, counts as active; every other value,
        // including an empty one, goes in the inactive list.
        if( status.equalsIgnoreCase( "ACTIVE" ))
          active_list.add( curric );
        else
          inactive_list.add( curric );
      }
      else
        if( Logger.LoggingOn ) Logger.log( "Found unexpected node: " + tag_str);

      walker = (Element)walker.getNextSibling();
    } while( walker!=null );

    // If the reply held no LMS:Student element, the holder's student is null.
    snc = new Student_N_Curricula( student, active_list, inactive_list );
    return snc;
  }

  public boolean checkStudentData( CL_School school, CL_Student student, CL_Curriculum curric)
    throws LMS_Exception {
    String message_type = "CheckStudentData";
    // Here the true argument makes the common helper produce the complete message, tail included,
    // because nothing is added afterwards.
    String msg = pack_common_student_curriculum_msg( school, student, curric,
                                                     message_type, true );

    // Only the error status matters: a problem arrives as an exception from dispatch, so success
    // always returns true.
    dispatch_and_parse_response( msg, message_type);
    return true;
  }

  /* Advance to the next problem */
  public final Problem_N_Activity_Status advanceToNextProblem( CL_School school, CL_Student student,
                                                               CL_Curriculum curriculum
                                                             ) throws LMS_Exception {

    // A call with no instructor and no note, passed on as nulls.
    return advanceToNextProblem( school, student, curriculum, null, null);
  }


  public Problem_N_Activity_Status
    advanceToNextProblem( CL_School school, CL_Student student, CL_Curriculum curriculum,
                          CL_Instructor instructor, String note ) throws LMS_Exception {

    // Moves the student on in the curriculum and returns the problem status, activity status and
    // completion code from the reply.
    String msg = pack_advance_msg( school, student, curriculum, instructor, note );
    String msg_type = "AdvanceToNextProblem";
    Element response = dispatch_and_parse_response( msg, msg_type);
    return unpack_advance_problem_response( response );
  }

  private String pack_advance_msg( CL_School school, CL_Student student, CL_Curriculum curriculum,
                                   CL_Instructor instructor, String note ) {
    StringBuffer buff = new StringBuffer();
    // The false argument leaves the message open for the instructor and note tags that follow.
    String common = pack_common_student_curriculum_msg( school, student, curriculum,
                                                        "AdvanceToNextProblem", false);
    buff.append( common );

    include_tag_id( buff, instructor, "LMS:Instructor" );
    include_note_tag( buff, StringUtils.replaceXMLEntities( note) );

    buff.append(msg_tail_d);
    return buff.toString();
  }

  /**
   * Any of the three values stays null if its element is missing. A completion-code element with
   * no character data also leaves the code null.
   */
  private Problem_N_Activity_Status unpack_advance_problem_response( Element element ) {

    String problem_status = null;
    String activity_status = null;
    String completion_code = null;

    Element walker = (Element)element.getFirstChild();
    String tag_str = null;
    while( walker != null ) {
      tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:NextProblemStatus" )) {
        problem_status = walker.getAttribute( "problem_status" );
        activity_status = walker.getAttribute( "activity_status" );
      }
      else if( tag_str.equals( "LMS:CompletionCode" )) {
        // The code must be the first child, as a CDATA section; any other node type fails the
        // cast.
        CDATASection cdata_section = (CDATASection)walker.getFirstChild();
        if( cdata_section!=null )  // may be null if there is no completion code data
          completion_code =  cdata_section.getData();
      } else {
        if( Logger.LoggingOn ) {
          Logger.log( "Unexpected element tag in unpack_problem_state_response" );
          Logger.log( tag_str );
        }
      }
      walker = (Element)walker.getNextSibling();
    }

    return new Problem_N_Activity_Status( problem_status,
                                          activity_status,
                                          completion_code );
  }


  /* Restart the current problem/activity  */
  public boolean restartCurrentProblem( CL_School school, CL_Student student, CL_Curriculum curriculum,
                                        CL_Instructor instructor, String note )
    throws LMS_Exception {

    // The reply carries nothing that is read, so success returns true. Failures arrive as
    // exceptions from dispatch.
    String msg = pack_restart_msg( school, student, curriculum, instructor, note );
    String msg_type = "RestartCurrentProblem";
    dispatch_and_parse_response( msg, msg_type);

    return true;
  }

  private String pack_restart_msg( CL_School school, CL_Student student,
                                   CL_Curriculum curriculum,
                                   CL_Instructor instructor, String note ) {

    String common_str = pack_common_student_curriculum_msg( school, student, curriculum,
                                                            "RestartCurrentProblem", false);
    StringBuffer buff = new StringBuffer();

    buff.append( common_str );

    include_tag_id( buff, instructor, "LMS:Instructor" );
    include_note_tag( buff, StringUtils.replaceXMLEntities( note) );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /* Instructor changes student's position in curriculum */
  public boolean changeStudentPlacement( CL_Student student, CL_Curriculum curriculum,
                                         CL_Unit unit, CL_Section section, CL_Problem problem,
                                         CL_Instructor instructor,
                                         String note ) throws LMS_Exception {
    // Places the student at the given unit, section and, optionally, problem. The instructor and
    // note go along with the request.
    String msg = pack_change_student_placement_msg( student, curriculum, unit, section,
                                                    problem, instructor, note);
    String msg_type = "ChangeStudentPlacement";

    Element response = dispatch_and_parse_response( msg, msg_type);
    return unpack_change_student_placement_msg( response );
  }


  String pack_change_student_placement_msg( CL_Student student, CL_Curriculum curriculum,
                                            CL_Unit unit, CL_Section section, CL_Problem problem,
                                            CL_Instructor inst, String note)
    throws LMS_Exception {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "ChangeStudentPlacement" );

    // The school tag comes from the student object, not from an argument, so the student must
    // already have its school set.
    include_tag_id( buff, student.getSchool(), "LMS:School" );

    include_tag_id( buff, student, "LMS:Student" );
    include_tag_id( buff, curriculum, "LMS:Curriculum" );
    include_tag_id( buff, unit, "LMS:Unit" );

    include_tag_id( buff, section, "LMS:Section" );
    // Without a problem, only the unit and section are sent.
    if( problem!=null )
      include_tag_id( buff, problem, "LMS:Problem" );

    include_tag_id( buff, inst, "LMS:Instructor" );

    include_note_tag( buff, StringUtils.replaceXMLEntities( note) );

    buff.append(msg_tail_d);
    return buff.toString();
  }

  /**
   * The reply holds nothing to read; errors have already been raised by dispatch.
   */
  boolean unpack_change_student_placement_msg( Element element)
    throws LMS_Exception {

    return true;
  }

  /**
   * Returns the student's skills for the curriculum. If the student already has a status for it,
   * the skills are stored there too.
   */
  public List getStudentSkills( CL_School school, CL_Student student,
                                CL_Curriculum curriculum) throws LMS_Exception {

    // This four-argument form of the common helper gives a complete message, with no extra tags
    // added.
    String msg = pack_common_student_curriculum_msg( school, student,
                                                     curriculum, "GetStudentSkills");
    String msg_type = "GetStudentSkills";
    Element response = dispatch_and_parse_response( msg, msg_type);

    // returns a list of CL_StudentSkills; also stored in the student's status
    List list = unpack_g_student_skills( response, student, curriculum );

    return list;
  }

  /**
   * Reads each LMS:StudentSkill child into a skill and its probability string. Other tags are
   * skipped.
   */
  private List unpack_g_student_skills( Element response, CL_Student student,
                                        CL_Curriculum curriculum ) {

    List skill_list = new ArrayList();

    Element walker =(Element) response.getFirstChild();
    while( walker!=null ) {
      String tag_str = walker.getTagName();
      if( tag_str.equals( "LMS:StudentSkill" )) {
        String skill_id = walker.getAttribute( "skill_id" );
        String skill_name = walker.getAttribute( "skill_name" );
        CL_Skill skill = CL_Skill.create( skill_id, skill_name );
        String P_Known_string = walker.getAttribute( "p_know" );

        CL_StudentSkill.State skill_state = new CL_StudentSkill.State();
        skill_state.setSkill( skill );
        skill_state.setPKnown( P_Known_string );
        CL_StudentSkill skill_result = CL_StudentSkill.create(skill_state);
        skill_list.add( skill_result );
      }
      walker =(Element) walker.getNextSibling();
    }

    // The skills are merged only into an existing status. Without one, they are returned but not
    // stored on the student.
    CL_StudentStatus student_status = student.getStudentStatus( curriculum);
    if( student_status!=null ) {
      CL_StudentStatus.State extant_state =
        new CL_StudentStatus.State();
      extant_state.setStudentSkills( skill_list );
      student_status.mergeUpdates( extant_state );
    }

    return skill_list;

  }


  /**
   * Sends the student's current problem, the action, the hint and error counts, the problem state
   * and the skill estimates held in the given status.
   */
  public boolean putStudentProblemData( CL_School school, CL_Student student,
                                        CL_Curriculum curric,
                                        CL_StudentStatus student_status) throws LMS_Exception {

    String msg = pack_p_problem_data_msg( school, student, curric,student_status);
    String msg_type = "PutStudentProblemData";
    dispatch_and_parse_response( msg, msg_type );
    return true;
  }

  private String pack_p_problem_data_msg( CL_School school, CL_Student student,
                                          CL_Curriculum curric,
                                          CL_StudentStatus student_status) {
    StringBuffer buff = new StringBuffer();

    String common_str = pack_common_student_curriculum_msg( school, student, curric,
                                                            "PutStudentProblemData", false);
    buff.append( common_str );

    packTagSpace( buff, "LMS:SessionProblemData" );
    // The status must have a current problem, because its id is read unconditionally.
    packAttributeValuePair( buff, "problem_id",
                            student_status.getCurrentProblem().getId().toString());

    String action = student_status.getAction();
    packAttributeValuePair( buff, "action", action );

    packAttributeValuePair( buff, "num_hints", student_status.getHints());
    packAttributeValuePair( buff, "num_errors", student_status.getErrors());

    packAttributeValuePair( buff, "num_unique_hints", student_status.getUniqueHints());
    packAttributeValuePair( buff, "num_unique_errors", student_status.getUniqueErrors());

    buff.append( " />" );

    // send the problem state only if there is one and the action isn't "Done"
    if( student_status.getCurrentProblemState()!=null &&
        !action.equals( "Done" )) {
      packStartTag( buff, "LMS:ProblemState" );
      // The problem state is wrapped as character data, so any markup inside it is carried as text
      // and not parsed as part of the request.
      StringUtils.packCData( buff, student_status.getCurrentProblemState() );
      packEndTag( buff, "LMS:ProblemState" );
    }

    List skill_list = student_status.getStudentSkills();
    // A null or empty skill list sends no skill elements.
    if( !(skill_list==null || skill_list.isEmpty() )) {
      for( int index = 0; index < skill_list.size(); index++ ) {
        CL_StudentSkill student_skill = (CL_StudentSkill)skill_list.get( index );
        // Entries that are null, or that have no skill, are logged and left out, and the rest are
        // still sent.
        if(student_skill==null || student_skill.getSkill()==null ) {
          Logger.log( "???  missing student skill" );
        } else {
          packTagSpace( buff, "LMS:StudentSkill" );
          packAttributeValuePair( buff, "skill_id", student_skill.getSkill().getId().toString() );
          // The student skill's known-probability is sent under the attribute name p_know, using
          // its toString form.
          packAttributeValuePair( buff, "p_know", student_skill.getPKnown().toString());
          buff.append( " />" );
        }
      }
    }

    buff.append( msg_tail_d );

    return buff.toString();
  }


  /* Get the student's current problem and its associated information, and store it
     in the student's status for the curriculum. */
  public CL_StudentStatus getCurrentProblemState( CL_School school, CL_Student student,
                                                  CL_Curriculum curric)
    throws LMS_Exception {
    // Returns the student's status for the curriculum, with the current unit, section, problem and
    // saved problem state taken from the reply. A new status is created and attached to the
    // student if there is none.
    String msg = pack_common_student_curriculum_msg( school, student, curric,
                                                     "GetCurrentProblemState" );

    String msg_type = "GetCurrentProblemState";
    Element response = dispatch_and_parse_response( msg, msg_type);
    CL_StudentStatus student_status =
      unpack_problem_state_response( response, student, curric );

    return student_status;
  }

  /**
   * Builds a partial state from the reply and then either creates the student's status from it or
   * merges it into the existing one.
   */
  private CL_StudentStatus
    unpack_problem_state_response( Element element, CL_Student student, CL_Curriculum curric) {

    Element walker = (Element)element.getFirstChild();

    CL_StudentStatus.State extant_state =
      new CL_StudentStatus.State();

    extant_state.setCurriculum( curric );

    while( walker!=null ) {
      String tag_str = walker.getTagName();

      // The name and id are read for every child. Tags without them get empty strings, which only
      // the unit, section and problem branches use.
      String name = walker.getAttribute( "name" );
      String id = walker.getAttribute( "id" );

      if( tag_str.equals( "LMS:Unit" ) ) {
        // Fresh unit, section and problem objects are made from the reply's id and name here.
        // Unlike the position lookups, this code does not search the curriculum for existing ones.
        CL_Unit unit = CL_Unit.create( id, name );
        extant_state.setCurrentUnit( unit );
      } else if( tag_str.equals( "LMS:Section" )) {
        CL_Section section = CL_Section.create( id, name );
        extant_state.setCurrentSection( section );
      } else if( tag_str.equals( "LMS:Problem" )) {
        CL_Problem problem = CL_Problem.create( id, name );
        extant_state.setCurrentProblem( problem );
      } else if( tag_str.equals( "LMS:ProblemState" )) {
        CDATASection cdata_section =
          (CDATASection)walker.getFirstChild();
        if( cdata_section!=null )  { // may be null if there is no problem state data
          String problem_state_string =  cdata_section.getData();
          extant_state.setCurrentProblemState( problem_state_string );
        }
        else  // because there may be problem data that we need to flush out
          extant_state.clearCurrentProblemState();
      } else {
        if( Logger.LoggingOn ) {
          Logger.log( "Unexpected element tag in unpack_problem_state_response" );
          Logger.log( tag_str );
        }

      }
      walker =(Element) walker.getNextSibling();
    }

    // A status that already exists is updated in place, so references held elsewhere see the new
    // position.
    CL_StudentStatus student_status = student.getStudentStatus(curric);
    if( student_status==null ) {
      student_status = CL_StudentStatus.create(extant_state);
      CL_Student.State student_state = new CL_Student.State();
      student_state.addStudentStatus( student_status );
      student.mergeUpdates( student_state );
    } else
      student_status.mergeUpdates( extant_state );

    return student_status;
  }

  /**
   * Returns the problem's starting state and, as a side effect, merges the problem type from the
   * reply into the problem.
   */
  public String getProblemInitialState ( CL_Problem problem ) throws LMS_Exception {
    String msg = pack_problem_init_state_msg( problem);
    String msg_type = "GetProblemInitialState";
    Element response = dispatch_and_parse_response( msg, msg_type);
    String problem_initial_state = unpack_problem_init_state_response( response, problem );

    return problem_initial_state;
  }

  private String pack_problem_init_state_msg( CL_Problem problem) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetProblemInitialState" );

    include_tag_id( buff, problem, "LMS:Problem" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply must have a first child element. If that child is LMS:ProblemState, it must carry a
   * CDATA child holding the initial state. Otherwise the result is null.
   */
  private String
    unpack_problem_init_state_response( Element element, CL_Problem problem) {
    String initial_state = null;
    CL_Problem.State problem_state = new CL_Problem.State();
    CDATASection cdata_section = null;

    Element walker = (Element)element.getFirstChild();

    String tag_str = walker.getTagName();
    if( tag_str.equals( "LMS:ProblemState" )) {
      String problem_type = walker.getAttribute( "problem_type" );
      if( problem_type != null )
        problem_state.setProblemType( ProblemType.create(problem_type));
      cdata_section = (CDATASection)walker.getFirstChild();
      // this is the initial state
      initial_state = cdata_section.getData();
    }

    // The merge runs even when no ProblemState tag was found, with an empty state in that case.
    problem.mergeUpdates( problem_state );
    return initial_state;
  }


  /** quantity labels of the problem */
  public String getProblemQuantityLabels ( CL_Problem problem ) throws LMS_Exception {

    // Returns the labels and also stores them in the problem.
    String msg = pack_problem_quantity_label_msg( problem );
    String msg_type = "GetProblemQuantityLabels";
    Element response = dispatch_and_parse_response( msg, msg_type );
    String labels = unpack_problem_quantity_label_msg( response,
                                                       problem );
    return labels;
  }

  private String pack_problem_quantity_label_msg( CL_Problem problem) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetProblemQuantityLabels" );

    include_tag_id( buff, problem, "LMS:Problem" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply's first child must be an element. Its CDATA child, if there is one, holds the
   * labels.
   */
  private String unpack_problem_quantity_label_msg( Element element, CL_Problem problem) {

    Element data_element = (Element)element.getFirstChild();
    String quantity_labels = null;
    if( data_element.getTagName().equals( "LMS:Problem" )) {
      CDATASection cdata_section = (CDATASection)data_element.getFirstChild();
      if( cdata_section!=null )
        quantity_labels =  cdata_section.getData();
    }

    // When no labels are found, a null value is still merged into the problem.
    CL_Problem.State problem_state = new CL_Problem.State();
    problem_state.setProblemQuantityLabels( quantity_labels );
    problem.mergeUpdates( problem_state );

    return quantity_labels;
  }

  /** updates a student record; the classes in new_class_list, if given, are sent along */
  public boolean updateStudent( CL_Student student, CL_Student.State state, List new_class_list,
                                CL_Instructor instructor, String note) throws LMS_Exception {
    // On success, the student's id is set from the reply and the given state is merged into the
    // student.
    String msg_type = "UpdateStudent";
    String msg = pack_update_student_msg( student, state, new_class_list, instructor, note);
    Element response = dispatch_and_parse_response( msg, msg_type);
    return  unpack_update_student_msg( response, student, state);
  }

  /* Update Student information (password status, first name, last name) */
  private String pack_update_student_msg( CL_Student student, CL_Student.State state,
                                          List new_class_list,
                                          CL_Instructor instructor,
                                          String note ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateStudent" );

    include_tag_id( buff, student.getSchool(), "LMS:School" );

    // A null class list sends no class tags. Otherwise each class is sent by id only.
    if( new_class_list!=null ) {
      Iterator<CL_Class> class_iterator_l = new_class_list.iterator();
      while( class_iterator_l.hasNext() ) {
        CL_Class nu_class = class_iterator_l.next();

        include_tag_id( buff, nu_class.getId().toString(), "LMS:Class" );
      }
    }

    // The false flag leaves the student tag open, so the attributes that follow go inside it.
    include_tag_id( buff, student, "LMS:Student", false );

    // the student tag is left open so that the updated fields go into it
    packAttributeValuePair( buff, "first_name", state.getFirstName());
    packAttributeValuePair( buff, "last_name", state.getLastName());
    packAttributeValuePair( buff, "login", state.getLogin( false ));
    packAttributeValuePair( buff, "alternative_identifier",
                            state.getAlternativeIdentifier() );


    // only a reset is signalled; the password itself is not sent
    if( state.getPassword() != null )
      packAttributeValuePair( buff, "reset_password", "true" );


    // This closes the student tag that was left open above.
    buff.append( " />" );
    // The instructor tag is added only when an instructor is given; the note is always packed.
    if( instructor != null )
      include_tag_id( buff, instructor.getId().toString(), "LMS:Instructor" );

    include_note_tag( buff, StringUtils.replaceXMLEntities( note) );


    buff.append(msg_tail_d);
    return buff.toString();
  }

  /**
   * The reply must have a first child element. The student's id is set from it and the caller's
   * state is then merged into the student.
   */
  private boolean unpack_update_student_msg( Element response,
                                             CL_Student student, CL_Student.State state ) {
    Element child = (Element)response.getFirstChild();
    String id = null;
    String tag_str = child.getTagName();
    if( tag_str.equals( "LMS:Student" )) {
      id = child.getAttribute( "id" );
    }
    // If the first child is not an LMS:Student tag, the id set here is null.
    student.setId( id );
    student.mergeUpdates( state );

    return true;
  }


  /**
   * The new password is sent in plain form. After success it is stored in the instructor through
   * the same unpack step used by updateInstructor.
   */
  public boolean updateInstructorPassword ( CL_Instructor instructor, String new_pword ) throws LMS_Exception {

    String msg = pack_update_instructor_password( instructor, new_pword);
    String msg_type = "UpdateInstructor";

    Element response = dispatch_and_parse_response( msg, msg_type);

    // The local state holds only the password, so no other instructor field is changed.
    CL_Instructor.State state = new CL_Instructor.State();
    state.setPassword( new_pword );

    return unpack_update_instructor_msg( response, instructor, state);
  }

  private String pack_update_instructor_password( CL_Instructor instructor, String password) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateInstructor" );
    include_tag_id( buff, instructor.getSchool(), "LMS:School" );
    include_tag_id( buff, instructor, "LMS:Instructor", false );
    packAttributeValuePair( buff, "password", password );
    buff.append(" />");

    buff.append(msg_tail_d);
    return buff.toString();
  }

  /**
   * Any LMS_Exception is logged and dropped, so callers get no sign of whether the disable took
   * effect.
   */
  public void disableStudentLogin( String student_id, CL_School school ) {
    String msg = pack_disable_student( student_id, school);
    String msg_type = "UpdateStudent";
    try {
      dispatch_and_parse_response( msg, msg_type);
    }
    catch( LMS_Exception ex) {
      // a failure here is logged and otherwise ignored
      Logger.log( "Ignoring lms exception trying to disable account" );
      Logger.log( ex );
    }
  }

  /**
   * The request uses the UpdateStudent message type, with the student given by id string and a
   * disable_login attribute set to true.
   */
  private String pack_disable_student( String student_id, CL_School school ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateStudent" );
    include_tag_id( buff, school, "LMS:School" );
    include_tag_id( buff, student_id,  "LMS:Student", false );
    packAttributeValuePair( buff, "disable_login", true );

    buff.append( " />" );

    // The note text is looked up in CommonKeys under DisableLogin.note and escaped before it is
    // packed.
    include_note_tag( buff, StringUtils.replaceXMLEntities( CommonKeys.getString( "DisableLogin.note" ) ) );


    buff.append(msg_tail_d);
    return buff.toString();
  }


  /**
   * Any LMS_Exception is logged and dropped, just as in disableStudentLogin.
   */
  public void disableInstructorLogin( String instructor_id, CL_School school ) {
    String msg = pack_disable_instructor( instructor_id, school);
    String msg_type = "UpdateInstructor";
    try {
      dispatch_and_parse_response( msg, msg_type);
    }
    catch( LMS_Exception ex) {
      // a failure here is logged and otherwise ignored
      Logger.log( "Ignoring lms exception trying to disable account" );
      Logger.log( ex );
    }
  }

  /**
   * This has the same layout as pack_disable_student, under the UpdateInstructor message type.
   */
  private String pack_disable_instructor( String instructor_id, CL_School school ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateInstructor" );
    include_tag_id( buff, school, "LMS:School" );
    include_tag_id( buff, instructor_id,  "LMS:Instructor", false );
    packAttributeValuePair( buff, "disable_login", true );

    buff.append( " />" );

    include_note_tag( buff, StringUtils.replaceXMLEntities( CommonKeys.getString( "DisableLogin.note" ) ) );


    buff.append(msg_tail_d);
    return buff.toString();
  }


  /**
   * Unlike updateStudent, which only flags a reset, this sends the new password itself. It then
   * stores the password in the student through the same unpack step.
   */
  public boolean updateStudentPassword ( CL_Student student, String new_pword)
    throws LMS_Exception {
    String msg = pack_update_student_password( student, new_pword);
    String msg_type = "UpdateStudent";

    Element response = dispatch_and_parse_response( msg, msg_type);

    CL_Student.State state = new CL_Student.State();
    state.setPassword( new_pword );

    return unpack_update_student_msg( response, student, state);
  }

  private String pack_update_student_password( CL_Student student, String password) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateStudent" );
    include_tag_id( buff, student.getSchool(), "LMS:School" );
    include_tag_id( buff, student,  "LMS:Student", false );
    packAttributeValuePair( buff, "password", password );

    buff.append( " />" );

    // The note text is looked up in CommonKeys under StudentPasswordChanged.note and escaped
    // before it is packed.
    include_note_tag( buff,
                      StringUtils.replaceXMLEntities( CommonKeys.getString("StudentPasswordChanged.note")) );

    buff.append(msg_tail_d);
    return buff.toString();
  }


  /** Get the student's position (current problem) in the curric given. */
  public CL_Student getStudentPosition( CL_School school, CL_Student student,
                                        CL_Curriculum curriculum )
    throws LMS_Exception {
    // The student is returned with its status for the curriculum created or updated from the
    // reply.
    String msg = pack_common_student_curriculum_msg( school, student, curriculum,
                                                     "GetStudentPlacement");
    String msg_type = "GetStudentPlacement";
    Element response = dispatch_and_parse_response( msg, msg_type);

    student = unpack_g_student_position( response, student, curriculum );
    return student ;
  }

  /**
   * Looks up the reply's unit, then section, then problem, in that order, among the objects the
   * curriculum already holds. A new object is created for any id that is not found.
   */
  private CL_Student unpack_g_student_position( Element element, CL_Student student,
                                                CL_Curriculum curriculum ) {

    Element walker =(Element) element.getFirstChild();

    CL_Unit unit = null;
    CL_Section section = null;
    CL_Problem problem = null;

    CL_StudentStatus.State extant_state =
      new CL_StudentStatus.State();

    extant_state.setCurriculum( curriculum );

    while( walker!=null ) {
      String tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:Unit" )) {
        String name = walker.getAttribute( "name" );
        String id = walker.getAttribute( "id" );

        CL_Unit.State unit_state = new CL_Unit.State();
        unit_state.setUnitName( name );
        // Reusing the curriculum's own unit keeps one object per unit. If the curriculum does not
        // know the id, a new unit is made with the reply's name.
        unit = curriculum.findUnitByID( id );
        if( unit==null )
          unit = CL_Unit.create( id, unit_state ); // create a name in any case
        else if( unit.getUnitName()==null ) {
          // if the unit was created by an initial curric get components
          unit.mergeUpdates(unit_state);
        }
        extant_state.setCurrentUnit( unit );
      } else if( tag_str.equals( "LMS:Section" )) {

        String name = walker.getAttribute( "name" );
        String id = walker.getAttribute( "id" );

        CL_Section.State section_state = new CL_Section.State();
        section_state.setSectionName( name );

        // A section is searched for only inside a unit found above. If LMS:Section comes before
        // LMS:Unit, a new section object is made instead.
        if( unit !=null )
          section = unit.findSectionByID( id );

        if( section==null )
          section = CL_Section.create( id, section_state ); // create a name in any case
        else if( section.getSectionName()==null ) {
          // this can get called if the initial curric get components has
          // created a stub
          section.mergeUpdates(section_state);
        }

        extant_state.setCurrentSection( section );
      } else if( tag_str.equals( "LMS:Problem" )) {

        String name = walker.getAttribute( "name" );
        String id = walker.getAttribute( "id" );

        CL_Problem.State problem_state = new CL_Problem.State();
        problem_state.setProblemName( name );

        // In the same way, the problem lookup relies on the section that was resolved before it.
        if( section !=null )
          problem = section.findProblemByID( id );

        if( problem==null )
          problem = CL_Problem.create( id, problem_state ); // create a name in any case
        else problem.mergeUpdates( problem_state );
        extant_state.setCurrentProblem( problem );
      } else if( tag_str.equals( "LMS:CurriculumStatus" ) ) {
        String status = walker.getAttribute( "status" );
        // Only "Completed", with exact case, marks the curriculum done. Any other status leaves
        // the state unchanged.
        if( status.equals( "Completed" ) ) {
          extant_state.setCompleted();
        }
      }
      else if( Logger.LoggingOn ) {
        Logger.log( "LMS_Client.unpack_g_student_position : "+
                    "unexpected nodename : " + tag_str );
      }
      walker =(Element) walker.getNextSibling();
    }

    CL_StudentStatus student_status = student.getStudentStatus(curriculum);
    if( student_status==null ) {
      student_status = CL_StudentStatus.create(extant_state);
      CL_Student.State student_state = new CL_Student.State();
      student_state.addStudentStatus( student_status );
      student.mergeUpdates( student_state );
    } else
      student_status.mergeUpdates( extant_state );

    return student;
  }



  /** This sends the class and takes each <Student> element, which contains the student's position
      for the requested cur and turns it into a student_status, which it stores in the student. */
  public List getStudentPositionsForClass( CL_School school, CL_Class full_class,
                                           CL_Curriculum curriculum )
    throws LMS_Exception {

    // Each student in the class gets a status for the curriculum, built from that student's
    // element in the reply.
    String msg = pack_common_class_curriculum_msg( school, full_class,
                                                   curriculum,
                                                   "GetStudentPlacementsForClass",
                                                   true /* tail: the server reads the students of the class */);
    String msg_type = "GetStudentPlacementsForClass";
    Element response = dispatch_and_parse_response( msg,msg_type);

    List student_list = unpack_g_student_positions_class( response, school,
                                                          full_class, curriculum );
    return student_list;
  }

  /**
   * Finds the first student whose id equals the given value, or returns null. The comparison uses
   * equals, so a student's id must be of the same type as the attribute string, for example "17"
   * only matches the String "17".
   */
  private static CL_Student getStudentWithID( List student_list, Object id ) {
    Iterator<CL_Student> student_iterator_l = student_list.iterator();
    while( student_iterator_l.hasNext() ) {
      CL_Student student_l = student_iterator_l.next();
      if( student_l.getId().equals( id ))
        return student_l;
    }

    return null;
  }


  /**
   * Walks the reply's LMS:Student elements. For each one, it finds the matching student in the
   * class and applies the unit, section, problem and completion status nested inside.
   */
  private List unpack_g_student_positions_class( Element element, CL_School school,
                                                  CL_Class full_class,
                                                  CL_Curriculum curric ) {

    Element walker =(Element) element.getFirstChild();

    CL_Unit unit = null;
    CL_Section section = null;
    CL_Problem problem = null;

    List student_list = full_class.getStudentList();
    // A class with no students returns its list as is, without reading the reply.
    if( student_list==null || student_list.isEmpty() ) return student_list;

    while( walker != null ) {
      if( walker.getTagName().equals( "LMS:Student" )) {
        String id = walker.getAttribute( "id" );

        CL_Student student = getStudentWithID( student_list, id);
        if( student==null ) {
          Logger.log( "Didn't find student in class " + full_class.getClassName()
                      + "  with id " + id );
          // The walker has to advance before continuing, or the loop would keep testing the same
          // unknown student and never end.
          walker =(Element) walker.getNextSibling();
          continue;
        }

        CL_StudentStatus.State extant_state = new CL_StudentStatus.State();
        extant_state.setCurriculum( curric );

        Element tag_walker = (Element)walker.getFirstChild();
        while( tag_walker != null ) {
          String tag_str = tag_walker.getTagName();
          if( tag_str.equals( "LMS:Unit" )) {
            String name = tag_walker.getAttribute( "name" );

            String unit_id = tag_walker.getAttribute( "id" );

            CL_Unit.State unit_state = new CL_Unit.State();
            unit_state.setUnitName( name );
            unit = curric.findUnitByID( unit_id );
            if( unit==null )
              unit = CL_Unit.create( unit_id, unit_state ); // create a name in any case
            else if( unit.getUnitName()==null ) {
              // if the unit was created by an initial curric get components
              unit.mergeUpdates(unit_state);
            }

            extant_state.setCurrentUnit( unit );
          } else if( tag_str.equals( "LMS:Section" )) {
            String section_name = tag_walker.getAttribute( "name" );
            String section_id = tag_walker.getAttribute( "id" );

            CL_Section.State section_state = new CL_Section.State();
            section_state.setSectionName( section_name );
            if( unit !=null )
              section = unit.findSectionByID( section_id );

            if( section==null )
              section = CL_Section.create( section_id, section_state ); // create a name in any case
            else if( section.getSectionName()==null ) {
              // this can get called if the initial curric get components has
              // created a stub
              section.mergeUpdates(section_state);
            }

            extant_state.setCurrentSection( section );
          } else if( tag_str.equals( "LMS:Problem" )) {
            String p_name = tag_walker.getAttribute( "name" );
            String problem_id = tag_walker.getAttribute( "id" );

            CL_Problem.State problem_state = new CL_Problem.State();
            problem_state.setProblemName( p_name );
            if( section !=null )
              problem = section.findProblemByID( problem_id );

            if( problem==null )
              problem = CL_Problem.create( problem_id, problem_state ); // create a name in any case
            else problem.mergeUpdates( problem_state );

            extant_state.setCurrentProblem( problem );
          } else if( tag_str.equals( "LMS:CurriculumStatus" ) ) {
            String status = tag_walker.getAttribute( "status" );
            if( status.equals( "Completed" ) )
              extant_state.setCompleted();
          }
          else if( Logger.LoggingOn ) {
            Logger.log( "LMS_Client.unpack_g_student_positions_for_class : "+
                        "unexpected nested nodename : " + tag_str );
          }
          tag_walker =(Element) tag_walker.getNextSibling();
        } // tag_walker != null loop

        // A status that already exists is updated in place. Otherwise a new one is attached to the
        // student.
        CL_StudentStatus student_status = student.getStudentStatus(curric);
        if( student_status==null ) {
          student_status = CL_StudentStatus.create(extant_state);
          CL_Student.State student_state = new CL_Student.State();
          student_state.addStudentStatus( student_status);
          student.mergeUpdates(student_state);
        } else
          student_status.mergeUpdates( extant_state );
      }
      walker =(Element) walker.getNextSibling();
    }

    return student_list;
  }


  /**
   * A null message means the state did not hold exactly one curriculum. That becomes an
   * LMS_Internal error that includes the state, and no request is sent.
   */
  public CL_Class putNewClass( CL_Class.State state ) throws LMS_Exception {


    String msg  = pack_put_new_class_msg( state );
    if( msg==null )
      throw new LMS_Internal( "BAD DATA passed to create class! check log file ! \n" +
                              state.toString());
    String msg_type = "PutNewClass";
    Element response = dispatch_and_parse_response( msg, msg_type );

    CL_Class nu_class = unpack_put_new_class_response( response, state);
    return nu_class;
  }

  /** build the PutNewClass message; returns null if the state
      doesn't have exactly one curriculum */
  private String pack_put_new_class_msg( CL_Class.State state) {

    // The state must have a school with an id, since both are read before any other check.
    String school_id = state.getSchool().getId().toString();

    List curriculum_list = state.getCurriculumList();
    // Example: a state with zero or two curricula is logged and gives null, and putNewClass then
    // throws.
    if ((curriculum_list == null) || (curriculum_list.size() != 1)) {
      if (Logger.LoggingOn)
        Logger.log( "LMS_Client.pack_put_new_class_msg : initial curriculum list "+
                    "doesn't have exactly one curriculum "+
                    " " + state +
                    "  so returning NULL" );
      return null;
    }

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "PutNewClass" );

    include_tag_id( buff, school_id, "LMS:School" );

    packTagSpace( buff, "LMS:Class" );

    packAttributeValuePair( buff, "period", state.getClassPeriod());

    packAttributeValuePair( buff, "description", state.getCourseDescription() );

    buff.append(">");

    // The caller's flags object is changed here: it is set to active with the progress panel
    // shown, before it is packed.
    CL_CurriculumFlags curriculum_flags = (CL_CurriculumFlags)curriculum_list.get(0);
    curriculum_flags.activationStatus = "ACTIVE";
    curriculum_flags.disableProgressBar = CL_CurriculumFlags.SHOW_PROGRESS_PANEL;
    packCurriculumFlags( buff, curriculum_flags, true);

    // The state must have a non-null instructor list, because it is iterated without a check.
    ListIterator iterator = state.getInstructorList().listIterator();
    while( iterator.hasNext() ) {
      CL_Instructor instructor = (CL_Instructor)iterator.next();
      include_tag_id( buff, instructor, "LMS:Instructor" );
    }

    packEndTag( buff, "LMS:Class" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The class is built from the caller's state and the id in the reply. The result is null unless
   * the first child is an LMS:Class element.
   */
  private CL_Class unpack_put_new_class_response( Element element, CL_Class.State state ) {
    CL_Class new_result = null;
    Element walker = (Element)element.getFirstChild();
    String tag_str = null;
    if( walker != null ) {
      tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:Class" )) {
        String id = walker.getAttribute( "id" );
        new_result = CL_Class.create( id, state );
      }
    }
    return new_result;
  }


  /** deletes the given class from the LMS database.  */
  public boolean deleteClass( CL_Class full_class)  throws LMS_Exception {

    // The reply is not read. Success returns true, and errors arrive as exceptions from dispatch.
    String msg_type = "DeleteClass";

    String msg = pack_delete_class_msg( full_class, msg_type);

    dispatch_and_parse_response( msg, msg_type );

    return true;
  }


  /**
   * The message header is put together from msg_start_d and the type directly, instead of through
   * packMsgStart.
   */
  private String pack_delete_class_msg( CL_Class full_class, String msg_type ) {
    StringBuffer buff = new StringBuffer();

    buff.append(msg_start_d);
    buff.append( msg_type );
    buff.append( "\" " );
    buff.append(">");

    include_tag_id( buff, full_class.getSchool(), "LMS:School" );
    include_tag_id( buff, full_class, "LMS:Class" );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  public List addStudentsToClass( CL_Class full_class, List students )
    throws LMS_Exception {
    // An empty or null list sends nothing and returns null, the same value a fully successful add
    // returns.
    if (students == null || students.isEmpty()) {
      Logger.log( "No students to add" );
      return null;
    }

    String msg = pack_add_students_msg( full_class, students);
    String msg_type = "AddStudentsToClass";

    Element response = dispatch_and_parse_response( msg,msg_type );

    return unpack_add_students_response( response, full_class, students );
  }

  /**
   * The list holds CL_Student.State objects, not students. Each becomes one self-closing
   * LMS:Student element inside the class element.
   */
  private String pack_add_students_msg( CL_Class full_class, List students) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "AddStudentsToClass" );

    include_tag_id( buff, full_class.getSchool(), "LMS:School" );
    // The class tag is left open, with ">" closing only its start tag, so the student elements sit
    // inside it until packEndTag.
    include_tag_id( buff, full_class, "LMS:Class", false );

    buff.append( ">" );

    // students is a list of CL_Student.State
    Iterator<CL_Student.State> student_iterator_l = students.iterator();
    while( student_iterator_l.hasNext() ) {
      CL_Student.State student = student_iterator_l.next();

      packTagSpace( buff, "LMS:Student" );
      packAttributeValuePair( buff, "first_name", student.getFirstName());
      packAttributeValuePair( buff, "last_name", student.getLastName());
      packAttributeValuePair( buff, "login", student.getLogin());
      packAttributeValuePair( buff, "alternative_identifier",
                              student.getAlternativeIdentifier() );
      buff.append( " />" );
    }

    packEndTag( buff, "LMS:Class" );

    buff.append(msg_tail_d);
    return buff.toString();
  }


  /**
   * Pairs each reply element with the state sent at the same position, since replies come back in
   * send order. Students that were added are created and merged into the class; rejected ones stay
   * in the list.
   */
  private List unpack_add_students_response( Element response, CL_Class full_class,
                                             List students ) {

    CL_Class.State state_w_students = new CL_Class.State();


    // The reply's first child is a wrapper, and its children are the per-student replies. A reply
    // with no wrapper fails on the second line.
    Element walker = (Element)response.getFirstChild(); // response
    walker =  (Element)walker.getFirstChild(); // list of students

    boolean duplicate_found = false;
    CL_Student.State student_state_l;
    ListIterator iterator = students.listIterator();

    // The loop stops at whichever runs out first, the replies or the sent states.
    while( walker!=null && iterator.hasNext() ) {

      // the replies come in the same order as the students that were sent
      student_state_l =
        (CL_Student.State)(iterator.next());

      String login = walker.getAttribute( "id" );
      // The id attribute holds either the new student's id or the marker DUPLICATE.
      if( login.equals( "DUPLICATE" ) ) duplicate_found = true;
      else {  // we process only valid students
        // The caller's list is changed: an added student's entry becomes null. The list must
        // therefore support set.
        iterator.set( null );
        student_state_l.setSchool( full_class.getSchool() );
        state_w_students.addStudent(
                                    CL_Student.create(login, student_state_l) );
      }
      walker = (Element)walker.getNextSibling();
    }

    full_class.mergeUpdates( state_w_students );

    // if a duplicate was found, return the list; added students have been set to null in it
    List return_list = null;
    // Example: sending A, B, C with replies id1, DUPLICATE, id3 leaves [null, B, null], and that
    // list is returned. With no duplicate the result is null.
    if( duplicate_found )
      return_list = students;

    return return_list;
  }

  public   List getStudentsForClass( CL_School school, CL_Class full_class)
    throws LMS_Exception {

    // The students in the reply are merged into the class, and the class's own student list is
    // returned.
    String msg = pack_get_students_for_class_msg( school, full_class );
    String msg_type = "GetStudentsForClass";

    Element response = dispatch_and_parse_response( msg, msg_type );

    List updated_list = unpack_get_students_for_class_response( response,
                                                                full_class,  school );
    return updated_list;
  }


  private String pack_get_students_for_class_msg( CL_School school, CL_Class full_class ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetStudentsForClass" );

    include_tag_id( buff, school, "LMS:School" );
    include_tag_id( buff, full_class, "LMS:Class" );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * Returns null for a reply with no children. Otherwise each LMS:Student child is merged into the
   * class and the class's full list is returned.
   */
  private List unpack_get_students_for_class_response( Element response,
                                                       CL_Class full_class ,
                                                       CL_School school ) {

    Element walker = (Element)response.getFirstChild(); // response
    if( walker== null ) return null;

    CL_Class.State state_w_students = new CL_Class.State();

    do {
      String tag_str = walker.getTagName();
      if( tag_str.equals( "LMS:Student" )) {
        CL_Student.State state = new CL_Student.State();
        String id = walker.getAttribute( "id" );
        state.setFirstName( walker.getAttribute( "first_name" ));
        state.setLastName( walker.getAttribute( "last_name" ));
        state.setLogin( walker.getAttribute( "login" ));
        // The password attribute from the reply is stored in the student state as it is.
        state.setPassword( walker.getAttribute( "password" ));
        state.setAlternativeIdentifier( walker.getAttribute( "alternative_identifier" ) );
        state.setSchool( school );
        state_w_students.addStudent( CL_Student.create( id, state));
      }
      walker = (Element) walker.getNextSibling();
    } while( walker!=null );

    full_class.mergeUpdates( state_w_students );

    return full_class.getStudentList();
  }


  /** changes the class curriculum flags for the specified curriculum */
  public CL_Class putClassCurriculumFlags( CL_School school,
                                           CL_Class full_class,
                                           CL_Curriculum curriculum,
                                           CL_Class.State state_with_flags) throws LMS_Exception {

    // The request is built from the flags in the state for the given curriculum. If the state has
    // none for it, no request is sent and an LMS_Internal error is raised.
    String msg = pack_set_class_curriculum_flags( school, full_class, curriculum,  state_with_flags);
    if( msg == null )
      throw new LMS_Internal( "putClassCurriuclumFlags : cur without flags -- see log for error details " );

    String msg_type = "PutClassCurriculumFlags";

    dispatch_and_parse_response( msg, msg_type );

    // The local class takes the new flags only after the server has accepted them.
    full_class.mergeUpdates( state_with_flags);

    return full_class;
  }

  private String pack_set_class_curriculum_flags( CL_School school, CL_Class full_class,
                                                  CL_Curriculum curriculum ,
                                                  CL_Class.State state_w_flags) {
    // The flags for this curriculum are looked up among the curricula in the state; the other
    // entries are not sent.
    CL_CurriculumFlags flags =
      CL_CurriculumFlags.findFlagsForCurriculum(curriculum, state_w_flags.getCurriculumList());

    if( flags==null ) {
      if( Logger.LoggingOn )
        Logger.log( "INTERNAL ERROR :  "+
                    "LMS_Client.pack_set_class_curriculum_flags :  cur " +
                    curriculum.getId() +
                    " not found in state_w_flags " + state_w_flags );
      return null;
    }

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "PutClassCurriculumFlags" );

    include_tag_id( buff, school, "LMS:School" );
    include_tag_id( buff, full_class, "LMS:Class", false );
    buff.append( ">" );

    packCurriculumFlags( buff, flags, true );
    packEndTag( buff, "LMS:Class" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /** moves the given students from old_class to nu_class; returns the number moved */
  public int transferStudent( List students, CL_Class old_class,
                              CL_Class nu_class, CL_Instructor instructor,
                              String note) throws LMS_Exception {

    // Missing students or classes return 0 without contacting the server.
    if( students==null || students.isEmpty() ||
        old_class == null || nu_class==null ) return 0;

    String msg_type = "TransferStudent";
    String msg = pack_transfer_student_msg( students, old_class, nu_class, instructor, note);

    dispatch_and_parse_response( msg, msg_type );

    // After the server succeeds, the same students are removed from the old class object and added
    // to the new one, so both local objects match the move.
    CL_Class.State extinct_students = new CL_Class.State();
    extinct_students.removeStudents( students );

    CL_Class.State people_movers = new CL_Class.State();
    people_movers.addStudents( students);

    old_class.mergeUpdates( extinct_students );
    nu_class.mergeUpdates( people_movers );

    // The count is the number of students sent. The reply is not read for a confirmed count.
    return students.size();
  }


  private String pack_transfer_student_msg( List students, CL_Class old_class,
                                            CL_Class nu_class,
                                            CL_Instructor instructor,
                                            String note) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "TransferStudent" );

    // The school tag is taken from the old class.
    include_tag_id( buff, old_class.getSchool().getId().toString(), "LMS:School" );

    packTagSpace( buff, "LMS:Transfer" );

    packAttributeValuePair( buff, "from_class_id", old_class.getId().toString());
    packAttributeValuePair( buff, "to_class_id", nu_class.getId().toString());
    buff.append(">");

    Iterator<CL_Student> student_iterator_l = students.iterator();
    while( student_iterator_l.hasNext() ) {
      CL_Student student = student_iterator_l.next();

      include_tag_id( buff, student, "LMS:Student" );
    }

    packEndTag( buff, "LMS:Transfer" );

    // An instructor must be given, because its id is read unconditionally.
    include_tag_id( buff, instructor.getId().toString(), "LMS:Instructor" );

    include_note_tag( buff, StringUtils.replaceXMLEntities( note) );

    buff.append(msg_tail_d);

    return buff.toString();
  }



  public List getAllClasses( CL_School full_school) throws LMS_Exception {

    // Returns a new list of class objects built from the reply, each tied to the given school.
    String msg = pack_g_all_classes( full_school );
    String msg_type = "GetAllClasses";

    Element response = dispatch_and_parse_response( msg, msg_type);

    List updated_list = unpack_g_all_classes( response, full_school );
    return updated_list;
  }

  private String pack_g_all_classes( CL_School full_school ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetAllClasses" );

    include_tag_id( buff, full_school, "LMS:School" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /** response is the document root, from which we look at its children */
  private List unpack_g_all_classes( Element response, CL_School school ) {


    // Each child node is cast to Element, so the reply must hold only class elements, and each
    // class only element children.
    NodeList root_children_list = response.getChildNodes();
    if( root_children_list == null ) return null;

    List class_list = new ArrayList();
    // root_children_list had better be CL_Classes !
    for( int i=0; i < root_children_list.getLength(); i++ ) {  // class_list
      Element class_node = (Element)root_children_list.item( i );

      CL_Class.State state = new CL_Class.State();
      String id = class_node.getAttribute( "id" );
      state.setClassPeriod( class_node.getAttribute( "period" ));
      state.setCourseDescription( class_node.getAttribute( "description" ));
      state.setSchool( school );

      // class_children_list holds all the curriculum and instructor lists
      NodeList class_children_list = class_node.getChildNodes();

      for( int j=0; j < class_children_list.getLength(); j++ ) {
        Element class_child = (Element)class_children_list.item( j );
        String tag_str = class_child.getTagName();

        if( tag_str.equals( "LMS:ClassCurriculumFlags" )) {
          String curriculum_id = class_child.getAttribute( "curriculum_id" );
          CL_CurriculumFlags flags = new CL_CurriculumFlags(getCurriculumObject( curriculum_id));
          flags.activationStatus = class_child.getAttribute( "cur_activation_status");
          // The progress flag is true only when the attribute reads "true", in any case; a missing
          // attribute gives false.
          flags.disableProgressBar = new Boolean( class_child.getAttribute("disable_cur_progress" ));
          state.addCurriculumFlags( flags );
        } // curriculum_list

        if( tag_str.equals( "LMS:Instructor" )) {
          String id_str = class_child.getAttribute( "id" );
          // Instructors are created from their id alone, with no names or login.
          state.addInstructor( CL_Instructor.create( id_str ));
        } // instructor tag
        else if( tag_str.equals( "LMS:ReportMarker" )) {
          String label = class_child.getAttribute( "label" );
          CL_ReportMarker marker = new CL_ReportMarker( label );
          state.addReportMarker( marker);
        }
      } // class_child_list loop

      class_list.add( CL_Class.create( id, state ));
    } // root_children_list loop / class level

    return class_list;
  }


  public String getSystemPaths( CL_School school )  throws LMS_Exception {
    // Returns the paths text from the reply's LMS:PathData element, or null if the first child has
    // another tag.
    String msg = pack_g_system_paths( school );
    String msg_type = "GetSystemPaths";

    Element response = dispatch_and_parse_response( msg, msg_type);

    String paths = unpack_g_system_paths( response );
    return paths;
  }

  private String pack_g_system_paths( CL_School school ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetSystemPaths" );

    include_tag_id( buff, school, "LMS:School" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The first child must exist. If it is LMS:PathData, it must hold a CDATA child.
   */
  private String unpack_g_system_paths( Element element ) {

    String paths = null;

    Element walker = (Element)element.getFirstChild();
    String tag_str = walker.getTagName();
    if( tag_str.equals( "LMS:PathData" )) {
      CDATASection cdata_section = (CDATASection)walker.getFirstChild();
      paths =  cdata_section.getData();
    }
    return paths;
  }


  public boolean deleteStudentsFromClass( CL_Class full_class, List students ) throws LMS_Exception {
    // The students are removed from the local class only when dispatch succeeds; an error leaves
    // the class unchanged.
    String msg = pack_d_students_class( full_class, students );
    String msg_type = "DeleteStudentsFromClass";
    Element response = dispatch_and_parse_response( msg, msg_type);

    return unpack_d_students_class( response, full_class, students);
  }



  private String pack_d_students_class( CL_Class full_class, List students ){
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "DeleteStudentsFromClass" );

    include_tag_id( buff, full_class.getSchool(), "LMS:School" );
    include_tag_id( buff, full_class, "LMS:Class" );

    Iterator it = students.iterator();
    while( it.hasNext() ) {

      include_tag_id( buff, (CL_Student)it.next(), "LMS:Student" );
    }

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply is not read. The given students are removed from the class object and true is
   * returned.
   */
  private boolean
    unpack_d_students_class( Element element, CL_Class full_class, List deleted_students) {

    CL_Class.State state_w_changes =  new CL_Class.State();
    state_w_changes.removeStudents( deleted_students );
    full_class.mergeUpdates( state_w_changes );

    return true;
  }


  public boolean updateClass( CL_Class full_class, CL_Class.State state) throws LMS_Exception {
    // After the server succeeds, the whole given state is merged into the class.
    String msg = pack_u_class(full_class, state);

    String msg_type = "UpdateClass";
    Element response = dispatch_and_parse_response( msg, msg_type);

    unpack_u_class( response);

    full_class.mergeUpdates( state );

    return true;
  }

  /**
   * Builds the UpdateClass request. Period and description are sent only when set in the state;
   * the lists of instructors to add and to remove, and the curriculum flags, go inside the class
   * element.
   */
  private String pack_u_class( CL_Class full_class, CL_Class.State state) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateClass" );

    include_tag_id( buff, full_class.getSchool(), "LMS:School" );

    // The class tag is left open so the optional attributes can be added, and ">" then ends its
    // start tag.
    include_tag_id( buff,full_class, "LMS:Class", false );

    if( state.getClassPeriod() != null )
      packAttributeValuePair( buff, "period", state.getClassPeriod() );

    if( state.getCourseDescription() != null )
      packAttributeValuePair( buff, "description", state.getCourseDescription() );


    buff.append( ">" );

    // Both wrappers are always written, even when empty, so the reply side always finds the add
    // and remove lists.
    packStartTag( buff, "LMS:InstructorsToAdd" );
    List instructors = state.getInstructorList();
    if( instructors != null ) {
      Iterator instructor_iterator_l = instructors.iterator();
      while( instructor_iterator_l.hasNext() ) {
        CL_Instructor instructor = (CL_Instructor)instructor_iterator_l.next();
        include_tag_id( buff, instructor, "LMS:Instructor" );
      }
    }
    packEndTag( buff, "LMS:InstructorsToAdd" );

    packStartTag( buff, "LMS:InstructorsToRemove" );
    List deletees = state.getRemovedInstructors();
    if( deletees != null ) {
      Iterator deletee_iterator_l = deletees.iterator();
      while( deletee_iterator_l.hasNext() ) {
        CL_Instructor deletee = (CL_Instructor)deletee_iterator_l.next();
        include_tag_id( buff, deletee, "LMS:Instructor" );
      }
    }
    packEndTag( buff, "LMS:InstructorsToRemove" );

    // Every curriculum's flags in the state are sent; a null list sends none.
    List flags = state.getCurriculumList();
    if( flags != null ) {
      Iterator iterator = flags.iterator();
      while( iterator.hasNext() ) {
        CL_CurriculumFlags curriculum_flags = (CL_CurriculumFlags)iterator.next();
        packCurriculumFlags( buff, curriculum_flags, true );
      }
    }
    packEndTag( buff, "LMS:Class" );

    buff.append(msg_tail_d);
    return buff.toString();
  }

  // the response carries nothing beyond its status
  private void unpack_u_class( Element element ) { }

  /** adds and removes instructors of the class */
  public boolean
    updateClassInstructor( CL_Class full_class, CL_Class.State state_w_changes)
    throws LMS_Exception {

    // This is like updateClass but sends only the instructor changes, with no attributes or flags.
    String msg = pack_u_class_instructors( full_class, state_w_changes);

    String msg_type = "UpdateClassInstructor";
    Element response = dispatch_and_parse_response( msg, msg_type);

    unpack_u_class_instructors( response);

    full_class.mergeUpdates( state_w_changes );

    return true;
  }

  /**
   * Builds the class element with just the instructor add and remove lists.
   */
  private String pack_u_class_instructors( CL_Class full_class, CL_Class.State changes) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateClassInstructor" );

    include_tag_id( buff, full_class.getSchool(), "LMS:School" );

    include_tag_id( buff,full_class, "LMS:Class", false );

    buff.append( ">" );

    packStartTag( buff, "LMS:InstructorsToAdd" );
    List instructors = changes.getInstructorList();
    if( instructors != null ) {
      Iterator instructor_iterator_l = instructors.iterator();
      while( instructor_iterator_l.hasNext() ) {
        CL_Instructor instructor = (CL_Instructor)instructor_iterator_l.next();
        include_tag_id( buff, instructor, "LMS:Instructor" );
      }
    }
    packEndTag( buff, "LMS:InstructorsToAdd" );

    packStartTag( buff, "LMS:InstructorsToRemove" );
    List deletees = changes.getRemovedInstructors();
    if( deletees != null ) {
      Iterator deletee_iterator_l = deletees.iterator();
      while( deletee_iterator_l.hasNext() ) {
        CL_Instructor deletee = (CL_Instructor)deletee_iterator_l.next();
        include_tag_id( buff, deletee, "LMS:Instructor" );
      }
    }
    packEndTag( buff, "LMS:InstructorsToRemove" );

    packEndTag( buff, "LMS:Class" );

    buff.append(msg_tail_d);
    return buff.toString();
  }

  private void unpack_u_class_instructors( Element response_element ) { }




  /** label is the only required field in a report marker */
  public boolean addReportMarker( CL_Class full_class, CL_ReportMarker marker)
    throws LMS_Exception {
    // Adding the marker to the local class waits until the server has accepted it.
    String msg = pack_add_rpt_marker( full_class, marker );


    String msg_type = "AddReportMarker";
    dispatch_and_parse_response( msg, msg_type);

    CL_Class.State state = new CL_Class.State();
    state.addReportMarker( marker );
    full_class.mergeUpdates( state );

    return true;
  }

  private String pack_add_rpt_marker( CL_Class full_class, CL_ReportMarker marker) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "AddReportMarker" );

    include_tag_id( buff, full_class.getSchool(), "LMS:School" );

    // Here the class tag is closed, so the marker element follows it as a sibling, not inside it.
    include_tag_id( buff,full_class, "LMS:Class", true );


    packTagSpace( buff, "LMS:ReportMarker");
    packAttributeValuePair( buff, "label" , marker.getLabel());
    buff.append("/>");

    buff.append(msg_tail_d);
    return buff.toString();
  }


  public  CL_Instructor validateInstructor( CL_School my_school,
                                            String login,
                                            String password) throws LMS_Exception {
    // No application name is sent, so the request has no LMS:Application tag.
    return validateInstructor( my_school, login, password, null);
  }

  public  CL_Instructor validateInstructor( CL_School my_school,
                                            String login,
                                            String password,
                                            String app_name) throws LMS_Exception {
    // The school's id is cast to String, so it must be a String.
    String msg = pack_validate_instructor_msg( (String)my_school.getId(), login, password, app_name);

    String msg_type = "ValidateInstructor";
    Element response_element = dispatch_and_parse_response( msg, msg_type );

    CL_Instructor instructor =
      unpack_validate_instructor_response( response_element, my_school, login, password);

    return instructor;
  }

  private String pack_validate_instructor_msg(String school_id, String inst_name, String password, String application_name ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "ValidateInstructor" );

    // The application tag, when present, comes before the school tag.
    if( application_name!= null ) {
      packTagSpace( buff, "LMS:Application" );
      packAttributeValuePair( buff, "name", application_name );
      buff.append( " />" );
    }

    include_tag_id( buff, school_id, "LMS:School" );

    // The login must be non-null; it is trimmed before it is sent, and so is a non-null password.
    String login_value = inst_name.trim();
    packTagSpace( buff, "LMS:Instructor" );
    packAttributeValuePair( buff, "login", login_value );
    if( password != null ) {
      packAttributeValuePair( buff, "password", password.trim());
    }
    buff.append( " />");

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * Returns null when the reply has no children or its first child is not an LMS:Instructor
   * element. Otherwise the instructor is built with the caller's school, login and password.
   */
  private CL_Instructor
    unpack_validate_instructor_response( Element response_element,
                                         CL_School my_school,
                                         String login, String password) {


    Element walker = (Element)response_element.getFirstChild();
    if( walker==null ) return null;

    if( walker.getTagName().equals( "LMS:Instructor" )) {
      CL_Instructor.State state = new CL_Instructor.State();
      String id = walker.getAttribute( "id" );
      state.setFirstName( walker.getAttribute( "first_name" ));
      state.setLastName( walker.getAttribute( "last_name" ));
      state.setPasswordStatus( walker.getAttribute( "status" ));
      state.setSchool( my_school );
      state.setLogin( login );
      state.setPassword( password );
      return CL_Instructor.create( id, state );
    }

    return null;
  }




  public CL_Instructor putNewInstructor( CL_Instructor.State state ) throws LMS_Exception {
    // The instructor is built from the caller's state and the id in the reply.
    String msg = pack_put_new_instructor( state );

    String msg_type = "PutNewInstructor";
    Element response_element = dispatch_and_parse_response( msg, msg_type);

    CL_Instructor instructor = unpack_new_instructor_response( response_element, state);
    return instructor;
  }

  /**
   * The instructor's school, names, login, password and privilege are all sent as attributes of
   * one element.
   */
  private String pack_put_new_instructor( CL_Instructor.State state) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "PutNewInstructor" );

    include_tag_id( buff, state.getSchool(), "LMS:School" );

    packTagSpace( buff, "LMS:Instructor");

    packAttributeValuePair( buff, "first_name" , state.getFirstName());

    packAttributeValuePair( buff, "last_name" , state.getLastName());

    packAttributeValuePair( buff, "login" , state.getLogin());

    packAttributeValuePair( buff, "password" , state.getPassword());

    packAttributeValuePair( buff, "privilege" , state.getPrivilege());

    buff.append( " />" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply must have a first child element. If that is not an LMS:Instructor tag, the new
   * instructor's id is null.
   */
  private CL_Instructor unpack_new_instructor_response( Element element, CL_Instructor.State state) {
    Element child = (Element)element.getFirstChild();
    String id = null;
    String tag_str = child.getTagName();
    if( tag_str.equals( "LMS:Instructor" )) {
      id = child.getAttribute( "id" );
    }

    return CL_Instructor.create( id, state);
  }


  public boolean deleteInstructor( CL_Instructor inst ) throws LMS_Exception {

    // The reply holds nothing to read, so success returns true.
    String msg = pack_delete_instructor_msg( inst);
    String msg_type = "DeleteInstructor";
    Element response_element = dispatch_and_parse_response( msg, msg_type);

    return unpack_delete_instructor_msg( response_element );
  }

  private String pack_delete_instructor_msg( CL_Instructor inst) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "DeleteInstructor" );

    include_tag_id( buff, inst.getSchool(), "LMS:School" );

    // The instructor's classes, if the list is set, are sent ahead of the instructor tag.
    List class_list = inst.getClassList();
    if( class_list!= null ) {
      ListIterator iterator = class_list.listIterator();
      while( iterator.hasNext() ) {
        CL_Class full_class = (CL_Class)iterator.next();
        include_tag_id( buff, full_class, "LMS:Class" );
      }
    }

    include_tag_id( buff, inst, "LMS:Instructor" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  // nothing to read from the response
  private boolean unpack_delete_instructor_msg( Element element) { return true; }


  /**
   * On success, the instructor's id is set from the reply and the given state is merged into it.
   */
  public boolean updateInstructor( CL_Instructor inst, CL_Instructor.State state_w_updates ) throws LMS_Exception {

    String msg = pack_update_instructor_msg( inst, state_w_updates );
    String msg_type = "UpdateInstructor";
    Element response_element = dispatch_and_parse_response( msg, msg_type);

    return unpack_update_instructor_msg( response_element, inst, state_w_updates );
  }

  private String pack_update_instructor_msg( CL_Instructor inst, CL_Instructor.State state_w_updates ) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "UpdateInstructor" );

    include_tag_id( buff, inst.getSchool(), "LMS:School" );

    // the instructor's current classes are sent along
    List class_list = inst.getClassList();
    if( class_list!= null ) {
      ListIterator iterator = class_list.listIterator();
      while( iterator.hasNext() ) {
        CL_Class full_class = (CL_Class)iterator.next();
        include_tag_id( buff, full_class, "LMS:Class" );
      }
    }

    include_tag_id( buff, inst, "LMS:Instructor", false );

    packAttributeValuePair( buff, "first_name" , state_w_updates.getFirstName());

    packAttributeValuePair( buff, "last_name" , state_w_updates.getLastName());

    packAttributeValuePair( buff, "login" , state_w_updates.getLogin());

    packAttributeValuePair( buff, "password" , state_w_updates.getPassword());

    packAttributeValuePair( buff, "privilege" , state_w_updates.getPrivilege());

    buff.append( " />" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply must have a first child element; its id, or null if the tag differs, replaces the
   * instructor's id before the state is merged.
   */
  private boolean unpack_update_instructor_msg( Element element, CL_Instructor inst,
                                                CL_Instructor.State state_w_changes) {
    Element child = (Element)element.getFirstChild();
    String id = null;
    String tag_str = child.getTagName();
    if( tag_str.equals( "LMS:Instructor" )) {
      id = child.getAttribute( "id" );
    }
    inst.setId( id);
    inst.mergeUpdates( state_w_changes);

    return true;
  }


  public List getAllInstructors( CL_School full_school) throws LMS_Exception {

    // The school's id is sent as a string, and every instructor in the reply is tied to this
    // school.
    String msg = pack_g_all_instructors( full_school.getId().toString() );
    String msg_type = "GetAllInstructors";
    Element response_element = dispatch_and_parse_response( msg, msg_type);

    return unpack_g_all_instructors( response_element, full_school );
  }

  private String pack_g_all_instructors( String school_id) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetAllInstructors" );
    include_tag_id( buff, school_id, "LMS:School" );
    buff.append(msg_tail_d);

    return buff.toString();
  }


  /** response_element is the document root, from which we look at its children */
  private List unpack_g_all_instructors( Element response_element, CL_School school ) {
    // Each child of the reply is read as one instructor element; the cast needs element children
    // only.
    List instructor_list = null;

    instructor_list = new ArrayList();

    NodeList child_element_list = response_element.getChildNodes();

    String instructor_id = null;

    String password;
    for( int i=0; i < child_element_list.getLength(); i++ ) {
      Element el = (Element)child_element_list.item( i );
      instructor_id = el.getAttribute( "id" );
      CL_Instructor.State state = new CL_Instructor.State();
      state.setFirstName( el.getAttribute( "first_name" ));
      state.setLastName( el.getAttribute( "last_name" ));
      state.setLogin( el.getAttribute( "login" ));
      password = el.getAttribute( "password" );
      if( password==null )
        password = "";
      else
        password = new CL_Encryption( true ).decrypt( password );
      state.setPassword( password );
      state.setSchool( school );

      state.setPrivilege( el.getAttribute( "privilege" ));


      CL_Instructor inst = CL_Instructor.create( instructor_id, state );

      instructor_list.add( inst );
    }

    return instructor_list;
  }


  /** Get the tool specs for the student's current section in the given curriculum. */
  public List getSectionTools( CL_School my_school, CL_Student student,
                               CL_Curriculum active_curriculum )  throws LMS_Exception {

    String message_type_s = "GetSectionTools";
    // The request is the four-argument common form, which is complete without extra tags.
    String msg = pack_common_student_curriculum_msg( my_school, student,
                                                     active_curriculum, message_type_s);
    Element response = dispatch_and_parse_response( msg, message_type_s);

    // return unpack reply
    return unpack_section_tools_response( response );
  }


  /**
   * Returns null when the reply has no children. Otherwise each top-level element is read as a
   * tool spec holding set options and tools, and each tool holds default options.
   */
  private List unpack_section_tools_response( Element element) {

    List return_list = null;

    Element toolspecs_wrapper = (Element)element.getFirstChild();
    if( toolspecs_wrapper==null ) return null;

    return_list = new ArrayList();
    String tag_str = null;
    Element walker = toolspecs_wrapper;
    CL_ToolSpec.State toolspec_state = null;
    String id = null;
    do {
      tag_str = walker.getTagName();
      if( tag_str.equals( "LMS:ToolSpec" )) {
        toolspec_state = new CL_ToolSpec.State();
        id = walker.getAttribute( "id" );
        Element tool_t =(Element) walker.getFirstChild();
        if( tool_t != null ) {
          do {
            tag_str = tool_t.getTagName();
            // LMS:SetOptions children become the spec's problem-set options through
            // unpack_properties, which gives null when there are no pairs.
            if( tag_str.equals( "LMS:SetOptions" )) {
              toolspec_state.setProblemSetOptions( unpack_properties( tool_t ) );
            } else if( tag_str.equals( "LMS:Tool" )) {
              CL_Tool.State tool_state = new CL_Tool.State();
              String tool_id = tool_t.getAttribute( "id" );
              tool_state.setName( tool_t.getAttribute( "name" ));
              tool_state.setType( tool_t.getAttribute( "type" ));
              tool_state.setSubType( tool_t.getAttribute( "subtype" ));
              Element default_t = (Element)tool_t.getFirstChild();
              if( default_t != null ) {
                do {
                  tag_str = default_t.getTagName();
                  // Only LMS:DefaultOptions children of a tool are read; other tags under a tool
                  // are skipped.
                  if( tag_str.equals( "LMS:DefaultOptions" )) {
                    tool_state.setDefaultOptions( unpack_properties( default_t ) );
                  }
                  default_t = (Element)default_t.getNextSibling();
                } while( default_t != null );
              }
              CL_Tool the_tool = CL_Tool.create( tool_id, tool_state );
              toolspec_state.setTool( the_tool );
            }
            tool_t = (Element)tool_t.getNextSibling();
          } while( tool_t != null );
        }
      }
      // The spec's id goes through createToolSpecId before the spec is created.
      return_list.add(
                      CL_ToolSpec.create(
                                         CL_ToolSpec.createToolSpecId( id ),
                                         toolspec_state));
      walker = (Element)walker.getNextSibling();
    }
    while( walker != null );

    return return_list;
  }


  /** returned from an LMS_Property tag.  If no properties are given
      returns null */
  private Properties unpack_properties( Element walker ) {
    // Collects the attribute and value pairs of the LMS:AttValue children. Other tags are skipped.
    Properties props = new Properties();

    Element properties_t = (Element)walker.getFirstChild();
    while( properties_t != null  ) {
      String tag_str = properties_t.getTagName();
      if( tag_str.equals( "LMS:AttValue" )) {
        String att = properties_t.getAttribute( "attribute" );
        String value_str = properties_t.getAttribute( "value" );
        // A missing attribute reads as an empty string, so a pair with no value is still stored
        // with an empty value.
        if( att != null && value_str != null )
          props.put( att, value_str);
      }
      properties_t = (Element)properties_t.getNextSibling();
    }

    // An empty result is turned into null, so callers can tell "no options" from an empty set.
    if( props.size() > 0 )
      return props;
    return null;
  }


  /** Get the introduction and summary texts of a unit in the curriculum */
  public CL_Curriculum_Unit getUnitIntroductionSummary( CL_Curriculum my_curriculum,
                                                        CL_Unit unit )  throws LMS_Exception {
    // The texts are stored in the curriculum's existing unit entry, and that entry is returned.
    String msg = pack_g_unit_introduction( my_curriculum, unit );
    String msg_type = "GetUnitIntroductionSummary";

    Element response = dispatch_and_parse_response( msg, msg_type);
    CL_Curriculum_Unit curriculum_unit = unpack_g_unit_introduction( response, my_curriculum, unit );
    return curriculum_unit;
  }


  private String pack_g_unit_introduction( CL_Curriculum my_curriculum, CL_Unit unit ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetUnitIntroductionSummary" );

    // Both tags are closed at once, since neither takes children.
    include_tag_id( buff, my_curriculum, "LMS:Curriculum", true );
    include_tag_id( buff, unit, "LMS:Unit", true );

    buff.append(msg_tail_d);

    return buff.toString();
  }



  /** Expect server to fill a curriculum unit */
  private CL_Curriculum_Unit unpack_g_unit_introduction( Element response,
                                                         CL_Curriculum curriculum,
                                                         CL_Unit unit ) {

    CL_Curriculum_Unit curriculum_unit = null;

    // The unit must already belong to the curriculum. If it does not, the problem is logged and
    // null is returned without reading the reply.
    curriculum_unit = curriculum.findCurriculum_Unit( unit );
    if( curriculum_unit == null ) {
      if( Logger.LoggingOn )
        Logger.log( "INTERNAL ============== cur doesn't have this unit ??? " +
                    curriculum.getCurriculumName() + " " + unit.getUnitName() );
      return null;
    }

    String intro_text = null;
    String summary_text = null;

    // The reply must have a first child element. Only an LMS:UnitIntroductionSummary element is
    // read further.
    Element child = (Element)response.getFirstChild();
    String tag_str = child.getTagName();
    if( tag_str.equals( "LMS:UnitIntroductionSummary" )) {
      NodeList introduction_summary_children = child.getChildNodes();
      for( int i = 0; i < introduction_summary_children.getLength(); i++) {
        child = (Element)introduction_summary_children.item(i);
        tag_str = child.getNodeName();

        if( tag_str.equals( "LMS:UnitIntroductionData" )) {
          // Each text element must hold a CDATA section as its first child, or the cast or getData
          // call fails.
          intro_text = ((CDATASection)child.getFirstChild()).getData();
          curriculum_unit.setIntroductionText(intro_text);
        }
        if( tag_str.equals( "LMS:UnitSummaryData" )) {
          summary_text = ((CDATASection)child.getFirstChild()).getData();
          curriculum_unit.setSummaryText(summary_text);
        }
      }
    }

    return curriculum_unit;
  }


  /** Get list of curricula for this school  */
  public List getAllCurriculaNames( CL_School my_school )
    throws LMS_Exception {

    String message_type = "GetAllCurriculaNames";
    // The school's id is cast to String, so it must be a String.
    String msg = pack_all_curriculum_msg( (String)my_school.getId() );

    Element response = dispatch_and_parse_response( msg, message_type);

    return unpack_all_curricula_response( response, my_school );
  }


  private String pack_all_curriculum_msg( String id_string ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetAllCurriculaNames" );

    include_tag_id( buff, id_string, "LMS:School" );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * Reads each LMS:Curriculum child into the shared curriculum object, and stores any LMS:Warning
   * child's message in the school. Other tags are skipped.
   */
  private List unpack_all_curricula_response( Element element , CL_School my_school ) {

    String curric_name = null;
    String curric_type = null;

    List curriculum_list = new ArrayList();

    Element walker = (Element)element.getFirstChild();

    while( walker != null ) {
      String tag_str = walker.getTagName();

      if( tag_str.equals( "LMS:Curriculum" ))  {
        curric_name  =  walker.getAttribute( "name" );
        String cur_id   = walker.getAttribute("id");
        CL_Curriculum.State state = new CL_Curriculum.State();
        state.setCurriculumName( curric_name );

        curric_type = walker.getAttribute( "type" );
        state.setCurriculumType( curric_type );

        // The shared object for this id gets the name and type merged in, so every holder of it
        // sees the update.
        CL_Curriculum curriculum = getCurriculumObject( cur_id );
        curriculum.mergeUpdates( state );
        curriculum_list.add( curriculum );
      }
      // a license warning is stored in the school
      else if( tag_str.equals( "LMS:Warning" )) {
        // A warning goes into the school, not into the returned list. Later warnings in the same
        // reply overwrite earlier ones.
        String warn_string = walker.getAttribute( "warning_msg" );

        CL_School.State school_mod_state = new CL_School.State();
        school_mod_state.setLicenseWarningMessage( warn_string );

        my_school.mergeUpdates( school_mod_state );
      }
      walker = (Element)walker.getNextSibling();
    }

    return curriculum_list;
  }


  public  String getProblemSolution( CL_Problem problem)  throws LMS_Exception {
    // The problem object is not changed. The solution is only returned.
    String msg = pack_g_problem_solution( problem.getId().toString() );
    String msg_type = "GetProblemSolution";

    Element response =  dispatch_and_parse_response( msg, msg_type);

    String solution = unpack_g_problem_solution( response, problem );
    return solution;
  }

  private String pack_g_problem_solution( String id_str ) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetProblemSolution" );

    include_tag_id( buff, id_str, "LMS:Problem" );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * The reply must have a first child element. If it is LMS:ProblemSolution, it must hold a CDATA
   * section, and its text is returned; otherwise the result is null.
   */
  private String unpack_g_problem_solution( Element response, CL_Problem problem ) {

    String problem_solution = null;

    Element child = (Element)response.getFirstChild();
    String tag_str = child.getTagName();
    if( tag_str.equals("LMS:ProblemSolution" )) {
      problem_solution = ((CDATASection)child.getFirstChild()).getData();
    }

    return problem_solution;
  }



  public CL_Curriculum getCurriculumComponents( CL_Curriculum curriculum )
    throws LMS_Exception {

    // The units and their sections from the reply are merged into the curriculum passed in, and
    // that same object is returned.
    String msg = pack_g_curriculum_components( curriculum );
    String msg_type = "GetCurriculumComponents";
    Element response = dispatch_and_parse_response ( msg, msg_type );

    return unpack_g_curriculum_components( response, curriculum );
  }

  private String pack_g_curriculum_components( CL_Curriculum curriculum ) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetCurriculumComponents" );

    include_tag_id( buff, curriculum, "LMS:Curriculum" );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /**
   * The reply's children are units and each unit's children are sections, all read by position.
   * The casts need element children only.
   */
  private CL_Curriculum unpack_g_curriculum_components( Element element,
                                                        CL_Curriculum curriculum ) {

    CL_Curriculum.State state = new CL_Curriculum.State();

    NodeList unit_list = element.getChildNodes();
    for( int i=0; i < unit_list.getLength(); i++) {
      Element unit_node = (Element)unit_list.item( i );

      String unit_id = unit_node.getAttribute( "id" );
      String unit_name = unit_node.getAttribute( "name" );
      CL_Unit.State unit_state = new CL_Unit.State();
      unit_state.setUnitName( unit_name );

      NodeList section_list =  unit_node.getChildNodes();
      for( int j=0; j < section_list.getLength(); j++ ) {
        Element section_node = (Element)section_list.item( j );

        String section_id = section_node.getAttribute( "id" );
        String section_name = section_node.getAttribute( "name" );

        CL_Section.State section_state = new CL_Section.State();
        section_state.setSectionName( section_name );
        // The sequence number is the section's zero-based position within its unit; for example,
        // the third section gets 2.
        section_state.setSequenceNumber( j );

        unit_state.addSection( CL_Section.create( section_id, section_state ));
      }

      state.addUnit( CL_Unit.create( unit_id, unit_state ));
    }

    // The merge runs once, after every unit has been built.
    curriculum.mergeUpdates( state );
    return curriculum;
  }

  public CL_Curriculum
    createCustomCurriculum( CL_School school, CL_Curriculum.State state )
    throws LMS_Exception {
    // The curriculum's name and unit list are sent, and the result is the shared curriculum object
    // for the id the server returns.
    String msg = pack_p_custom_cur( school, state);
    String msg_type = "CreateCustomCurriculum";
    Element response = dispatch_and_parse_response( msg , msg_type);
    return unpack_p_custom_cur( response, state);
  }

  private String pack_p_custom_cur( CL_School school, CL_Curriculum.State state) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "CreateCustomCurriculum" );

    include_tag_id( buff, school.getId().toString(), "LMS:School" );

    packTagSpace( buff, "LMS:Curriculum" );
    packAttributeValuePair( buff, "name", state.getCurriculumName() );
    buff.append( ">" );

    // Each unit is sent as a closed tag, carrying its id.
    Iterator<CL_Unit> unit_iterator_l = ((List<CL_Unit>) state.getUnits()).iterator();
    while( unit_iterator_l.hasNext() ) {
      include_tag_id( buff, unit_iterator_l.next(), "LMS:Unit", true);
    }

    packEndTag( buff, "LMS:Curriculum" );
    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * The reply must have a first child element. The id is taken from it only when it is an
   * LMS:Curriculum tag.
   */
  private CL_Curriculum unpack_p_custom_cur( Element element, CL_Curriculum.State state ) {
    Element walker = (Element)element.getFirstChild();
    String id = null;
    String tag_str = walker.getTagName();
    if( tag_str.equals( "LMS:Curriculum" )) {
      id = walker.getAttribute("id");

    }
    // The shared object for the new id takes the caller's state, name and units included.
    CL_Curriculum curriculum = getCurriculumObject( id );
    curriculum.mergeUpdates( state );
    return curriculum;
  }

  public boolean removeCustomCurriculum( CL_School school, CL_Curriculum curriculum)
    throws LMS_Exception {
    String message_type = "RemoveCustomCurriculum";
    String msg = pack_d_custom_cur( message_type, school, curriculum );


    // The reply holds nothing to read, and success returns true.
    dispatch_and_parse_response( msg, message_type);

    return true;
  }

  /**
   * As in pack_delete_class_msg, the header is put together from msg_start_d and the type
   * directly.
   */
  private String pack_d_custom_cur( String type,
                                    CL_School school,
                                    CL_Curriculum curriculum) {
    StringBuffer buff = new StringBuffer();

    buff.append(msg_start_d);
    buff.append( type );
    buff.append( "\" " );
    buff.append(">");

    include_tag_id( buff, school, "LMS:School" );

    include_tag_id( buff, curriculum, "LMS:Curriculum" );

    buff.append(msg_tail_d);

    return buff.toString();
  }


  /** fill in the specified section's problem list and return it */
  public List getProblemsForSection( CL_Section section ) throws LMS_Exception {

    String msg_type = "GetProblemsForSection";
    // The section's own problem list is replaced with the problems in the reply.
    String msg = pack_g_problem_section( section.getId().toString());
    Element response = dispatch_and_parse_response( msg, msg_type);

    List problem_list = unpack_g_problem_section( response, section );
    return problem_list;
  }


  private String pack_g_problem_section( String id ) {
    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "GetProblemsForSection" );

    include_tag_id( buff, id, "LMS:Section" );

    buff.append(msg_tail_d);

    return buff.toString();
  }

  /**
   * Each LMS:Problem child becomes a problem with a name, a type and an optional description taken
   * from its character data.
   */
  private List unpack_g_problem_section( Element response, CL_Section section ) {

    List problem_list=null;
    String problem_id;
    String problem_name;
    String problem_type;
    problem_list = new ArrayList();

    Element walker = (Element)response.getFirstChild();
    while( walker!=null ) {
      if( walker.getTagName().equals( "LMS:Problem" )) {
        problem_id = walker.getAttribute( "id" );
        problem_name = walker.getAttribute( "name" );
        problem_type  = walker.getAttribute( "problem_type" );
        CL_Problem.State p_state = new CL_Problem.State();
        p_state.setProblemName( problem_name );
        p_state.setProblemType( ProblemType.create( problem_type) );
        // The description must be the first child, as a CDATA section; when the element has no
        // child, the description is left unset.
        CDATASection problem_data = (CDATASection)walker.getFirstChild();
        if( problem_data!=null ) { // the normal case...
          p_state.setProblemDescription( problem_data.getData() );
        }
        problem_list.add( CL_Problem.create(problem_id,p_state) );
      }
      walker = (Element)walker.getNextSibling();
    }

    // The whole list is set on the section, not appended to what it had.
    CL_Section.State section_state = new CL_Section.State();
    section_state.setAllProblems( problem_list );
    section.mergeUpdates( section_state );

    return problem_list;
  }

  /** Get the skills of the student's current section; they are also stored in
      the current section of the student's status, if there is one. */
  public List getSectionSkills( CL_School my_school,  CL_Student student,
                                CL_Curriculum curriculum ) throws LMS_Exception {

    String msg_type = "GetSectionSkills";
    // The skills are also set on the current section of the student's status, if the student has a
    // status and it has a current section.
    String msg = pack_common_student_curriculum_msg( my_school, student,
                                                     curriculum, msg_type);

    Element response = dispatch_and_parse_response( msg, msg_type);

    List section_skills = unpack_g_section_skills( response, student, curriculum );

    return section_skills;
  }


  /** return <code>CL_SectionSkill</code> objects synch'd with the
      subskills that they belong to, in the order the server sends them. */
  private List unpack_g_section_skills( Element element,
                                        CL_Student student,
                                        CL_Curriculum my_curriculum ) {

    // For each LMS:SectionSkill, this builds the section skill, then its subskills, then links the
    // two.
    List sectionskill_list = new ArrayList();

    Element child = (Element)element.getFirstChild();
    while( child != null ) {
      String tag_str = child.getTagName();
      if( tag_str.equals( "LMS:SectionSkill" )) {
        String skill_name = child.getAttribute( "skill_name" );
        String skill_id = child.getAttribute( "skill_id" );
        CL_Skill.State skill_state = new CL_Skill.State();
        skill_state.setSkillName( skill_name );

        String p_known_str = child.getAttribute( "initial_p_known" );
        String displayed = child.getAttribute( "displayed" );
        String remediated = child.getAttribute("remediated");

        CL_SectionSkill.State ss_state = new CL_SectionSkill.State();

        ss_state.setInitialPKnown( p_known_str );
        ss_state.setPLearn( child.getAttribute( "p_learn" ) );
        ss_state.setPGuess( child.getAttribute( "p_guess" ));
        ss_state.setPSlip( child.getAttribute( "p_slip" ));
        ss_state.setDisplayed( displayed );
        ss_state.setRemediated( remediated );

        // The section skill has to exist before its subskills are read, because each
        // section-subskill link is created with a reference to it.
        CL_SectionSkill section_skill = CL_SectionSkill.create( ss_state);


        Element subskill_t = (Element)child.getFirstChild();
        CL_SectionSkill.State ss_merge_t = new CL_SectionSkill.State();

        while( subskill_t != null ) {
          if( subskill_t.getTagName().equals( "LMS:SectionSubSkill" )) {
            String subskill_id = subskill_t.getAttribute( "subskill_id" );
            String subskill_name = subskill_t.getAttribute( "subskill_name" );
            CL_Subskill.State subskill_state = new CL_Subskill.State();
            subskill_state.setSubskillName( subskill_name );
            CL_Subskill sub_skill =
              CL_Subskill.create( subskill_id, subskill_state );
            // Each subskill is added both to the skill's own state and, below, to a link tying it
            // to this section skill.
            skill_state.addSubskill( sub_skill );

            ss_merge_t.addSectionSubskill( CL_SectionSubskill.create( sub_skill, section_skill));
          }
          subskill_t = (Element)subskill_t.getNextSibling();
        }

        // The skill is created only after all of its subskills are in skill_state, so it is built
        // with the full set.
        ss_merge_t.setSkill( CL_Skill.create(skill_id, skill_state) );

        section_skill.mergeUpdates( ss_merge_t );
        sectionskill_list.add( section_skill);
      }

      child = (Element)child.getNextSibling();
    }

    // With no status, or a status with no current section, the skills are returned but not stored
    // anywhere.
    CL_StudentStatus student_status = student.getStudentStatus( my_curriculum );
    if( student_status!=null ) {
      CL_Section section = student_status.getCurrentSection();
      if( section!=null ) {
        CL_Section.State section_state = new CL_Section.State();
        section_state.setSectionSkills( sectionskill_list );
        section.mergeUpdates( section_state);
      }
    }
    return sectionskill_list;
  }


  /** generate the class summary report and return the first report received */
  public String generateClassProgressSummary( CL_Class full_class,
                                              CL_Curriculum curriculum)

    throws LMS_Exception {

    // The request is built with the client's own platform, no unit, students or range. Its reply
    // must be of type GenerateReport.
    String msg = pack_report( full_class, platform_d, curriculum, null, null, "Class Summary", null);
    Element response = dispatch_and_parse_response( msg, "GenerateReport" );
    String[] reports = unpack_reports( response );

    // Only the first report is returned. The reply must hold at least one LMS:Report element with
    // character data, or this index fails.
    return reports[0];

  }


  /** generate the curriculum progress report and return the first report received */
  public String generateCurriculumProgressSummary( CL_Class full_class,
                                                   CL_Curriculum curriculum )

    throws LMS_Exception {

    String msg = pack_report( full_class, platform_d, curriculum, null, null, "Curriculum Progress", null);
    Element response = dispatch_and_parse_response( msg, "GenerateReport" );
    String[] reports = unpack_reports( response );

    // As in the class summary, only the first report is returned, and at least one is needed.
    return reports[0];
  }


  public String[] generateStudentReports( CL_Class full_class, CL_Curriculum curriculum,
                                          List student_list, CL_ReportMarker range_marker) throws LMS_Exception {


    // The students and the range marker are passed through to pack_report, and every report
    // received is returned.
    String msg = pack_report( full_class, platform_d, curriculum, null,
                              student_list, "Student Report", range_marker);
    Element response = dispatch_and_parse_response( msg, "GenerateReport" );

    return unpack_reports( response );
  }


  public String[] generateUnitSummaryReport( CL_Class full_class, CL_Curriculum curriculum,
                                             List student_list, CL_ReportMarker range_marker) throws LMS_Exception {

    // This takes the same inputs as generateStudentReports, with the report kind set to "Unit
    // Summary".
    String msg = pack_report( full_class, platform_d, curriculum, null,
                              student_list, "Unit Summary", range_marker);

    Element response = dispatch_and_parse_response( msg, "GenerateReport" );

    return unpack_reports( response );
  }



  public String[] generateSkillsReportByStudent( CL_Class full_class, CL_Curriculum curriculum,
                                         List students, CL_ReportMarker range_marker) throws LMS_Exception {

    // The students are passed through, with the report kind set to "Skills Report".
    String msg = pack_report( full_class, platform_d, curriculum, null,
                              students,"Skills Report", range_marker);

    Element response = dispatch_and_parse_response( msg, "GenerateReport" );

    return unpack_reports( response );
  }

  /** no students are included */
  public String[] generateClassSkillsReport( CL_Class full_class, CL_Curriculum curriculum, CL_Unit unit)
    throws LMS_Exception {

    // The unit narrows the report, and no students or range are sent.
    String msg = pack_report( full_class, platform_d, curriculum, unit, null,
                              "Class Skills Report", null);

    Element response = dispatch_and_parse_response( msg, "GenerateReport" );

    return unpack_reports( response );
  }


  /** no students or range are included */
  public String[] generateSchoolSummaryReport( CL_Class full_class, CL_Curriculum curriculum )
    throws LMS_Exception {

    // Only the class and the curriculum go into the request.
    String msg = pack_report( full_class, platform_d, curriculum, null, null,
                              "School Summary Report", null);

    Element response = dispatch_and_parse_response( msg, "GenerateReport" );

    return unpack_reports( response );
  }


  /**
   * Collects the character data of every LMS:Report child, in reply order. Report elements without
   * a CDATA child are skipped.
   */
  private String[] unpack_reports( Element response_element ) {

    Element walker = (Element)response_element.getFirstChild();
    String tag_str = null;
    List report_vector = new ArrayList();

    while( walker != null ) {
      tag_str = walker.getTagName();
      if( tag_str.equals( "LMS:Report" )) {
        CDATASection cdata_section = (CDATASection)walker.getFirstChild();
        if( cdata_section!=null ) {
          report_vector.add( cdata_section.getData() );
        }
      }
      walker = (Element)walker.getNextSibling();
    }

    // An empty reply gives a zero-length array, not null.
    return (String[])report_vector.toArray( new String[report_vector.size()] );
  }


  public VersionStatusInfo checkApplicationVersion( PlatformType platform_type,
                                                    String directory,
                                                    String version, boolean remote_access,
                                                    Properties further_client_data)
    throws LMS_Exception {


    // Returns the server's verdict on this client's platform, directory and version, or null if
    // the reply holds no LMS:VersionStatus.
    String msg = pack_check_app_version_msg( platform_type, directory, version, remote_access,
                                             further_client_data);

    Element response = dispatch_and_parse_response( msg, "CheckApplicationVersion" );
    return unpack_check_app_version( response );
  }


  String pack_check_app_version_msg( PlatformType platform_type,
                                     String directory, String version, boolean remote_access,
                                     Properties further_client_data) {

    StringBuffer buff = new StringBuffer();

    packMsgStart( buff, "CheckApplicationVersion" );

    include_tag_id( buff, platform_type.getId(), "LMS:Platform");

    packTagSpace( buff, "LMS:ClientData" );
    // The directory and version must be non-null, since both are trimmed.
    packAttributeValuePair( buff, "directory", directory.trim() );

    packAttributeValuePair( buff, "version", version.trim() );

    packAttributeValuePair( buff, "remote_access", remote_access );

    if( further_client_data!=null ) {
      // Each extra entry becomes one more attribute on the client-data element. An entry that
      // throws while it is packed is skipped, and the rest are still sent.
      for( Map.Entry entry : further_client_data.entrySet() ) {
        try {
          packAttributeValuePair( buff, entry.getKey().toString(), entry.getValue().toString() );
        }
        catch( Throwable ex ) {}

      }
    }
    buff.append( " />" );

    buff.append(msg_tail_d);
    return buff.toString();
  }


  /**
   * Only a first child tagged LMS:VersionStatus is read. Its missing attributes come back as empty
   * strings.
   */
  private VersionStatusInfo unpack_check_app_version( Element element) {

    Element walker = (Element)element.getFirstChild();
    VersionStatusInfo info = null;

    if( walker!=null ) {
      String tag_str = walker.getTagName();
      if( tag_str.equals( "LMS:VersionStatus" )) {
        info = new VersionStatusInfo();
        info.status_d = walker.getAttribute( "status" );
        info.errorMessage_d = walker.getAttribute( "error_msg" );
        info.URL_d = walker.getAttribute( "url" );
      }
    }

    return info;
  }


  public boolean isNetworkClient() {
    // A local dispatcher makes this false.
    return dispatcher_d instanceof LMS_NetworkDispatcher;
  }


  /**
   * The port is -1 when the client uses a local dispatcher.
   */
  public int getNetworkPort() {
    if( isNetworkClient() )
      return ((LMS_NetworkDispatcher)dispatcher_d).getPort();
    return -1;
  }


  /**
   * The host is null when the client uses a local dispatcher.
   */
  public InetAddress getNetworkHost() {
    if( isNetworkClient() )
      return ((LMS_NetworkDispatcher)dispatcher_d).getHost();
    return null;
  }


  /**   Creates a client that sends its messages through the given dispatcher.
   * @param dispatcher the dispatcher used to talk to the LMS
   */
  private LMS_Client( LMS_Dispatcher dispatcher) throws LMS_StartupException {

    // instances are made through the create methods, so this c'tor is private.
    dispatcher_d = dispatcher;
    // The curriculum table starts empty and fills through getCurriculumObject.
    curriculum_table_d = new HashMap();

    // The platform is the os.name value in upper case; for example "abc os" becomes "ABC OS".
    platform_d = PlatformType.create( System.getProperty("os.name").toUpperCase() );

    try {
      docBuilderFactory_d = DocumentBuilderFactory.newInstance();
      // Response tags are matched by their full prefixed names such as LMS:School, which relies on
      // the parser not being namespace-aware.
      docBuilderFactory_d.setNamespaceAware(false);
      docBuilderFactory_d.setValidating( false );
      // responses never need external entities or DTDs
      docBuilderFactory_d.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      docBuilderFactory_d.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      docBuilderFactory_d.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      // The builder is made only after every feature is set, so it inherits them all.
      parser_d = docBuilderFactory_d.newDocumentBuilder();
    }
    catch( Exception ex ) {
      // A failure to set a feature or make the builder becomes a startup error, marked with fixed
      // locator and data codes.
      LMS_StartupException lms_ex = new LMS_StartupException( ex.getMessage());
      lms_ex.setErrorLocatorCode( "LC00" );
      lms_ex.setErrorDataCode( "D91" );
      throw lms_ex;
    }

  }



  /**   Transmit through the socket that we've connected to and return the
   * server's response.  An LMS_LocalDispatcher or an LMS_NetworkDispatcher
   * is used, depending on how the LMS_Client was created.
   * @param msg a string the is formatted to be sent to LMS
   * @param msg_type the expected type of the response
   * @return the root element of the parsed response from LMS
   */
  protected Element
    dispatch_and_parse_response( String msg,  String msg_type )
    throws LMS_Exception {
    // Sends the message, parses the reply, raises the exception named by any error status, and
    // checks that the reply type matches msg_type. The parsed root element is returned.
    String response;
    Element response_element;

    Date start_date = new Date();  // for timing purposes

    // The dispatcher returns the raw reply text, which is parsed below.
    response = dispatcher_d.transmitMessage( msg );

    try {
      Logger.log( "RESPONSE length :  " + response.length());
      InputSource is = new InputSource( new StringReader(response) );
      // Any parse failure logs the whole reply and is turned into an LMS_DataError that names the
      // message type.
      response_element = parser_d.parse( is ).getDocumentElement();
    } catch (Exception	e) {
      Logger.log( "LMS_Client PARSING EXCEPTION! " );
      Logger.log( e );
      Logger.log( "==========================================" );
      Logger.log( "" + niceDate() + "  " +
                  "FULL MESSAGE FROM SERVER:  ( " + response.length() +  " chars ) " );
      Logger.log( response);
      Logger.log( "==========================================" );
      LMS_DataError lms_ex = new LMS_DataError( "Unexpected error while parsing response for message_type "
                                                + msg_type + " " + e );
      lms_ex.setErrorLocatorCode( "LLC01" );
      lms_ex.setErrorDataCode( "D90" );
      lms_ex.setErrorFailureCode( "F42" );
      throw lms_ex;
    }

    // When timing is on, the time logged covers both the transmit and the parse.
    if( time_it_d )  stop_clock( start_date, msg_type );

    // Missing attributes come back from the DOM as empty strings, which is why the status is
    // tested by its length.
    String error_status = response_element.getAttribute( "error_status" );
    String error_msg = response_element.getAttribute( "error_msg" );
    String error_code = response_element.getAttribute( "error_code" );
    // A reply with no error status is only logged and then treated as a success.
    if( error_status.length() == 0 ) {
      Logger.log( "???  Response doesn't have an ERROR STATUS");
    } else {
      if ( !error_status.equals( "LMS_OK" ) ) {
        Logger.log( "LMS returned an error status:  '" + error_status + "'" );
        LMS_Exception exception = null;
        try {
          // the error status names the exception class; only LMS_Exception subclasses are created
          exception =
            Class.forName( error_status, false, LMS_Client.class.getClassLoader() )
              .asSubclass( LMS_Exception.class ).newInstance();
          // The default description is cleared so that only what the server sent is shown.
          exception.clearDescription();
          // A message of zero or one character is not applied.
          if( error_msg!=null && error_msg.length()>1)
            exception.setMessage( error_msg );
          if (error_code!=null&&error_code.length()>0)
            exception.setErrorCode(error_code);
        }
        catch (Exception ex) {
          // Any failure to create the named exception, such as an unknown class, becomes an
          // LMS_Internal error carrying the raw status and message.
          Logger.log( ex );
          String message = "MYSTERIOUS EXCEPTION returned " +
            " '" + error_status + "' : " + error_msg;
          exception = new LMS_Internal( message );
        }
        if (exception!=null)
          throw exception;
      }
    }

    // A reply without a type reads as an empty string and so fails the match, which raises
    // LMS_Internal.
    String response_type = response_element.getAttribute( "type" );
    if( response_type!=null && response_type.equals( msg_type )) {
      return response_element;
    } else // response is NOT the expected type ....
      throw new LMS_Internal( "Mismatch between message and response types:  " +
                              "msg type = " + msg_type + " " +
                              " response type is " + response_type );
  }


  /** Returns the one <code>CL_Curriculum</code> kept for the given id
      (compared case-insensitively), creating it the first time. */
  CL_Curriculum getCurriculumObject( String id_str ) {

    // Ids are compared without case: "ab1" and "AB1" give the same object. The object is created
    // with the spelling used on first request.
    CL_Curriculum object = null;
    Object obj_t = curriculum_table_d.get( id_str.toUpperCase() );
    if( obj_t ==null ) {
      object = CL_Curriculum.create( id_str );
      curriculum_table_d.put( id_str.toUpperCase(), object );
    } else {
      object = (CL_Curriculum)obj_t;
    }
    return object;
  }

  /**
   * Returns the current time of day, taken from the string form of the current Date.
   */
  static String niceDate() {
    // the "hh:mm:ss" part of the current date
    String date_t= (new Date()).toString();
    int index;
    // The slice runs from two characters before the first colon to six after it, giving the eight
    // characters hh:mm:ss. If there is no colon, or the string is too short, the whole string is
    // returned.
    if( (index=date_t.indexOf( ':' ))-2 >=0 &&
        index + 6 < date_t.length() ) {
      date_t = date_t.substring( index - 2 ,index + 6 );
    }

    return date_t;
  }


  /**
   * This delegates to the dispatcher; no message is built and no reply is parsed.
   */
  void shutdown_lms_server() {
    dispatcher_d.sendShutdown();
  }


  /**
   * The result of loginStudent: the student, which may be null, and the curricula split by status
   * into active and inactive lists.
   */
  public static class Student_N_Curricula {
    public Student_N_Curricula( CL_Student student, List active, List inactive) {this.student = student;
    this.activeCurriculaList = active; this.inactiveCurriculaList = inactive;}
    public CL_Student student;
    public List activeCurriculaList;
    public List inactiveCurriculaList;
  }


  /**
   * The result of advanceToNextProblem. Each field is null when the reply lacked its element.
   */
  public static class Problem_N_Activity_Status {
    public String problem_status_d;
    public String activity_status_d;
    public String completion_code_d;

    public Problem_N_Activity_Status( String problem_status, String activity_status, String compl_code) {
      problem_status_d = problem_status;
      activity_status_d = activity_status;
      completion_code_d = compl_code;
    }

    /**
     * A null completion code is shown as "Completion Code == NULL" instead of being left out.
     */
    public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append( "Problem Status: " );
      buff.append( problem_status_d);
      buff.append( "\nActivity Status: " );
      buff.append( activity_status_d );
      if( completion_code_d!=null ) {
        buff.append( "\nCompletion Code: " );
        buff.append( completion_code_d );
      }
      else
        buff.append( "\nCompletion Code == NULL" );
      return buff.toString();
    }
  }


  /**
   * The fields come from the LMS:VersionStatus attributes and are empty strings when an attribute
   * is missing.
   */
  public static class VersionStatusInfo {
    public String status_d = null;
    public String errorMessage_d = null;
    public String URL_d = null;

    public VersionStatusInfo() { }
  }


  /** a buffered research protocol event */
  private class RP_Record {
    /**
     * One buffered event: its type, its attribute and value pairs, and its creation time in
     * milliseconds.
     */
    public String _event_type;
    public Properties _atts_n_values;
    public long _timestamp;

    RP_Record( String event_type, Properties atts_n_values ) {
      _event_type = event_type;
      _atts_n_values = atts_n_values;
      // The time is stamped when the record is made, so delta_time in the sent message measures
      // how long the event waited in the buffer.
      _timestamp = (new Date()).getTime();
    }
  }


  /**
   * Holds events until the buffer reaches its capacity or flushResearchProtocol is called.
   * putResearchProtocol replaces this list on its first call.
   */
  private List _protocol_buffer = new ArrayList();
  /**
   * -1 means the capacity has not been read yet. The first putResearchProtocol call sets it from
   * ProtocolBufferSize, with a default of 10.
   */
  private int _protocol_buffer_size = -1;

}
