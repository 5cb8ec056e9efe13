package cl.LMS.server;

import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.PutTTLog_R;
import cl.common.CL_Instructor;
import cl.common.CL_School;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Save a message to the log file for the specified school and instructor.
 */
class PutTTLog extends LMS_MessageHandler {

    /**
     * Returns a String that gives the information in the message in a format that
     * is readble in the Tutor log.
     */
    protected String toDebugString() {
        // Passing true turns on pretty printing of the school information.
        return this.toDebugString_School(true);
    }

    /**
     * Handles the incomming message by notifying the RosterManager to store the
     * note in the log for the school and instructor.
     *
     * @return  If an error occurs, this handler will return an LMS_Reponse with the
     *      appropriate embedded LMS_Exception, or a response without an exception if
     *      the handler is completely successful.
     */
    protected LMS_Response handleMessage() {
        // The ids must be validated before the objects are built. The note itself is not checked,
        // so a missing note is passed to saveTTLog as it is.
        LMS_InvalidParam err = this.checkInfo();
        if (err != null)
            return new PutTTLog_R(message_type_d, err);

        // The school and instructor are built from their ids alone, without loading them, so an
        // unknown id is not detected here.
        CL_School school = CL_School.create(school_id_d);
        CL_Instructor instructor = CL_Instructor.create(instructor_id_d);

        try {
            // Only LMS_DataWriteError is turned into an error response. Any other exception from
            // the save propagates to the caller.
            roster_manager_d.saveTTLog(school, instructor, note_d);
        }
        catch (LMS_DataWriteError e) {
            return new PutTTLog_R(message_type_d, e);
        }

        // Good.  
        return new PutTTLog_R(message_type_d, null);
    }

    /**
     * Records the school and instructor ids given in the message.
     *
     * @param namespace_URI     The Namespace URI, or the empty string if  the element has no Namespace URI or if
     *      Namespace processing is not being performed.
     * @param local_name        The local name (without prefix), or the empty string if Namespace processing is not
     *      being performed.
     * @param q_name            The qualified name (with prefix), or the empty string if qualified names are not
     *      available.
     * @param attrs             The attributes attached to the element.  If there are no attributes, it shall be an
     *      empty Attributes object.
     */
    public void startElement(String namespace_URI, String local_name, String q_name,
                             Attributes attrs) throws SAXException {
        contents_d.reset();

        // Element names are matched on the qualified name including the LMS: prefix, so a
        // different prefix is ignored.
        if (q_name.equals("LMS:School"))
            school_id_d = attrs.getValue("id");
        else if (q_name.equals("LMS:Instructor"))
            instructor_id_d = attrs.getValue("id");
        else if (q_name.equals("LMS:Note"))
            ;      // noop
        // done in LMS_MessageHandler.
    }

    /**
     * Records the note when its element closes; other elements are passed on to
     * the superclass.
     */
    public void endElement(String namespace_URI, String local_name, String q_name) {
        // endNote returns true when it consumed the element, which here is the note whose text has
        // built up in contents_d. Otherwise the superclass handles the close.
        if (!endNote(namespace_URI, local_name, q_name))
            super.endElement(namespace_URI, local_name, q_name);
    }


    /**
     * Checks to make sure all required info is supplied.  If it is not, then it
     * returns the appropriate LMS_InvalidParam exception.
     */
    private LMS_InvalidParam checkInfo() {
        ////////////////////////////////////////////////////
        // Check for null values on required data
        ////////////////////////////////////////////////////
        if (school_id_d == null)
            return new LMS_InvalidParam("School ID");
        if (instructor_id_d == null)
            return new LMS_InvalidParam("Instructor ID");
        return null;
    }
}
