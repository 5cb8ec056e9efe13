package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.RemoveCustomCurriculum_R;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** 
 * Class to handle the REMOVE_CUST_CURRICULUM message.
 */
class RemoveCustomCurriculum extends LMS_MessageHandler
{
  /* (non-Javadoc)
   * @see cl.LMS.server.LMS_MessageHandler#toDebugString()
   */
  @Override
  protected String toDebugString() {
    return toDebugString_School(true);
  }

  /* (non-Javadoc)
   * @see cl.LMS.server.LMS_MessageHandler#handleMessage()
   */
  @Override
    protected LMS_Response handleMessage()
    {
      // Parameters are checked before a write transaction is taken, so a rejected request opens
      // none.
      LMS_InvalidParam param = checkSchoolCurriculum();
      if (param != null)
      {
    	  return new RemoveCustomCurriculum_R(message_type_d, param);
      }
      // set up database access
      CL_School school;
      CL_Curriculum new_cust_curriculum;
      ILMS_Transaction trans = transaction_handler_d.getWriteTransaction();
      try
      {
          trans.startTransaction();

          // pull in the school information from the database
          school = roster_manager_d.loadSchool(trans, school_id_d);

          // load the curriculum information from the database
          new_cust_curriculum = curriculum_manager_d.loadCurriculum(trans, curriculum_id_d);
          
      	// With no licenses, nothing is removed and the curriculum is kept, yet the transaction
      	// still commits and success is reported.
      	List <CL_CurriculumLicense> licenses = school.getCurriculaLicenses();
      	if(licenses==null || licenses.size()==0) {
      		
      	}
      	else {
      		// Remove the curriculum from the school's licenses
      		CL_School.State state = new CL_School.State();
      		// The school update and the curriculum deletion share one write transaction, so they
      		// commit together at the end or are aborted together on an LMS_Exception.
      		state.addSchoolCurricula(CL_CurriculumLicense.removeCurriculum(licenses, new_cust_curriculum));
      		roster_manager_d.updateSchool(trans, school, state, false);
      		
      		// Also must delete the curriculum file!!
      		curriculum_manager_d.deleteCustomCurriculum(trans, new_cust_curriculum);
      	}
      
      }
      catch (LMS_Exception lmse)
      {
        trans.abortTransaction();
        transaction_handler_d.releaseTransaction(trans);
        trans=null;
        return new RemoveCustomCurriculum_R(message_type_d, lmse);
      }

      trans.commitTransaction();
      transaction_handler_d.releaseTransaction(trans);
      return new RemoveCustomCurriculum_R(message_type_d, null);
      
   }
    
    /* (non-Javadoc)
     * @see cl.LMS.server.LMS_MessageHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName, String qname, Attributes attributes) throws SAXException {

      // read the IDs from the attributes and set the values appropriately.
      contents_d.reset();

      // Each element supplies one id; both ids are expected before handleMessage runs. Other
      // elements are logged and skipped.
      if (qname.equals("LMS:Curriculum")) {
        curriculum_id_d = attributes.getValue("id");      	
      } else if (qname.equals("LMS:School")) {
        school_id_d = attributes.getValue("id");
      } else {
        Logger.log("RemoveCustomCurricula MESSAGE ERROR!  ignoring unexpected element [" + qname +"]");
      }
    }  
  
}
