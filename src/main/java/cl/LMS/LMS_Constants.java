/*
 * Collects the constants shared across the LMS code. They cover configuration property keys,
 * namespaced XML element names and their unprefixed report forms, and attribute names. They also
 * cover command and message type names, display labels, report titles and legend text, usage-event
 * names, selection-algorithm names, date patterns, XML punctuation fragments, status codes and
 * thresholds. The only derived values are string concatenations of other constants and two Integer
 * objects. There is no instance state and no method, so no call order applies. Public members are
 * visible everywhere, while the protected report strings reach only subclasses and the same
 * package.
 */
package cl.LMS;

import cl.common.CL_Constants;

/**
 * Extending CL_Constants lets one class name reach both these constants and the inherited ones.
 * Every String field here set from a literal or a concatenation of literals is a compile-time
 * constant, so Java copies its value into each class that uses it. After changing such a value,
 * rebuild the classes that refer to it, or they keep the old text.
 */
public class LMS_Constants extends CL_Constants {

    // Blank Namespace
    public static final String NAMESPACE = " ";

    // ID for "school" that performs certain demo functions
    public static final String DEMO_SCHOOL_ID = "DEMO";

    // Property that enables the student cache
    public static final String ENABLE_CACHE_PROP = "ENABLE_STUDENT_CACHE";

    // Server configuration properties
    public static final String SERVER_HOST_PROP = "LMS_HOST_IP";
    /**
     * These hold property key names, not settings. The thread count, host and ports are whatever
     * the configuration stores under these keys.
     */
    public static final String SERVER_MAX_THREADS = "LMS_SERVER_MAX_THREADS";
    /**
     * The plain and SSL listening ports are read under separate keys, so setting one leaves the
     * other unset.
     */
    public static final String SERVER_PORT_PROP = "LMS_SERVER_PORT";
    public static final String SSL_SERVER_PORT_PROP = "LMS_SSL_SERVER_PORT";
    /**
     * The shutdown port has a key of its own, distinct from both listening-port keys.
     */
    public static final String SERVER_SHUTDOWN_PORT_PROP = "LMS_SHUTDOWN_PORT";

    // This property controls whether the XML parser should load all units at once or load
    //  them on a one-at-a-time basis as needed
    public static final String LOAD_ALL_UNITS = "LOAD_ALL_UNITS";

    // Common XML Tags
    public static final String APPLICATION_TAG = "LMS:Application";
    /**
     * Each element name carries the LMS: prefix inside the string itself. A plain string
     * comparison therefore matches only elements written with exactly that prefix.
     */
    public static final String ATT_VALUE_TAG = "LMS:AttValue";
    public static final String CLASS_TAG = "LMS:Class";
    public static final String CLASS_CUR_FLAGS_TAG = "LMS:ClassCurriculumFlags";
    public static final String COMPLETION_CODE_TAG = "LMS:CompletionCode";
    public static final String CLIENT_DATA_TAG = "LMS:ClientData";
    public static final String CURRICULUM_TAG = "LMS:Curriculum";
    public static final String CURRICULUM_POSITION_TAG = "LMS:CurriculumPosition";
    public static final String CURRICULUM_STATUS_TAG = "LMS:CurriculumStatus";
    public static final String DEFAULT_OPTIONS_TAG = "LMS:DefaultOptions";
    public static final String DONE_PROBLEM_LIST_TAG = "LMS:DoneProblemList";
    public static final String EXECUTABLE_TAG = "LMS:Executable";
    public static final String EQUIVALENT_PROBLEM_TAG = "LMS:EquivalentProblem";
    public static final String EQUIVALENT_SET_TAG = "LMS:EquivalentSet";
    public static final String GENERATE_PARAMETERS_TAG = "LMS:GenerateParameters";
    public static final String INSTRUCTOR_TAG = "LMS:Instructor";
    /**
     * The add and remove instructor element names are plural, unlike the single INSTRUCTOR_TAG
     * value.
     */
    public static final String INSTRUCTOR_TO_ADD_TAG = "LMS:InstructorsToAdd";
    public static final String INSTRUCTOR_TO_REMOVE_TAG = "LMS:InstructorsToRemove";
    public static final String INSTRUCTOR_PASSWORD_POLICY_TAG = "LMS:InstructorPasswordPolicy";
    public static final String LOGIN_STUDENT_TAG = "LMS:LoginStudent";
    public static final String MESSAGE_TAG = "LMS:Message";
    /**
     * The Java name and the element name differ here (NEXT_PROBLEM_TAG holds NextProblemStatus).
     * When matching documents, search for the string value, not the constant name.
     */
    public static final String NEXT_PROBLEM_TAG = "LMS:NextProblemStatus";
    public static final String NOTE_TAG = "LMS:Note";
    public static final String OTHER_INFO_TAG = "LMS:OtherInfo";
    /**
     * PATH_TAG holds PathData, not Path. As elsewhere in this list, the value governs matching.
     */
    public static final String PATH_TAG = "LMS:PathData";
    public static final String PLATFORM_TAG = "LMS:Platform";
    public static final String PREFERENCES_TAG = "LMS:Preferences";
    public static final String PROBLEM_TAG = "LMS:Problem";
    public static final String PROBLEM_DESCRIPTION_TAG = "LMS:ProblemDescription";
    public static final String PROBLEM_LIST_TAG = "LMS:ProblemList";
    public static final String PROBLEM_LIST_MEMBER_TAG = "LMS:ProblemListMember";
    public static final String PROBLEM_MEMBER_TAG = "LMS:ProblemMember";
    public static final String PROBLEM_SET_TAG = "LMS:ProblemSet";
    public static final String PROBLEM_SET_MEMBER_TAG = "LMS:ProblemSetMember";
    public static final String PROBLEM_SKILL_TAG = "LMS:ProblemSkill";
    public static final String PROBLEM_STATE_TAG = "LMS:ProblemState";
    public static final String PROBLEM_SOLUTION_TAG = "LMS:ProblemSolution";
    public static final String PROTOCOL_EVENT_TAG = "LMS:ProtocolEvent";
    public static final String QUANTITY_LABELS_HELP_TAG = "LMS:QuantityLabelsHelp";
    public static final String REPORT_TAG = "LMS:Report";
    public static final String REPORT_MARKER_TAG = "LMS:ReportMarker";
    public static final String RESPONSE_TAG = "LMS:Response";
    public static final String SCHOOL_TAG = "LMS:School";
    public static final String SCHOOL_CUR_TAG = "LMS:SchoolCurriculum";
    public static final String SCHOOL_PREF_TAG = "LMS:SchoolPreferences";
    public static final String SECTION_TAG = "LMS:Section";
    public static final String SECTION_SKILL_TAG = "LMS:SectionSkill";
    public static final String SECTION_SUBSKILL_TAG = "LMS:SectionSubSkill";
    public static final String SELECTION_PARAMETER_TAG = "LMS:SelectionParameter";
    /**
     * SELECTION_ALGORITHM_TAG and SELECTION_PARAMS_TAG hold values that differ from their Java
     * names. Documents must use the exact strings shown.
     */
    public static final String SELECTION_ALGORITHM_TAG = "LMS:SelectionAlgo";
    public static final String SELECTION_INFO_TAG = "LMS:SelectionInfo";
    public static final String SELECTION_PARAMS_TAG = "LMS:SelectionParamagers";
    public static final String SESSION_PROB_DATA_TAG = "LMS:SessionProblemData";
    public static final String SET_OPTIONS_TAG = "LMS:SetOptions";
    public static final String SKILL_TAG = "LMS:Skill";
    public static final String STUDENT_TAG = "LMS:Student";
    public static final String STUDENT_ADVANCE_TAG = "LMS:StudentAdvance";
    public static final String STUDENT_CUR_FLAGS_TAG = "LMS:StudentCurriculumFlags";
    public static final String STUDENT_NOTES_TAG = "LMS:StudentNotes";
    public static final String STUDENT_PASSWORD_POLICY_TAG = "LMS:StudentPasswordPolicy";
    public static final String STUDENT_PROB_DATA_TAG = "LMS:StudentProblemData";
    public static final String STUDENT_PROB_LIST_TAG = "LMS:StudentProblemList";
    public static final String STUDENT_PROTOCOL_TAG = "LMS:StudentProtocol";
    public static final String STUDENT_SKILL_TAG = "LMS:StudentSkill";
    public static final String STUDENT_SKILLS_TAG = "LMS:StudentSkills";
    public static final String STUDENT_STATE_TAG = "LMS:StudentState";
    public static final String SUBSKILL_TAG = "LMS:SubSkill";
    public static final String TRANSFER_TAG = "LMS:Transfer";
    public static final String TOOL_TAG = "LMS:Tool";
    public static final String TOOLSPEC_TAG = "LMS:ToolSpec";
    public static final String VERSION_STATUS_TAG = "LMS:VersionStatus";
    public static final String UNIT_TAG = "LMS:Unit";
    public static final String UNIT_INTRO_SUMMARY_TAG = "LMS:UnitIntroductionSummary";
    public static final String UNIT_INTRO_DATA_TAG = "LMS:UnitIntroductionData";
    public static final String UNIT_SUMMARY_DATA_TAG = "LMS:UnitSummaryData";
    public static final String WARNING_TAG = "LMS:Warning";

