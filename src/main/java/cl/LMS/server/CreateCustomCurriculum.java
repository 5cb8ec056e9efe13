/*
 * Handles a request that creates a custom curriculum for a school. The SAX callbacks in
 * startElement gather the curriculum name, the school id and the units into new_cur_state_d before
 * handleMessage runs, and each listed unit is loaded in its own read transaction during parsing.
 * handleMessage then creates the curriculum in one write transaction. When the school already
 * holds curriculum licenses, it also adds a custom license for the new curriculum to that list.
 * The reply carries the new curriculum id or the fault.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.CreateCustomCurriculum_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_School;
import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 ** represents the "Create Custom Curriculum" request to the LMS.
 **/
class CreateCustomCurriculum extends LMS_MessageHandler
{
	/**
	 * Accumulates the name, the custom type and the loaded units during parsing; handleMessage
	 * passes it whole to createCustomCurriculum.
	 */
	CL_Curriculum.State new_cur_state_d = new CL_Curriculum.State();
	/**
	 * Stays null if no LMS:Curriculum element arrived or it had no name attribute, which lets
	 * handleMessage reject the request.
	 */
	String curriculum_name_d = null; //temp, for error-checking

	protected String toDebugString()
	{
		return toDebugString_School(true);
	}

       /**
        * Loads objects from database as necessary, building
        * response-message text for return to the client.
        **/
        protected LMS_Response handleMessage()
        {
		// Checked before any transaction is taken, so a nameless request does no database work.
		if (curriculum_name_d == null)
		{
			return new CreateCustomCurriculum_R(message_type_d, null, new LMS_InvalidParam("name") );
		}

		ILMS_Transaction     transaction     = null;
		CL_Curriculum        curriculum      = null;
		LMS_Exception        fault           = null; // Indicates success!
		transaction = transaction_handler_d.getWriteTransaction();
		try
		{
			transaction.startTransaction();

			CL_School school = roster_manager_d.loadSchool(transaction, school_id_d);
			curriculum = roster_manager_d.createCustomCurriculum(transaction
					,school
					,new_cur_state_d);

			//Auto-assign the new curriculum to the School IF that school
			//is already restricted to a set of curricula.
			List cur_list = school.getCurriculaLicenses();
			// A null or empty license list means the school is unrestricted and nothing is added,
			// so the new curriculum is licensed automatically only when a restriction already
			// exists.
			if ( (cur_list != null) && (cur_list.size() != 0) )
			{
				CL_School.State school_state = new CL_School.State();
				// The existing licenses are copied into the fresh state first, so the update
				// carries the full list plus the new license and not only the new one.
				school_state.addSchoolCurricula(school.getCurriculaLicenses() );

				CL_CurriculumLicense curriculum_license = CL_CurriculumLicense.createCustomLicense(curriculum);
				school_state.addSchoolCurriculum(curriculum_license);

				// Runs in the same transaction as the creation, so a failure here aborts the new
				// curriculum as well.
				roster_manager_d.updateSchool(transaction, school, school_state, false);
			}
		}
		catch (LMS_Exception exception)
		{
			transaction.abortTransaction();
			fault = exception;
			transaction = null; // Don't need to release those that were aborted.

			return new CreateCustomCurriculum_R(message_type_d, null, fault);
		}
		transaction.commitTransaction();
		transaction_handler_d.releaseTransaction(transaction);
		transaction = null;

		// A null id after a successful commit is still reported to the client as a transaction
		// failure.
		if (curriculum.getId() != null)
		{
			String new_id = curriculum.getId().toString();

			return new CreateCustomCurriculum_R(message_type_d, new_id, null );
		}
		else
		{
			return new CreateCustomCurriculum_R(message_type_d, null,
					new LMS_TransactionFailure("No Curriculum ID assigned"));
		}
	}

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs)
                throws SAXException
        {
                contents_d.reset();
                if (qName.equals("LMS:Curriculum"))
                {
			curriculum_name_d = attrs.getValue("name"); //for error-checking
			new_cur_state_d.setCurriculumName(curriculum_name_d);
			new_cur_state_d.setCurriculumType(CL_Curriculum.CURRICULUM_CUSTOM);
		}
		else if (qName.equals("LMS:School"))
		{
			school_id_d = attrs.getValue("id");
		}
		else if (qName.equals("LMS:Unit"))
		{
			String unit_id = attrs.getValue("id");
			ILMS_Transaction transaction = null;
			// A unit element without an id is skipped without any log entry.
			if (unit_id != null)
			{
				transaction = transaction_handler_d.getReadTransaction();
				try {
					CL_Unit unit = curriculum_manager_d.loadUnit(transaction,
							unit_id);
					new_cur_state_d.addUnit(unit);
				} catch (LMS_Exception lE) {
					Logger
							.log("SERVER:  Unable to load unit " + unit_id);
				} finally {
					transaction.commitTransaction();
					transaction_handler_d.releaseTransaction(transaction);
				}
			}
		}
		else
			Logger.log("CreateCustomCurricula MESSAGE ERROR!  ignoring unexpected element [" + qName + "]");
	}
} //End class CreateCustomCurriculum
