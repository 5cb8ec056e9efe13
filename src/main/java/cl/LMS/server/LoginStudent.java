/*
 * Serves a student-login message. startElement records the school, login and password fields, plus
 * an optional flag asking for student locks. handleMessage then opens one write transaction and
 * validates the credentials, refuses a locked student when asked, and sorts the student's
 * curricula. It also refuses disabled logins or accounts, then updates the student record and
 * commits. Every refusal aborts and releases the transaction and returns a LoginStudent_R carrying
 * the exception. Success returns the student, a password status and the active and inactive
 * curriculum lists.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_CompletedCurriculum;
import cl.LMS.exception.LMS_DataError;
import cl.LMS.exception.LMS_DisabledAccount;
import cl.LMS.exception.LMS_DisabledLogin;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidLogin;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_InvalidPassword;
import cl.LMS.exception.LMS_InvalidPasswordContent;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_NoEligibleCurriculum;
import cl.LMS.exception.LMS_NotInCurriculum;
import cl.LMS.exception.LMS_StudentLockException;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.LoginStudent_R;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Encryption;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class LoginStudent extends LMS_MessageHandler
{
    /**
     * Set from the check_student_locks attribute. When true, an existing lock refuses the login,
     * and a successful login sets a new lock in the same transaction.
     */
    private boolean check_student_lock_d =                false;
    /**
     * Filled during handleMessage. Only the active and inactive lists go back in a successful
     * response; the expired and completed lists serve only to pick the error when nothing is
     * active.
     */
    private List        active_curricula_d =  new ArrayList();
    private List        inactive_curricula_d =  new ArrayList();
    private List        expired_curricula_d =  new ArrayList();
    private List        completed_curricula_d =  new ArrayList();


    /**
     * Extends the inherited school text with the login and a closing parenthesis.
     */
    protected String toDebugString()
    {
        StringBuffer toDebugString = new StringBuffer(toDebugString_School(false));

        toDebugString.append(", login=");
        toDebugString.append(login_d);

        toDebugString.append(")");

        return toDebugString.toString();
    }
    




    protected LMS_Response handleMessage()
    {
        // A non-null result returns before any transaction is opened, so nothing needs aborting.
        LMS_InvalidParam invalid_param = checkSchoolLoginPassword("Student Login", null, false);
        if (invalid_param != null)
            return new LoginStudent_R(message_type_d, null, null, null, null, invalid_param);

        
        CL_Student.State new_state = new CL_Student.State();
        
        // A write transaction is needed because a successful login updates the student record and
        // may set a lock.
        ILMS_Transaction transaction = transaction_handler_d.getWriteTransaction();
        CL_School school = null;
        CL_Student student = null;
        
        try
        {
            transaction.startTransaction();

            school = roster_manager_d.loadSchool(transaction, school_id_d);
            LMS_InvalidPasswordContent deferred_error = null;
            
            if (password_d != null)
            {
                // The password is lowercased first, so the encryption and the policy check both
                // see lowercase text.
                password_d = password_d.toLowerCase();
                CL_Encryption password_encryption = new CL_Encryption(true);
                
                String encrypted_password = password_encryption.encrypt(password_d);
                
                try
                {
                    CL_PasswordPolicy.checkPasswordPolicy(password_d, login_d, school.getStudentPasswordPolicy());
                }
                catch (LMS_InvalidPasswordContent invalid_password_content)
                {
                    // A policy failure is not returned at once. The password becomes null and
                    // validation still runs, so an invalid-login or invalid-password exception it
                    // throws is reported instead. The policy error comes back only when validation
                    // succeeds.
                    Logger.log("Deferring InvalidPasswordContent error until after other LoginStudent checks...");
                    
                    deferred_error = invalid_password_content;
                    password_d = null;
                    encrypted_password = null;
                }
    
                // In the deferred case this is null, so the state passed to validation carries no
                // password.
                password_d = encrypted_password;
            }
            
            new_state.setSchool(school);
            new_state.setLogin(login_d);
            new_state.setPassword(password_d);

            student = roster_manager_d.validateStudentLogin(transaction, school, new_state);
            
            if (deferred_error != null)
            {
                transaction.abortTransaction();
                transaction_handler_d.releaseTransaction(transaction);
                return new LoginStudent_R(message_type_d, null, null, null, null, deferred_error);
            }
        }
        catch (LMS_InvalidLogin invalid_login)
        {
            transaction.abortTransaction();
            transaction_handler_d.releaseTransaction(transaction);
            transaction = null;
            
            Logger.log("Invalid student login");
            
            return new LoginStudent_R(message_type_d, null, null, null, null, invalid_login);
        }
        catch (LMS_InvalidPassword invalid_password)
        {
            transaction.abortTransaction();
            transaction_handler_d.releaseTransaction(transaction);
            transaction = null;
            
            Logger.log("Invalid student password");
            
            // The description and message are cleared, so the response carries no detail about why
            // the password failed.
            invalid_password.clearDescription();
            invalid_password.setMessage(null);
            
            return new LoginStudent_R(message_type_d, null, null, null, null, invalid_password);
        }
        catch (LMS_Exception lmse)
        {
            transaction.abortTransaction();
            transaction_handler_d.releaseTransaction(transaction);
            Logger.log("Unexpected Exception while validating student login");
            Logger.log(lmse.toString());
            
            return new LoginStudent_R(message_type_d, null, null, null, null, lmse);
        }
        
        
        // A failing lock lookup is swallowed and treated as "no lock". Only a non-null lock
        // timestamp refuses the login.
        if (check_student_lock_d)
        {
            String timestamp = null;

            try { timestamp = roster_manager_d.hasStudentLock(transaction, student); } catch (Exception e) {};
            
            if (timestamp != null)
            {
                Logger.log("Student Lock found");
                transaction.abortTransaction();
                transaction_handler_d.releaseTransaction(transaction);
                
                return new LoginStudent_R(message_type_d, null, null, null, null, new LMS_StudentLockException("Timestamp of lock: " + timestamp));
            }
        }




        try
        {
            LMS_Exception lmse = null;
            
            // A specific curriculum was requested. The request is refused when the student is not
            // enrolled, has completed it, has its flags set to exactly "INACTIVE", or the school
            // reports it expired. Otherwise it becomes the single active curriculum.
            if (curriculum_id_d != null)
            {
                curriculum_d = curriculum_manager_d.loadCurriculum(transaction, curriculum_id_d);

                roster_manager_d.loadStudentPosition(transaction, student, curriculum_d);
                
                CL_StudentStatus ss = student.getStudentStatus(curriculum_d);
                
                if (ss == null)
                    lmse = new LMS_NotInCurriculum(curriculum_d.getCurriculumName());
                else
                {
                    CL_CurriculumFlags cf = ss.getCurriculumFlags();
                    
                    if (ss.completed())
                        lmse = new LMS_CompletedCurriculum(curriculum_d.getCurriculumName());
                    else
                        if (cf.activationStatus.equals("INACTIVE"))
                            lmse = new LMS_NoEligibleCurriculum(curriculum_d.getCurriculumName());
                        else
                            if (school.isExpiredCurriculum(curriculum_d))
                                lmse = new LMS_NoEligibleCurriculum(curriculum_d.getCurriculumName());
                            else
                                active_curricula_d.add(curriculum_d);
                }
            }
            else // sort every curriculum of the student into expired, completed, active or inactive
            {
                // No curriculum was named, so each curriculum the student has a status for is
                // sorted. Expired ones are checked first and get no position load. The rest go to
                // completed, to active when the flag is "ACTIVE" in any case, or else to inactive.
                Iterator i = student.getAllStatus().iterator();
                
                while (i.hasNext())
                {
                    CL_StudentStatus ss = (CL_StudentStatus)i.next();
                    
                    CL_CurriculumFlags cf = ss.getCurriculumFlags();
                    CL_Curriculum cur =  cf.getCurriculum();
                    
                    if (school.isExpiredCurriculum(cur))
                        expired_curricula_d.add(cur);
                    else
                    {
                        roster_manager_d.loadStudentPosition(transaction, student, cur);
                        
                        if (ss.completed())
                            completed_curricula_d.add(cur);
                        else
                            if (cf.activationStatus.equalsIgnoreCase("ACTIVE"))
                                active_curricula_d.add(cur);
                            else
                                inactive_curricula_d.add(cur);
                    }
                    
                }
                
                // Picks the refusal when nothing is active. Only completed curricula give an
                // LMS_CompletedCurriculum with the all-completed message. No curricula at all is
                // only logged, leaving err_str null, so an LMS_NoEligibleCurriculum with a null
                // message follows. Every other mix uses the no-active-curricula message.
                if (active_curricula_d.size() == 0)
                {
                    String err_str = null;
                    
                    if (inactive_curricula_d.size() == 0)
                    {
                        if (completed_curricula_d.size() == 0)
                        {
                            if (expired_curricula_d.size() == 0)
                                Logger.log( "???  there appears to be NO CURRICULA at all -- no active, no inactive, no completed, no expired  ???  for" + student_id_d );
                            else 
                            {
                                err_str = ExceptionKeys.getString("Exception.NoActiveCurricula.message");
                            }
                        }
                        else 
                        {
                            if (expired_curricula_d.size() == 0)
                            {
                            	new LMS_CompletedCurriculum();
                                err_str = ExceptionKeys.getString("Exception.AllCurriculaAreCompleted.message");
                                
                               
                               lmse = new LMS_CompletedCurriculum(err_str);
                            }
                            else
                            {
                                err_str = ExceptionKeys.getString("Exception.NoActiveCurricula.message");
                            }
    
                        }
                    }
                    else // inactive curricula are present
                    {
                        if (completed_curricula_d.size() == 0)
                        {
                            if (expired_curricula_d.size() == 0)
                            {
                                err_str = ExceptionKeys.getString("Exception.NoActiveCurricula.message");
                            }
                            else // inactive and expired curricula are present
                            {
                                err_str = ExceptionKeys.getString("Exception.NoActiveCurricula.message");
                            }
                        }
                        else // inactive, complete curricula are present
                        {
                            if (expired_curricula_d.size() == 0)
                            {
                                err_str = ExceptionKeys.getString("Exception.NoActiveCurricula.message");
                            }
                            else // inactive, complete and expired curricula are present
                            {
                                err_str = ExceptionKeys.getString("Exception.NoActiveCurricula.message");
                            }
                        }
                    }
                    
                    if (lmse == null)
                        lmse = new LMS_NoEligibleCurriculum(err_str);
                }
            }
            
            // Unlike the other refusals, this one also returns the student.
            if (lmse != null)
            {
                transaction.abortTransaction();
                transaction_handler_d.releaseTransaction(transaction);
                
                return new LoginStudent_R(message_type_d, student, null, null, null, lmse);
            }
            

            // The lock is set inside the open transaction, so it is persisted only by the commit
            // at the end.
            if (check_student_lock_d)
                roster_manager_d.setStudentLock(transaction, student);
       }
       
       catch (LMS_DataError dpe)
       {
            Logger.log( "Quietly ignoring data read/parse errors on login -- repair later ");
            Logger.log(dpe.toString());
       }
           
       catch (LMS_NoDataAvailable dnae)
       {
           Logger.log( "Quietly ignoring data errors on login -- repair later ");
           Logger.log(dnae.toString());
       }
       
       catch (LMS_Exception lmse)
       {
           transaction.abortTransaction();
           transaction_handler_d.releaseTransaction(transaction);
           transaction = null;
           
           Logger.log("Some other fatal error on login");
           Logger.log(lmse);
           
           return new LoginStudent_R(message_type_d, null, null, null, null, lmse);
       }
       
       
       // The policy decides from the student's disabled timestamp. The check comes after the
       // curriculum checks, so a curriculum refusal is reported first.
       if ( CL_PasswordPolicy.isLoginDisabled(school.getStudentPasswordPolicy(), student.getLoginDisabledTimestamp()))
       {
           transaction.abortTransaction();
           transaction_handler_d.releaseTransaction(transaction);
           transaction = null;
           return new LoginStudent_R(message_type_d, null, null, null, null, new LMS_DisabledLogin(ExceptionKeys.getString("Exception.DisabledLogin.Student.message")));
       }
       
       // This check uses the student's last-login value from before the update below.
       if ( CL_PasswordPolicy.isAccountDisabled(school.getStudentPasswordPolicy(), student.getLastLogin()))
       {
           transaction.abortTransaction();
           transaction_handler_d.releaseTransaction(transaction);
           transaction = null;
           return new LoginStudent_R(message_type_d, null, null, null, null, new LMS_DisabledAccount(ExceptionKeys.getString("Exception.DisabledAccount.message")));
       }
       
       // Passes updateStudent a state with a null last login and a false disabled timestamp. A
       // failure here is only logged and does not block the login.
       try
       {
           CL_Student.State state_update = new CL_Student.State();
           
           state_update.setLastLogin(null);
           state_update.setLoginDisabledTimestamp(false);
           roster_manager_d.updateStudent(transaction, student, state_update, null);
       }
       catch (LMS_Exception lmse)
       {
           Logger.log("Continueing past unexpected exception trying to update timestamp in instructor : " + lmse.getMessage());
       }
       
       // if we made it to here, the password passed all tests
       String password_status = "PasswordOK";
       
       // An expired password does not refuse the login; it only changes the status sent back to
       // "PasswordChangeRequired".
       if ( CL_PasswordPolicy.hasPasswordExpired(school.getStudentPasswordPolicy(), student.getDatePasswordChanged()))
       {
           password_status = "PasswordChangeRequired";
       }
       
        // The commit persists the student update and any lock set above.
        transaction.commitTransaction();
        transaction_handler_d.releaseTransaction(transaction);
        transaction = null;
       
        return new LoginStudent_R(message_type_d, student, password_status, active_curricula_d, inactive_curricula_d, null);
    }
    




    public void startElement (String uri, String name, String qName, Attributes attrs) throws SAXException
    {
        // The buffered character content is cleared at each element so text from an earlier
        // element does not carry over.
        contents_d.reset();
        
        // Only the element that startSchoolLoginPassword accepts with "LMS:Student" is used.
        // Anything else is logged and ignored.
        if (startSchoolLoginPassword(uri, name, qName, attrs, "LMS:Student"))
        {
           String check_student_lock =     attrs.getValue("check_student_locks");

           if (check_student_lock != null)
           {
               try
               {
                   // Boolean.valueOf gives true only for "true", ignoring case; any other text
                   // gives false. A missing attribute leaves the flag unchanged.
                   check_student_lock_d =     Boolean.valueOf(check_student_lock).booleanValue();
               }
               catch (Exception e)
               {
                   check_student_lock_d =     false;
               }
           }
        }
        
        else
        {
            Logger.log("LOGIN_STUDENT ignoring unexpected element [" + qName + "]");
        }
    }
}