    // BEGIN report strings requiring no LMS namespace
    public static final String REPORT_TAG_NONMSP = "Report";

    /**
     * These are the same element names with the four characters of the LMS: prefix removed. For
     * example, CLASS_TAG is LMS:Class and CLASS_TAG_NONMSP is Class.
     */
    public static final String CLASS_TAG_NONMSP = "Class";
    public static final String CURRICULUM_TAG_NONMSP = "Curriculum";
    public static final String SCHOOL_TAG_NONMSP =  "School";
    public static final String STUDENT_TAG_NONMSP = "Student";
    public static final String UNIT_TAG_NONMSP = "Unit";
    public static final String SECTION_TAG_NONMSP = "Section";
    public static final String SKILL_TAG_NONMSP = "Skill";
    /**
     * NOTE_TAG_NONMSP, NOTE and NOTE_TYPE all hold the same string, Note, so comparisons cannot
     * tell them apart.
     */
    public static final String NOTE_TAG_NONMSP = "Note";

    // END report strings requiring no LMS namespace

    public static final String END_MESSAGE_TAG = "</LMS:Message>";
    /**
     * These closing tags are written out in full. END_MESSAGE_TAG equals OPEN_SLASH + MESSAGE_TAG
     * + CLOSE_ANGLE, but nothing links them. If MESSAGE_TAG or RESPONSE_TAG changes, its closing
     * string must be edited by hand.
     */
    public static final String END_RESPONSE_TAG = "</LMS:Response>";

