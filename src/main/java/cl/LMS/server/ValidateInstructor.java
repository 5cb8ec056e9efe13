/*
 * Checks an instructor's school, login and password and answers with a ValidateInstructor_R.
 * startElement collects the request as SAX events: school, login and password elements go to the
 * shared handler, and the application name is kept. handleMessage then checks the parameters.
 * Unless the application is TT, it returns early for read-only servers and rejects the login
 * "new". Otherwise it opens one read transaction to load the school and validate the login,
 * rejects disabled logins and inactive accounts, records the login, flags expired passwords, and
 * commits.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DisabledAccount;
import cl.LMS.exception.LMS_DisabledLogin;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidLogin;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.ValidateInstructor_R;
import cl.common.CL_Encryption;
import cl.common.CL_Instructor;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles a request to validate a (school,instructor,login) triplet.
 */
class ValidateInstructor extends LMS_MessageHandler {

    /**
     * Set from the name attribute of an LMS:Application element; stays null when none arrives, so
     * the read-only and "new" checks then apply.
     */
    String app_name_d =null;

    protected String toDebugString () {
	// Starts from the school part given by toDebugString_School(false); a null login or app is
	// appended as the text "null".
	StringBuffer buf = new StringBuffer(toDebugString_School(false));
	buf.append(", login=");
	buf.append(login_d);
	buf.append(", app=");
	buf.append(app_name_d);
	buf.append(")");
	return buf.toString();
    }

    /**
     * do school, instructor, and password validations
     */
    protected LMS_Response handleMessage() {
      // A null result means the school, login and password parameters passed; anything else is
      // returned as the response's error with no instructor.
      LMS_InvalidParam invalid_param = checkSchoolLoginPassword
                ("Instructor Login","Instructor Password", true);

      if (invalid_param != null)
        return new ValidateInstructor_R(message_type_d,null,null,invalid_param);

      //If the application is TT, the read-only and "new" login checks are skipped.
      if (!(app_name_d != null && app_name_d.equalsIgnoreCase("TT"))) {
        //read-only versions of the server skip instructor retrieval
       if (Boolean.getBoolean("READ_ONLY")) {
           // Read-only mode builds the instructor from the login alone, with no transaction and no
           // password check.
           CL_Instructor instructor = CL_Instructor.create(login_d);
           return new ValidateInstructor_R
            (message_type_d,instructor,null,null);
       }
       
       // The comparison ignores case, so "NEW" or "New" is rejected too.
       if (login_d.equalsIgnoreCase("new"))
          return new ValidateInstructor_R
           (message_type_d,null,null,new LMS_InvalidLogin());
      }

        // encrypt password -- compare to database
        CL_Encryption encryption = new CL_Encryption(true);
        // The stored password is compared in encrypted form, so only the encrypted value goes into
        // the state passed to validateInstructorLogin.
        String encrypted_password = encryption.encrypt(password_d);

        // Stays null on the success path and is passed into the final response as its error.
        LMS_Exception exception           = null;
        String        password_message   = null;
        CL_Instructor.State state = new CL_Instructor.State();
        state.setLogin(login_d);
        state.setPassword(encrypted_password);

        // Every return after this point either aborts this transaction or commits it and releases
        // it.
        ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

        CL_School school = null;
        CL_Instructor instructor;

        try {
          // Get School Object
          transaction.startTransaction();
          school = roster_manager_d.loadSchool(transaction,school_id_d);
          state.setSchool(school);

          // Validate Instructor
          instructor = roster_manager_d.validateInstructorLogin
                                    (transaction, school, state, app_name_d);
        } catch (LMS_Exception e) {
          String error_message = "Failed login attempt:  " + login_d;
          // The failed attempt is logged through the same transaction just before it is aborted.
          roster_manager_d.logError(transaction, school_id_d, error_message);
          transaction.abortTransaction();
          transaction = null;
          return new ValidateInstructor_R(message_type_d,null,null, e);
        }

	// This check runs before the last-login update, so a rejected login aborts without recording
	// the attempt as a login.
	if (CL_PasswordPolicy.isLoginDisabled
                        (school.getInstructorPasswordPolicy(),
                         instructor.getLoginDisabledTimestamp())) {
           String error_message = "Login attempt on temporarily disabled login :  "
                                                                  + login_d;
           roster_manager_d.logError(transaction, school_id_d, error_message);
           transaction.abortTransaction();
           transaction = null;
           return new ValidateInstructor_R(message_type_d,null,null,
      new LMS_DisabledLogin(ExceptionKeys.getString("Exception.DisabledLogin.Instructor.message")));
	}

	// Validate Instructor Account for disabling if applicable
        if (! instructor.isAdmin() && ! instructor.isDeveloper()) {
          // Admins and developers are exempt from both the inactivity check and the
          // password-expiry check below.
          if (CL_PasswordPolicy.isAccountDisabled
                        (school.getInstructorPasswordPolicy(),
                                                instructor.getLastLogin())) {
             String error_message = "Login attempt on disabled account:  "
                                                                 + login_d;
             roster_manager_d.logError(transaction, school_id_d, error_message);
             transaction.abortTransaction();
             transaction = null;

             return new ValidateInstructor_R(message_type_d,null,null,
      new LMS_DisabledAccount(ExceptionKeys.getString("Exception.DisabledAccount.message")));
          }
        }

        // Update last login
        try {
          // A fresh State carries only these two changes to updateInstructor. A failure is only
          // logged, so the login still succeeds.
          CL_Instructor.State update = new CL_Instructor.State();
          update.setLastLogin(null);
          update.setLoginDisabledTimestamp(false);
          roster_manager_d.updateInstructor(transaction, instructor, update, null);
        } catch (LMS_Exception e) {
          Logger.log("Continueing past unexpected exception trying "
                              +"to update timestamp in instructor : " 
                              + e.getMessage());
        }
              
        // An expired password changes only this message: the instructor is still returned and the
        // transaction still commits.
        password_message = "PasswordOK";
        // Check Instructor password for expiration if applicable
        if (! instructor.isAdmin() && ! instructor.isDeveloper()) {
          if (CL_PasswordPolicy.hasPasswordExpired
                        (school.getInstructorPasswordPolicy(),
                             instructor.getDatePasswordChanged()))
          {
              password_message = "PasswordChangeRequired";
              String error_message = "Password change required:  "
                                                                  + login_d;
              roster_manager_d.logError(transaction, school_id_d, error_message);
          }
       }

        // Only this success path commits, so the login update and any password-change log entry
        // are kept only here.
        transaction.commitTransaction();
        transaction_handler_d.releaseTransaction(transaction);
        transaction = null;

        return new ValidateInstructor_R
                (message_type_d,instructor,password_message,exception);
    }

    /**
     * SAX handler
     */
    public void startElement(String namespaceURL,
			     String localName,
			     String element_name,
			     Attributes atts)
	throws SAXException {
	// Clears collected text at each element start so content from an earlier element does not
	// carry over.
	contents_d.reset();
        // Returns true when the shared handler has consumed a school, login or password element
        // under the LMS:Instructor tag; nothing more is needed then.
        if (startSchoolLoginPassword
                (namespaceURL,localName,element_name,atts,"LMS:Instructor")) {
       } else if (element_name.equals("LMS:Application")) {
	// getValue gives null when the attribute is missing, which leaves the non-TT checks in force.
	app_name_d = atts.getValue("name");
      } else {
	Logger.log("VALIDATE INSTRUCTOR ERROR! ignoring unexpected element [" +
		   element_name + "]");
      }
    }
}
