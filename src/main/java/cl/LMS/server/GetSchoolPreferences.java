/*
 * Returns a school's preference properties together with its instructor and student password
 * policies. The school id comes from an LMS:School element; a null id or a null transaction
 * handler yields an error before any database access. Within a read transaction the school is
 * loaded, and its preferences are loaded only when the school is current. Afterwards three
 * outcomes are checked in order: a deactivated school returns its deactivation message, a current
 * school with no preferences returns the policies plus a no-data error, and otherwise the
 * transaction is committed and everything is returned.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DeactivatedSchool;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_Internal;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.responses.GetSchoolPreferences_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_School;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetSchoolPreferences extends LMS_MessageHandler {

    protected String toDebugString() {
	return toDebugString_School( true );
    } // end toDebugString




    protected LMS_Response handleMessage() {
	
        if (school_id_d == null) {
            return new GetSchoolPreferences_R( message_type_d, school_id_d, null, 
                                               null, null,
                                               new LMS_InvalidParam( "School ID" ) );
        }
		
	LMS_Response return_response = null;
	CL_School school = null;
	Properties properties = null;
        // Checked here because getReadTransaction on the next line is called on this handler.
        if (transaction_handler_d == null ) {
            return new GetSchoolPreferences_R( message_type_d, school_id_d, null, 
                                               null, null,
                                               new LMS_Internal( "No Transaction Handler specified for messages" ) );
        }

	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

	try {
	    transaction.startTransaction();
	    school = roster_manager_d.loadSchool( transaction, school_id_d );
            // Preferences are read only for a current school, so properties stays null for a
            // deactivated one; the deactivation check below must therefore come before the
            // null-properties check, or a deactivated school would be reported as merely having no
            // preferences.
            if (school.isSchoolCurrent()) {
                properties = roster_manager_d.loadSchoolPreferences( transaction, school );
            }
	} catch (LMS_Exception ex) {
	    transaction.abortTransaction();
	    transaction = null;
	    // Any failure while loading, whichever exception it is, is reported as missing school
	    // preferences rather than passed through.
	    return_response =  new GetSchoolPreferences_R( message_type_d, school_id_d, null,
						       null, null,					   
						   new LMS_NoDataAvailable(ExceptionKeys.getString("Exception.NoSchoolPreferences.message")));
	    return return_response;
	}

        if (! school.isSchoolCurrent()) {
            transaction.abortTransaction();
            transaction = null;
            LMS_DeactivatedSchool term_msg = new LMS_DeactivatedSchool( school.getDeactivationMessage() );
	    return_response =  new GetSchoolPreferences_R( message_type_d, school_id_d, null, 
						       null, null,
                                                       term_msg );
            return return_response;
        }
 
	// no preferences in the school / database
	if (properties == null) {
	    // This path still returns both password policies, so the caller gets them even when no
	    // preference properties are stored; the transaction is aborted rather than committed.
	    transaction.abortTransaction();
	    transaction = null;
            
	    return_response =  new GetSchoolPreferences_R( message_type_d, school_id_d, null,
						       school.getInstructorPasswordPolicy(),
						       school.getStudentPasswordPolicy(),						   
						   new LMS_NoDataAvailable(ExceptionKeys.getString("Exception.NoSchoolPreferences.message"))
		);
	    return return_response;
	}


	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );

	return_response =  new GetSchoolPreferences_R( message_type_d, school_id_d, properties,
						       school.getInstructorPasswordPolicy(),
						       school.getStudentPasswordPolicy(),
						   null // no error
	    );

	return return_response;	
    }


    /**
     * Tags we support:
     *    
     *    LMS:School  (object id reference)
     *
     * If new tags are added here then they must be supported in toDebugString()
     *
     */
    public void startElement( String uri, String local_name, String raw_name, Attributes attributes ) 
	throws SAXException {
      contents_d.reset();

      if ( raw_name.equals( "LMS:School" ) ) {
	  school_id_d = attributes.getValue( "id" );
	} // end if

      else {
	  Logger.log( "GET_SCHOOL_PREFERENCES ERROR!  ignoring unexpected element [" + raw_name + "]" );
	} // end else


      return;
    } // end startElement




} // end class