    // Common XML Attributes
    public static final String ACC_STATS_ATTR = "accumulate_statistics";
    /**
     * Attribute names are lowercase words joined by underscores and carry no namespace prefix,
     * unlike the element names above.
     */
    public static final String ACTIVITY_STATUS_ATTR = "activity_status";
    public static final String ACTION_ATTR = "action";
    public static final String ADDRESS_ATTR = "address";
    public static final String ADVANCE_STATUS_ATTR = "advance_status";
    /**
     * Several attribute constants are named differently from their values. ALPHA_NUMERIC_ATTR
     * holds require_alpha_numeric, and CHECK_LOCK_ATTR holds check_student_locks.
     */
    public static final String ALPHA_NUMERIC_ATTR = "require_alpha_numeric";
    public static final String ALTERNATIVE_ID_ATTR = "alternative_identifier";
    public static final String ATTRIBUTE_ATTR = "attribute";
    public static final String AVERAGE_TIME_ATTR = "average_time";
    public static final String AVERAGE_TIME_PER_PROBLEM_ATTR = "average_time_per_problem";
    public static final String AVERAGE_PROBLEMS_ATTR = "average_problems";
    public static final String BAD_DATA_ATTR = "bad_data";
    public static final String CHECK_LOCK_ATTR = "check_student_locks";
    public static final String CITY_ATTR = "city";
    public static final String CLASS_ID_ATTR = "class_id";
    public static final String CODE_ATTR = "code";
    public static final String COMMAND_ATTR = "command";
    public static final String COMPLETED_UNITS_ATTR = "completed_units";
    public static final String DESCRIPTION_ATTR = "description";
    public static final String CUR_ACTIVATION_STATUS_ATTR = "cur_activation_status";
    /**
     * CUR_TYPE_ATTR and TYPE_ATTR both hold type. An attribute written under one constant
     * therefore reads back under the other.
     */
    public static final String CUR_TYPE_ATTR = "type";
    public static final String CURRENT_UNIT_ATTR = "current_unit";
    public static final String CURRENT_SECTION_ATTR = "current_section";
    public static final String CURRICULUM_ID_ATTR = "curriculum_id";
    public static final String DATA_ISSUE_ATTR = "data_issue";
    public static final String DEACTIVATION_MSG_ATTR = "deactivation_msg";
    public static final String DICTIONARY_ATTR = "dictionary_check";
    public static final String DIRECTORY_ATTR = "directory";
    public static final String DISABLE_CUR_PROGRESS_ATTR = "disable_cur_progress";
    public static final String DISABLED_LOGIN_ATTR = "disable_login";
    public static final String DISABLED_DATE_ATTR = "disabled";
    public static final String DISABLED_DURATION_ATTR = "disable_duration";
    public static final String DISPLAYED_ATTR = "displayed";
    public static final String DISTRICT_ATTR = "district";
    public static final String END_DATE_ATTR = "end_date";
    public static final String ENTRY_POINT_ATTR = "entry_point";
    /**
     * ERRORS_ATTR and HINTS_ATTR hold num_ names. The display labels ERRORS and HINTS further down
     * are separate strings, so changing one does not change the other.
     */
    public static final String ERRORS_ATTR = "num_errors";
    public static final String ERROR_CODE_ATTR = "error_code";
    public static final String ERROR_MSG_ATTR = "error_msg";
    public static final String ERROR_STATUS_ATTR = "error_status";
    public static final String EVENT_TYPE_ATTR = "event_type";
    public static final String EXECUTION_POINT_ATTR = "execution_point";
    public static final String FAILURE_THRESHOLD_ATTR = "login_failure_threshold";
    public static final String FASTEST_TIME_ATTR = "fastest_time";
    public static final String FIRST_NAME_ATTR = "first_name";
    /**
     * FREQUENCY_ATTR holds completion_code_freq. NO_UNIT_COMP_CODE's message refers to this
     * attribute as the completion code frequency attribute.
     */
    public static final String FREQUENCY_ATTR = "completion_code_freq";
    public static final String FROM_CLASS_ID_ATTR = "from_class_id";
    public static final String GRADUATED_ATTR = "graduated";
    public static final String HINTS_ATTR = "num_hints";
    public static final String ID_ATTR = "id";
    public static final String INACTIVITY_LIMIT_ATTR = "inactivity_limit";
    /**
     * INIT_P_KNOWN_ATTR holds initial_p_known, which is distinct from P_KNOW_ATTR below.
     * P_KNOW_ATTR holds p_know, the same string as the label P_KNOWN.
     */
    public static final String INIT_P_KNOWN_ATTR = "initial_p_known";
    public static final String INSTALL_ATTR = "install_file";
    public static final String INSTRUCTOR_ID_ATTR = "instructor_id";
    public static final String INTRO_IS_NEEDED_ATTR = "intro_is_needed";
    public static final String LABEL_ATTR = "label";
    public static final String LAST_LOGIN_ATTR = "last_login";
    public static final String LAST_NAME_ATTR = "last_name";
    public static final String LICENSE_TYPE_ATTR = "license_type";
    public static final String PASSWORD_LIFESPAN_ATTR = "password_lifespan";
    public static final String LISP_FN_ATTR = "lisp_function";
    public static final String LOGIN_ATTR = "login";
    public static final String MARKER_ATTR = "marker";
    public static final String MINIMUM_LENGTH_ATTR = "minimum_length";
    public static final String MASTERED_SKILL_COUNT_ATTR = "mastered_skill_count";
    public static final String MASTERED_STUDENT_COUNT_ATTR = "mastered_stu_count";
    public static final String NAME_ATTR = "name";
    public static final String OS_ATTR = "os_name";
    public static final String PARAMETER_TEMPLATE_ATTR = "parameter_template";
    public static final String PASSWORD_ATTR = "password";
    public static final String PASSWORD_CHANGED_ATTR = "password_changed";
    public static final String PLATFORM_ATTR = "platform";
    public static final String PERIOD_ATTR = "period";
    public static final String PRIVILEGE_ATTR = "privilege";
    public static final String PROMOTED_ATTR = "promoted";
    /**
     * These four attribute names share the p_ prefix. p_know appears twice in this class, here and
     * as P_KNOWN.
     */
    public static final String P_GUESS_ATTR = "p_guess";
    public static final String P_KNOW_ATTR = "p_know";
    public static final String P_LEARN_ATTR = "p_learn";
    public static final String P_SLIP_ATTR = "p_slip";
    public static final String PARENT_PROB_SET_ID_ATTR = "parent_problem_set_id";
    public static final String PLATFORM_TYPE_ATTR = "platform_type";
    public static final String PROBLEM_COUNT_ATTR = "problem_count";
    public static final String PROBLEM_ID_ATTR = "problem_id";
    public static final String PROBLEM_STATUS_ATTR = "problem_status";
    public static final String PROBLEM_TYPE_ATTR = "problem_type";
    public static final String PROBLEMS_SOLVED_ATTR = "problems_solved";
    public static final String RELOCATED_ATTR = "relocated";
    public static final String REMEDIATED_ATTR = "remediated";
    public static final String REMOTE_ATTR = "remote_access";
    /**
     * REPORT_SINCE_ATTR holds report_since_marker. It sits alongside MARKER_ATTR and the
     * ReportMarker element and command names.
     */
    public static final String REPORT_SINCE_ATTR = "report_since_marker";
    public static final String REQUIRED_ATTR = "required";
    public static final String REPEAT_PROBLEMS_ATTR = "repeat_problems";
    public static final String RESET_PASSWORD_ATTR = "reset_password";
    public static final String RESTART_COUNT_ATTR = "restart_count";
    public static final String RESTRICT_CUR_ATTR = "restrict_curricula";
    public static final String SEAT_COUNT_ATTR = "seat_count";
    public static final String SECTION_ID_ATTR = "section_id";
    public static final String SECTION_SEQ_ATTR = "section_seq";
    public static final String SHOW_UNIT_INTRO_ATTR = "show_unit_intro";
    public static final String SIGNATURE_ATTR = "signature";
    public static final String SLOWEST_TIME_ATTR = "slowest_time";
    public static final String SKILL_COUNT_ATTR = "skill_count";
    public static final String SKILL_ID_ATTR = "skill_id";
    public static final String SKILL_NAME_ATTR = "skill_name";
    public static final String START_DATE_ATTR = "start_date";
    public static final String START_TIME_ATTR = "start_time";
    public static final String STATE_ATTR = "state";
    public static final String STATUS_ATTR = "status";
    public static final String STUDENT_ID_ATTR = "student_id";
    public static final String STUDENT_COUNT_ATTR = "student_count";
    public static final String SUBSKILL_ID_ATTR = "subskill_id";
    public static final String SUBSKILL_NAME_ATTR = "subskill_name";
    public static final String SUBTYPE_ATTR = "subtype";
    public static final String TIMESTAMP_ATTR = "timestamp";
    public static final String TO_CLASS_ID_ATTR = "to_class_id";
    public static final String TO_UNIT_ATTR = "to_unit";
    public static final String TO_SECTION_ATTR = "to_section";
    public static final String TO_PROBLEM_ATTR = "to_problem";
    public static final String TOTAL_ERRORS_ATTR = "total_errors";
    public static final String TOTAL_HINTS_ATTR = "total_hints";
    public static final String TOTAL_PROBLEMS_ATTR = "total_problems";
    public static final String TOTAL_TIME_ATTR = "total_time";
    /**
     * Total time has three attribute names: total_time, total_time_sec and total_time_hhmmss. A
     * reader must pick the one whose form it expects.
     */
    public static final String TOTAL_TIME_SEC_ATTR = "total_time_sec";
    public static final String TOTAL_TIME_HHMMSS_ATTR = "total_time_hhmmss";
    public static final String TOTAL_UNIQUE_ERRORS_ATTR = "total_unique_errors";
    public static final String TOTAL_UNIQUE_HINTS_ATTR = "total_unique_hints";
    public static final String TYPE_ATTR = "type";
    public static final String UNIQUE_HINTS_ATTR = "num_unique_hints";
    public static final String UNIQUE_ERRORS_ATTR = "num_unique_errors";
    public static final String UNIT_COUNT_ATTR = "unit_count";
    public static final String UNIT_ID_ATTR = "unit_id";
    public static final String UNIT_INTRO_ATTR = "unit_introduction";
    /**
     * UNIT_SEQ lacks the _ATTR suffix, yet its value, unit_seq, follows the attribute style of
     * SECTION_SEQ_ATTR.
     */
    public static final String UNIT_SEQ = "unit_seq";
    public static final String UNIT_SUMMARY_ATTR = "unit_summary";
    public static final String UNITS_COMPLETED_ATTR = "units_completed";
    public static final String URL_ATTR = "url";
    public static final String UPDATE_ID_ATTR = "update_id";
    public static final String VALUE_ATTR = "value";
    public static final String VERSION_ATTR = "version";
    public static final String WARNING_MSG_ATTR = "warning_msg";
    /**
     * ZIP_ATTR ends the attribute list. Together with ADDRESS_ATTR, CITY_ATTR and DISTRICT_ATTR it
     * gives the location attribute names.
     */
    public static final String ZIP_ATTR = "zip";
    

