/*
 * Lists the curricula a school may use and builds an HTML warning about licenses that are expiring
 * or already expired. startElement records the school id, and handleMessage loads the school in a
 * read transaction and walks its curriculum licenses. A school without a license list falls back
 * to every curriculum known to the curriculum manager, with no warning. The reply carries the
 * curricula, the optional warning text and any error.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetAllCurriculaNames_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_School;
import cl.common.exception.ExceptionKeys;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetAllCurriculaNames extends LMS_MessageHandler
{
    protected String toDebugString()
    {
	return toDebugString_School(true);
    }

    protected LMS_Response handleMessage()
    {
	LMS_InvalidParam ivp = checkSchool();
	if (ivp != null) {
	    return new GetAllCurriculaNames_R(message_type_d, null, null, ivp);
	}

	List curricula_list = null;
	StringBuffer warningBuffer = null;

        ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();
	try {
	    transaction.startTransaction();
        // get school license.
        CL_School school = roster_manager_d.loadSchool(transaction, school_id_d);
        // With a license list, even an empty one, the result list is never null, so only the
        // fallback path can end in the no-data reply.
        List school_curriculum_licenses = school.getCurriculaLicenses();
        if(school_curriculum_licenses != null){
            curricula_list = new ArrayList(school_curriculum_licenses.size());
            StringBuffer expiringCurricula = null;
            StringBuffer expiredCurricula = null;
            // loop through licenses, collecting warnings for expiring and expired ones
            for(int i = 0; i < school_curriculum_licenses.size(); i++){
                CL_CurriculumLicense curLicense = (CL_CurriculumLicense) school_curriculum_licenses.get(i);
                // The warning check comes before the expiry check, so a license that meets both
                // counts as expiring. Every license's curriculum is added to the result whichever
                // branch runs.
                if(curLicense.giveLicenseWarning()){
                    // curricula about to expire.
                    if(expiringCurricula == null){
                        expiringCurricula = new StringBuffer();
                        expiringCurricula.append(ExceptionKeys.getString("Exception.RenewLicenseWarningPreamble.message"));
                        expiringCurricula.append("<BR>");
                        expiringCurricula.append("<UL><UL>");
                    }
                    expiringCurricula.append("<LI>");
                    expiringCurricula.append(curLicense.getCurriculum().getCurriculumName());
                    expiringCurricula.append("</LI>");
                }else if(curLicense.isExpired()){
                    // curricula expired
                    if(expiredCurricula == null){
                        expiredCurricula = new StringBuffer();
                        expiredCurricula.append(ExceptionKeys.getString("Exception.ExpiredLicenseWarningPreamble.message"));
                        expiredCurricula.append("<BR>");
                        expiredCurricula.append("<UL><UL>");
                    }
                    expiredCurricula.append("<LI>");
                    expiredCurricula.append(curLicense.getCurriculum().getCurriculumName());
                    expiredCurricula.append("</LI>");
                }
                //else license still active.
                curricula_list.add(curLicense.getCurriculum());
            }
            // The warning is assembled with expired licenses first, then a <BR> and the expiring
            // ones, each group closed by </UL></UL>. For example, one expired and one expiring
            // license give the expired preamble with one list item, a break, the expiring preamble
            // with one item, then the general preamble.
            if(expiredCurricula != null){
                // report expired licenses.
                warningBuffer = expiredCurricula;
                warningBuffer.append("</UL></UL>");
            }
            if(expiringCurricula != null){
                // report about to expire licenses
                if(warningBuffer == null){
                    warningBuffer = expiringCurricula;
                    warningBuffer.append("</UL></UL>");
                }
                else{
                    warningBuffer.append("<BR>");
                    warningBuffer.append(expiringCurricula.toString());
                    warningBuffer.append("</UL></UL>");
                }
            }
            if(warningBuffer != null){
                // if any of the two licenses where added then append the general preamble
                warningBuffer.append("<BR>");
                warningBuffer.append(ExceptionKeys.getString("Exception.LicenseWarningPreamble"));
            }
        }else{
    	    curricula_list = curriculum_manager_d.getAllCurricula(transaction);
        }
	} catch (LMS_Exception e) {
	    transaction.abortTransaction();
	    transaction_handler_d.releaseTransaction(transaction);
	    transaction = null;
            // The error reply carries whatever curricula_list held when the failure happened,
            // which may be null or partly filled.
            LMS_TransactionFailure tf = new LMS_TransactionFailure("Error while loading school curriculum inforamtion.");
            tf.copyErrorCodes(e);
	    return new GetAllCurriculaNames_R(message_type_d, curricula_list, null, tf);
	}

	// Reached only when the fallback getAllCurricula returned null.
	if (curricula_list == null) {
	    transaction.abortTransaction();
	    transaction_handler_d.releaseTransaction(transaction);
	    transaction = null;
	    return new GetAllCurriculaNames_R(message_type_d, null, null, 
					      new LMS_NoDataAvailable());
	}

	transaction.commitTransaction();
	// put transaction back in pool which really opens it and
	// allows it to be reused
	transaction_handler_d.releaseTransaction(transaction);
	return new GetAllCurriculaNames_R(message_type_d, curricula_list, 
            warningBuffer!=null?warningBuffer.toString():null,
            null);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
	contents_d.reset();

	if (qName.equals("LMS:School")) 
	    {
		String id = atts.getValue("id");
		school_id_d = id;
		return;
	    } 
    }


}