    // Common Commands and Messages Constants
    public static final String ADD_REPORT_MARKER_TYPE = "AddReportMarker";
    /**
     * Command and message type names are CamelCase with no spaces. As exact strings, a case
     * difference such as getallclasses does not equal G_ALL_CLASSES_TYPE.
     */
    public static final String ADD_STUDENTS_TO_CLASS_TYPE = "AddStudentsToClass";
    public static final String ADVANCE_TO_NEXT_PROBLEM_TYPE = "AdvanceToNextProblem";
    /**
     * The one-letter Java prefixes abbreviate the verb that each value spells out. C_ is Change,
     * D_ is Delete, G_ is Get, P_ is Put and U_ is Update, as the values show.
     */
    public static final String C_STUDENT_PLACEMENT_TYPE = "ChangeStudentPlacement";
    public static final String CHECK_APPLICATION_VERSION_TYPE = "CheckApplicationVersion";
    public static final String CHECK_STUDENT_DATA_TYPE = "CheckStudentData";
    public static final String CREATE_CUSTOM_CURRICULUM_TYPE = "CreateCustomCurriculum";
    public static final String CREATE_NEW_SCHOOL_TYPE = "CreateNewSchool";
    public static final String D_CLASS_TYPE = "DeleteClass";
    /**
     * D_STUDENTS_CLASS_TYPE removes students from a class, and its value is
     * DeleteStudentsFromClass. ADD_STUDENTS_TO_CLASS_TYPE is its AddStudentsToClass counterpart.
     */
    public static final String D_STUDENTS_CLASS_TYPE = "DeleteStudentsFromClass";
    
    public static final String D_INSTRUCTOR_TYPE = "DeleteInstructor";
    public static final String G_CURRENT_EXES_TYPE = "GetCurrentExecutables";
    public static final String G_ALL_CLASSES_TYPE = "GetAllClasses";
    public static final String G_ALL_CURRICULA_TYPE = "GetAllCurriculaNames";
    public static final String G_ALL_INSTRUCTOR_TYPE = "GetAllInstructors";
    public static final String G_ALL_SCHOOL_IDS_TYPE = "GetAllSchoolIds";
    public static final String G_CURRICULUM_COMPONENTS_TYPE = "GetCurriculumComponents";
    public static final String G_PROBLEM_QUANTITY_LABELS_TYPE = "GetProblemQuantityLabels";
    public static final String G_PROBLEM_STATE_TYPE = "GetCurrentProblemState";
    public static final String G_PROBLEM_INIT_STATE_TYPE = "GetProblemInitialState";
    public static final String G_PROBLEM_FOR_SECTION_TYPE = "GetProblemsForSection";
    public static final String G_PROBLEM_SOLUTION_TYPE = "GetProblemSolution";
    public static final String G_SCHOOL_INFO_TYPE = "GetSchoolInfo";
    public static final String G_SCHOOL_PREFS_TYPE = "GetSchoolPreferences";
    public static final String G_SECTION_SKILLS_TYPE = "GetSectionSkills";
    public static final String G_SECTION_TOOLS_TYPE = "GetSectionTools";
    public static final String G_STUDENT_SKILLS_TYPE = "GetStudentSkills";
    public static final String G_STUDENT_PLACEMENT_TYPE = "GetStudentPlacement";
    /**
     * G_STUDENT_PLACEMENT_TYPE and G_STUDENT_PLACEMENTS_FOR_CLASS_TYPE differ only in scope and
     * plural. Take care to pick the right one.
     */
    public static final String G_STUDENT_PLACEMENTS_FOR_CLASS_TYPE = "GetStudentPlacementsForClass";
    public static final String G_STUDENTS_FOR_CLASS_TYPE = "GetStudentsForClass";
    public static final String G_SYSTEM_PATHS_TYPE = "GetSystemPaths";
    /**
     * G_TTLOG_TYPE and P_TTLOG_TYPE form a get and put pair. They share the TT letters also held
     * alone by the TT constant.
     */
    public static final String G_TTLOG_TYPE = "GetTTLog";
    public static final String G_UNIT_INTRODUCTION_SUMMARY_TYPE = "GetUnitIntroductionSummary";
    public static final String LOGIN_STUDENT_TYPE = "LoginStudent";
    public static final String P_CLASS_CURRICULUM_FLAGS_TYPE = "PutClassCurriculumFlags";
    public static final String P_NEW_INSTRUCTOR_TYPE = "PutNewInstructor";
    public static final String P_RESEARCH_PROTOCOL_TYPE = "PutResearchProtocol";
    public static final String P_NEW_CLASS_TYPE = "PutNewClass";
    public static final String P_STUDENT_PROBLEM_DATA_TYPE = "PutStudentProblemData";
    public static final String P_TTLOG_TYPE = "PutTTLog";
    public static final String REMOVE_CUSTOM_CURRICULUM_TYPE = "RemoveCustomCurriculum";
    
    /**
     * REPORT_TYPE holds GenerateReport, not Report. Its value differs from its name, like several
     * others here.
     */
    public static final String REPORT_TYPE = "GenerateReport";
    public static final String RESTART_PROBLEM_TYPE = "RestartCurrentProblem";
    /**
     * SHUT_DOWN_TYPE holds ShutDown with a capital D. Any sender must match that casing.
     */
    public static final String SHUT_DOWN_TYPE = "ShutDown";
    public static final String TRANSFER_STUDENT_TYPE = "TransferStudent";
    public static final String U_CLASS_TYPE = "UpdateClass";
    public static final String U_CLASS_INSTRUCTOR_TYPE = "UpdateClassInstructor";
    public static final String UPDATE_SCHOOL_TYPE = "UpdateSchool";
    public static final String UPDATE_STUDENT_TYPE = "UpdateStudent";
    public static final String UPDATE_INSTRUCTOR_TYPE = "UpdateInstructor";
    public static final String VALIDATE_INSTRUCTOR_TYPE = "ValidateInstructor";

    /**
     * These are display labels rather than names. Several contain spaces, which XML element and
     * attribute names cannot hold, so they suit text and headings, not markup names.
     */
    public static final String ACTION  = "Action";
    public static final String ACTIVE  = "Active";
    public static final String ACTIVITY_STATUS  = "ActivityStatus";
    public static final String CLASS_ID  = "Class ID";

    /**
     * Both construction messages end with a newline, so each one written to a log or console
     * finishes its own line.
     */
    public static final String CONSTRUCT_ROSTER_MGR = "Constructing Roster Manager\n";
    public static final String CONSTRUCT_POOL = "Constructing Parser Pool\n";

    public static final String COMPLETED  = "Completed";
    public static final String COMPLETED_CURRICULUM  = "Curriculum Completed";
    public static final String CURRENT  = "Current";

    /**
     * CURRICULUM_ID and the other ID labels use a space before ID, unlike UNIT_ID further down,
     * which holds UnitID.
     */
    public static final String CURRICULUM_ID  = "Curriculum ID";
    public static final String CLASS_CURRICULUM_CHANGED  = "Curriculum settings in class were changed.";
    /**
     * The default district identifier is exactly 36 characters long, the length of a canonical
     * UUID string. It pairs with the display name on the next line.
     */
    public static final String DEFAULT_SCHOOL_DISTRICT_UUID  = "DefaultSchoolDistrictUUIDzzzzzzzzzzz";
    public static final String DEFAULT_SCHOOL_DISTRICT  = "Default School District";
    /**
     * DUPLICATE is all capitals, unlike the surrounding labels, so compare it case-sensitively as
     * written.
     */
    public static final String  DUPLICATE  = "DUPLICATE";

    public static final String ERRORS  = "Errors";
    /**
     * FALSE and TRUE are lowercase and match Boolean.toString output. Boolean.parseBoolean ignores
     * case, so it accepts them either way.
     */
    public static final String FALSE  = "false";
    /**
     * FROM_CLASS and TO_CLASS end with a space so a class name can follow directly. FROM_CLASS +
     * Algebra gives From Class Algebra.
     */
    public static final String FROM_CLASS  = "From Class ";

    public static final String HINTS  = "Hints";

    public static final String INSTRUCTOR_ID  = "Instructor ID";
    public static final String INSTRUCTOR_LOGIN  = "Instructor Login";
    /**
     * INSTRUCTOR_PASSWORD is only a label string and holds no credential.
     */
    public static final String INSTRUCTOR_PASSWORD  = "Instructor Password";

    public static final String NOT_REQUIRED  = "Not Required";
    public static final String NOTE  = "Note";

    /**
     * NEW_CLASS_ID and OLD_CLASS_ID hold To-Class ID and From-Class ID. New maps to To and old
     * maps to From.
     */
    public static final String NEW_CLASS_ID  = "To-Class ID";
    public static final String OLD_CLASS_ID  = "From-Class ID";

    public static final String PASSWORD_REQUIRED  = "Student Password Required";
    public static final String PLATFORM_TYPE  = "Platform";

    public static final String P_KNOWN  = "p_know";
    /**
     * PROBLEM and SECTION are lowercase, unlike the capitalised labels around them.
     */
    public static final String PROBLEM  = "problem";

    /**
     * PROBLEM_COMPLETION and SECTION_COMPLETION use the uppercase, underscore style of
     * USE_COMPLETION_CODES, not the spaced style of the labels.
     */
    public static final String PROBLEM_COMPLETION  = "PROBLEM_COMPLETION";
    public static final String PROBLEM_ID  = "Problem ID";
    public static final String PROBLEM_LIST  = "Problem List";
    public static final String PROBLEM_STATE  = "Current Problem State";
    /**
     * PROBLEM_STATUS holds ProblemStatus with no space. It differs from PROBLEM_STATUS_ATTR
     * (problem_status) and PROBLEM_STATUS_TYPE (Problem Status).
     */
    public static final String PROBLEM_STATUS  = "ProblemStatus";

    public static final String SCHOOL_ID  = "School ID";
    public static final String SCHOOL_NAME  = "School Name";
    public static final String SECTION  = "section";
    public static final String SECTION_COMPLETION  = "SECTION_COMPLETION";
    public static final String SECTION_ID  = "Section ID";
    public static final String SKILL_ID  = "Skill ID";
    public static final String STUDENT_ID  = "Student ID";
    public static final String STUDENT_LOGIN  = "Student Login";
    /**
     * STUDENT_SKILLS and XML_STUDENT_SKILLS both hold Student Skills, so either compares equal to
     * the other.
     */
    public static final String STUDENT_SKILLS  = "Student Skills";
    public static final String STUDENT_STATE  = "Student State";

    public static final String TT  = "TT";
    public static final String TO_CLASS  = "To Class ";
    public static final String TRUE  = "true";

    public static final String UNIQUE_ERRORS  = "Unique Errors";
    public static final String UNIQUE_HINTS  = "Unique Hints";
    /**
     * UNIT_ID holds UnitID with no space, unlike SECTION_ID, SKILL_ID and the other ID labels.
     */
    public static final String UNIT_ID  = "UnitID";
    /**
     * USE_COMPLETION_CODES names a property, as NO_UNIT_COMP_CODE's message shows. When it is
     * true, units are expected to carry FREQUENCY_ATTR.
     */
    public static final String USE_COMPLETION_CODES  = "USE_COMPLETION_CODES";

    /**
     * The XML_ labels are plain words with spaces. The prefix is part of the Java name only and
     * appears nowhere in the values.
     */
    public static final String XML_CURRENT_POSITION  = "Current Position";
    public static final String XML_INSTRUCTOR  = "Instructor";
    public static final String XML_SCHOOL  = "School Info";
    public static final String XML_STUDENT  = "Student";
    public static final String XML_STUDENT_HISTORY  = "Student History";
    public static final String XML_STUDENT_SKILLS  = "Student Skills";
    public static final String XML_STUDENT_STATE  = "Student State";

    // Constants for reports
    public static final String LICENSE_CURR_STATUS_CURRENT  = " Current";
    /**
     * Each license status begins with a space so it can be appended straight after preceding text.
     * For example, "License:" + LICENSE_CURR_STATUS_EXPIRED gives "License: Expired".
     */
    public static final String LICENSE_CURR_STATUS_SOONTOEXPIRE  = " Soon to expire";
    public static final String LICENSE_CURR_STATUS_EXPIRED  = " Expired";

    /*
    *  These are the report types that the LMS can respond to.
    */

    public static final String CLASS_SUMMARY_R  = "Class Summary";
    /**
     * The report type names must match exactly. Only SCHOOL_SUMMARY_R and the skills types include
     * the word Report, and DETAILED_STUDENT_R holds Student Report, not Detailed.
     */
    public static final String CURRICULUM_PROGRESS_R  = "Curriculum Progress";
    public static final String DETAILED_STUDENT_R  = "Student Report";
    public static final String UNIT_SUMMARY_R  = "Unit Summary";
    public static final String SKILLS_R  = "Skills Report";
    public static final String SCHOOL_SUMMARY_R  = "School Summary Report";
    public static final String CLASS_SKILLS_R  = "Class Skills Report";

    /***
    *  Constants for usage records
    **/

    public static final String LOGIN_EVENT  = "Login";
    /**
     * Usage-event names are mostly short capitalised words. Several carry spaces, such as Change
     * Placement and Data Problem.
     */
    public static final String LOGOUT_EVENT  = "Logout";
    public static final String TRANSFER_EVENT  = "Transfer";
    public static final String SKIP_EVENT  = "Skip";
    public static final String CHANGE_EVENT  = "Change Placement";
    public static final String RESTART_EVENT  = "Restart";
    public static final String CHANGE_NAME  = "Change Name";
    public static final String REPAIR_EVENT  = "Data Problem";
    public static final String STUDENT_EDIT  = "Edit Student";
    /**
     * STUDENT_ADVANCE, STUDENT_NOTES, PROTOCOL_EVENT and STUDENT_SKILL equal their element names
     * with the LMS: prefix removed. For example, STUDENT_ADVANCE_TAG minus LMS: gives
     * StudentAdvance.
     */
    public static final String STUDENT_ADVANCE  = "StudentAdvance";
    public static final String STUDENT_NOTES  = "StudentNotes";
    public static final String PROTOCOL_EVENT  = "ProtocolEvent";
    public static final String STUDENT_SKILL  = "StudentSkill";
    /**
     * DELTA_TIME is lowercase with an underscore, the attribute style, while the event names
     * around it are not.
     */
    public static final String DELTA_TIME  = "delta_time";
    public static final String NOTE_TYPE  = "Note";
    public static final String OTHER_INFO_TYPE  = "Other Info";
    public static final String PROBLEM_STATUS_TYPE  = "Problem Status";
    public static final String ACTIVITY_STATUS_TYPE  = "Activity Status";
    public static final String ADVANCE_STATUS_TYPE  = "Advance Status";

    /***
    *  Selection Parameters
    **/

    public static final String GENERATE  = "Generate";
    /**
     * Each algorithm name has a description key formed by appending a space and Description. For
     * example, Random becomes Random Description.
     */
    public static final String GENERATE_DESCRIPTION  = "Generate Description";
    public static final String ORDERED  = "Ordered";
    public static final String ORDERED_DESCRIPTION  = "Ordered Description";
    /**
     * PRECOMPILE and RUNTIME are lowercase, unlike the capitalised algorithm names.
     */
    public static final String PRECOMPILE  = "precompile";
    public static final String RANDOM  = "Random";
    public static final String RANDOM_DESCRIPTION  = "Random Description";
    public static final String RUNTIME  = "runtime";
    public static final String REMEDIAL  = "Remedial";
    public static final String REMEDIAL_DESCRIPTION  = "Remedial Description";

    /**
     * The *_TYPE names repeat the algorithm values above. RANDOM_TYPE equals RANDOM, so either
     * constant compares equal to the same input.
     */
    public static final String RANDOM_TYPE  = "Random";
    public static final String REMEDIAL_TYPE  = "Remedial";
    public static final String GENERATE_TYPE  = "Generate";
    public static final String ORDERED_TYPE  = "Ordered";

    //Date pattern
    public static final String DATE_PATTERN  = "MM/dd/yy HH:mm";
    /**
     * Both patterns use SimpleDateFormat letters: MM is month, dd is day, yy is two-digit year, HH
     * is hour 0 to 23 and mm is minute. RESEARCH_TIME_PATTERN adds ss seconds and SSS
     * milliseconds, joined by colons rather than a dot.
     */
    public static final String RESEARCH_TIME_PATTERN = "MM/dd/yy HH:mm:ss:SSS";

    // MAX 3 hour elapsed time for now...
    public static final long MAX_PROBLEM_TIME  = 10800000;

    // Convenience Constants
    public static final String CLOSE_ANGLE  = ">";
    /**
     * To wrap text as character data, concatenate OPEN_CDATA, the text and CLOSE_CDATA. Per XML,
     * the text inside must not itself contain ]]>, or the section ends early.
     */
    public static final String CLOSE_CDATA  = "]]>";
    /**
     * EMPTY_STRING has length zero, whereas NAMESPACE above is a single space. The two are not
     * interchangeable.
     */
    public static final String EMPTY_STRING  = "";
    /**
     * Joined in order, the fragments build an element. OPEN_ANGLE + STUDENT_TAG + SPACE + ID_ATTR
     * + EQUALS_QUOTE + 7 + QUOTE_SPACE + SLASH_ANGLE yields <LMS:Student id="7" />.
     */
    public static final String EQUALS_QUOTE  = "=\"";
    /**
     * ERROR_NEWLINE is an HTML paragraph tag, so it breaks lines only where the error text is
     * rendered as HTML.
     */
    public static final String ERROR_NEWLINE  = "<P>";
    public static final String OPEN_ANGLE  = "<";
    public static final String OPEN_CDATA  = "<![CDATA[";
    /**
     * OPEN_SLASH starts a closing tag. OPEN_SLASH + UNIT_TAG + CLOSE_ANGLE gives </LMS:Unit>.
     */
    public static final String OPEN_SLASH  = "</";
    public static final String QUOTE_SPACE  = "\" ";
    public static final String SLASH_ANGLE  = "/>";
    /**
     * SLASH_CLOSE carries a leading space and SLASH_ANGLE does not. After QUOTE_SPACE, which
     * already ends in a space, SLASH_ANGLE avoids a doubled space.
     */
    public static final String SLASH_CLOSE  = " />";
    public static final String SPACE  = " ";

    // ERROR CODES ---

    public static final String LMS_OK   = "LMS_OK";
    /**
     * LMS_OK is spelled in full while the other status codes are three-letter strings. The values
     * carry no structure beyond exact equality.
     */
    public static final String REMOTE_VERSION_MISMATCH   = "RVM";
    public static final String VERSION_MISMATCH   = "LVM";
    public static final String INVALID_VERSION   = "FVM";
    public static final String BAD_CLIENT_VERSION   = "BCV";

    /***
    *  Instructor Types
    **/
    public static final Integer STUDENT  = new Integer(1);
    /**
     * STUDENT and INSTRUCTOR are Integer objects built with new Integer, so each is a distinct
     * object. Compare them with equals, because == against another Integer holding 1 or 2 is
     * false. Unlike the String literals, they are not compile-time constants.
     */
    public static final Integer INSTRUCTOR  = new Integer(2);
    /**
     * UNKNOWN_P_VALUE is a plain int, -1, separate from the two Integer objects above.
     */
    public static final int UNKNOWN_P_VALUE = -1;

    /** CONSTANTS FOR DETERMINING THRESHOLDS FOR COLORATION OF UNMASTERED SKILLS */
    // if % mastered < 95, fill in the unmastered-skills table coloring.
    public static final int SKILL_THRESHOLD = 95;
    // under this threshold, display 2 colors representing whether or not a skill has been worked upon.
    public static final int SKILL_CRITICAL_THRESHOLD = 50;

    //EXCEPTION ERROR MESSAGES
    public static final String COMPLETION_CODE_GENERATION_FAILURE =
		"Generating a completion code for this transaction failed.";
    /**
     * INVALID_UNIT_COMP_CODE ends with a colon and a space so the offending code can be appended.
     * For example, it plus X1 gives "...invalid: X1".
     */
    public static final String INVALID_UNIT_COMP_CODE =
    		"The following completion code is invalid: ";
    /**
     * The message joins two literals across the source lines. The result reads as one sentence
     * naming USE_COMPLETION_CODES and the completion code frequency attribute.
     */
    public static final String NO_UNIT_COMP_CODE =
    		"The property USE_COMPLETION_CODES is set to true, " +
    		"but no completion code frequency attribute exists for the unit.";
    /**
     * The embedded newline splits this message into two lines: the refusal first, then the
     * instruction.
     */
    public static final String WRITE_TRANS_REQ_DESC =
		"A 'read transaction' object cannot be used for this operation.\n" +
		"Please select a 'write transaction' object.";

   // class summary report strings
   protected static final String CLASS_SUMMARY_TITLE ="Class Summary Report: Progress by Student";

   // student progress report strings
   protected static final String STU_PROGRESS_TITLE = "Individual Student Progress Report";

   // unit summary report strings
   protected static final String UNIT_SUMMARY_TITLE = "Unit Summary Report";

   // common message for mal-formed data.
   protected static final String BAD_STUDENT_DATA = " * Some student data was missing or malformed.";
   /**
    * BAD_STUDENT_DATA_PLAIN is the HTML-free twin with a trailing newline. The _PLAIN suffix marks
    * text for non-HTML output throughout this block.
    */
   protected static final String BAD_STUDENT_DATA_PLAIN = BAD_STUDENT_DATA + "\n";

   /**
    * COMPLETED_STR is private, so other classes see it only through COMPLETED_FLAG and
    * COMPLETED_FLAG_PLAIN. Editing its wording updates both at once.
    */
   private static final String COMPLETED_STR  = "Student has completed the curriculum.";
   /**
    * The HTML flag bolds the letter C, while the plain flag pads it with spaces and ends with a
    * newline.
    */
   protected static final String COMPLETED_FLAG = " <B>C</B> " + COMPLETED_STR;
   protected static final String COMPLETED_FLAG_PLAIN = "  C   " + COMPLETED_STR + "\n";

   // string and symbols to denote how units are determined to have been completed.
   protected static final String HOW_TO_COUNT_UNITS_SYMBOL = "<B>&nbsp;&nbsp;*&nbsp;&nbsp;&nbsp;&nbsp;:</B>";
   /**
    * The HTML string marks completed with <i> tags. The plain string uses quotes and breaks the
    * line itself.
    */
   protected static final String HOW_TO_COUNT_UNITS_STRING =
               "Units are counted <i>completed</i> only when the student graduates " +
               "or is promoted from every section in the unit.";
   /**
    * The second plain line starts with seven spaces, matching the seven characters of " *  :  ",
    * so the wrapped text lines up under the first.
    */
   protected static final String HOW_TO_COUNT_UNITS_STRING_PLAIN =
               " *  :  Units are counted as 'completed' only when the student graduates\n" +
               "       or is promoted from every section in the unit.";

   // string and symbol to denote how curriculum progress should be used.
   protected static final String GRAND_TOTAL_PROBLEMS_SYMBOL = "<B>&nbsp;&nbsp;*&nbsp;&nbsp;&nbsp;&nbsp;:</B>";
   /**
    * The GTP pieces are private and exist only to be combined into the two GRAND_TOTAL_PROBLEMS
    * strings below.
    */
   private static final String GTP_1 = "Curriculum progress is a better measure of student performance ";
   private static final String GTP_2 = "and mastery of skills than the total problem completion count.";
   private static final String GTP_3 = "The number of problems a student encounters can vary greatly ";
   private static final String GTP_4 = "depending upon the rate at which the student attains skill mastery.";
   /**
    * The HTML string joins the four pieces directly. The plain string prefixes *  :  and places a
    * newline between each piece.
    */
   protected static final String GRAND_TOTAL_PROBLEMS_STRING = GTP_1+GTP_2+GTP_3+GTP_4;
   protected static final String GRAND_TOTAL_PROBLEMS_STRING_PLAIN =
               "*  :  "+GTP_1+"\n"+GTP_2+"\n"+GTP_3+"\n"+GTP_4;

   // symbols and strings to denote various flags displayed in the student report.
   protected static final String PROMOTED_SYMBOL = "<B>&nbsp;&nbsp;P&nbsp;&nbsp;&nbsp;:</B>";
   /**
    * Each legend symbol holds one bold letter padded with &nbsp; entities and followed by a colon.
    * It pairs with the *_STRING text on the next line.
    */
   protected static final String PROMOTED_STRING = "Student was promoted; skills may not have been completely mastered.";

   /**
    * The R symbol and its string form the legend row for a changed curriculum position.
    */
   protected static final String RELOCATED_SYMBOL = "<B>&nbsp;&nbsp;R&nbsp;&nbsp;&nbsp;:</B>";
   protected static final String RELOCATED_STRING = "Student's position within the curriculum was changed.";

   /**
    * The B symbol and its string form the legend row for time inconsistencies.
    */
   protected static final String BAD_DATA_SYMBOL = "<B>&nbsp;&nbsp;B&nbsp;&nbsp;&nbsp;:</B>";
   protected static final String BAD_DATA_STRING = "Time inconsistencies found in student data; time spent may be incorrectly reported.";

   /**
    * REAL_BAD_DATA_SYMBOL is only a non-breaking space, so its legend row shows no letter before
    * its text.
    */
   protected static final String REAL_BAD_DATA_SYMBOL = "&nbsp;";
   protected static final String REAL_BAD_DATA_STRING = "Some data was missing or malformed.";

   /**
    * NO_HISTORY_STRING is public, unlike the protected report strings around it, so any class can
    * use it.
    */
   public static final String NO_HISTORY_STRING = "No Student History during this time period.";

   // skills report strings
   protected static final String SK_1 = "NOTE: This report should be used as a guide to show areas where students ";
   /**
    * SK_1 and SK_2 end with a space and SK_3 ends with a period. Concatenated in order, they read
    * as one continuous note.
    */
   protected static final String SK_2 = "may need some additional attention and help. It is not intended that students ";
   protected static final String SK_3 = "be moved back to sections in the curriculum where they have unmastered skills.";

   // color of blank rows in HTML report markup
   protected static final String HTML_REPORT_BLANKROW_COLOR =  "#FFFFFF";

   /**
    * DET_STUD_REPORT_NOTES and DET_STUD_REPORT_TOTALSUMMARY are uppercase headings with no &nbsp;
    * indent, unlike the labels below.
    */
   protected static final String DET_STUD_REPORT_NOTES = "NOTES:";
   protected static final String DET_STUD_REPORT_TOTALSUMMARY = "TOTAL SUMMARY";
   /**
    * The leading &nbsp; indents these labels in HTML; anywhere else it shows as literal text.
    */
   protected static final String DET_STUD_REPORT_COMP_UNITS = "&nbsp;Completed Units:";
   /**
    * The three labels end with a colon, so the value printed after them reads as a label and value
    * pair.
    */
   protected static final String DET_STUD_REPORT_TOTAL_PROBS = "&nbsp;Total Problems:";
   protected static final String DET_STUD_REPORT_TOTAL_TIME = "&nbsp;Total Time:";

   // strings used in the common portion of a number of the HTML reports.
   protected static final String HTML_COMMON_HEADING_STUDENT = "Student:";
   /**
    * Both common headings end with a colon for a following value. The completion heading is a full
    * message and takes no value.
    */
   protected static final String HTML_COMMON_HEADING_CURRENT = "Current Unit:";
   protected static final String HTML_COMMON_HEADING_COMPLETE = "Curriculum completed !!!";

   // string displayed in identified-skills report when the student has mastered all skills.
   public static final String NO_UNMASTERED_SKILLS = "No Unmastered Skills to Report";
}
