/*
 * Handles a request that creates a new school. startElement fills new_state_d from the LMS:School
 * attributes, the curriculum licenses, the preference pairs and the password policies. It uses
 * in_preferences_d, which endElement clears, to tell whether an LMS:AttValue lies inside
 * LMS:SchoolPreferences. Each listed curriculum is loaded in its own read transaction while
 * parsing, and a load failure is kept in curriculum_exc_d. handleMessage validates the id, the
 * name and that failure, then in one write transaction checks that the id is unused and
 * initializes the school, replying with the new id or the fault.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DuplicateSchool;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.CreateNewSchool_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 ** represents the "Create New School" request to the LMS.
 **/
class CreateNewSchool extends LMS_MessageHandler
{
	/**
	 * Collects every school field from parsing and is handed whole to initializeNewSchool.
	 */
	CL_School.State new_state_d = new CL_School.State();
	/**
	 * Overwritten on each failed load, so when several curricula fail only the last error is
	 * reported.
	 */
	LMS_Exception curriculum_exc_d = null; // a listed curriculum that could not be loaded
	/**
	 * True only between the start and end of LMS:SchoolPreferences; outside that span, AttValue
	 * elements are logged and dropped.
	 */
	boolean in_preferences_d = false;
	boolean restrict_curricula_d = false;

	protected String toDebugString()
	{
		return toDebugString_School(true);
	}

        protected LMS_Response handleMessage()
        {
		//Error-checking first, at the top level.
		if (school_id_d == null)
		{
			return new CreateNewSchool_R(message_type_d, null, new LMS_InvalidParam("School ID") );
		}
		if (new_state_d.getSchoolName() == null)
		{
			return new CreateNewSchool_R(message_type_d, null, new LMS_InvalidParam("School Name") );
		}
		// A curriculum that failed to load during parsing fails the whole request before any write
		// transaction is taken.
		if (curriculum_exc_d != null)
			return new CreateNewSchool_R(message_type_d, null, curriculum_exc_d);

		//Now handle the rest.
		ILMS_Transaction transaction = null;
		CL_School school = null;
		LMS_Exception fault = null; // Indicates success!
		transaction = transaction_handler_d.getWriteTransaction();
		try
		{
			transaction.startTransaction();

			//first see if this ID ALREADY exists
			try
			{
				// Only a missing school counts as "no such school"; any other error fails the
				// request. A school that is actually returned counts as a duplicate.
				school = roster_manager_d.loadSchool(transaction, school_id_d); //this will throw if id doesn't exist
			}
			catch (LMS_NoDataAvailable exception) {}
			// The school is non-null only when the load returned one, which means the id is
			// already taken; LMS_DuplicateSchool then takes the same abort path as any other
			// error.
			if (school != null)
				throw new LMS_DuplicateSchool();

			school = roster_manager_d.initializeNewSchool(transaction
					,school_id_d
					,new_state_d);
		}
		catch (LMS_Exception exception)
		{
			transaction.abortTransaction();
			fault = exception;
			// The aborted transaction is also handed back to the handler before the fault is
			// returned.
			transaction_handler_d.releaseTransaction(transaction);
			transaction = null;

			return new CreateNewSchool_R(message_type_d, null, fault);
		}
		transaction.commitTransaction();
		transaction_handler_d.releaseTransaction(transaction);
		transaction = null;

		// A null id after the commit is reported as a transaction failure, not as success.
		if (school.getId() != null)
		{
			String new_id = school.getId().toString();

			return new CreateNewSchool_R(message_type_d, new_id, null );
		}
		else return new CreateNewSchool_R(message_type_d, null, new LMS_TransactionFailure("No School ID assigned"));
	}

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs)
                throws SAXException
        {
                contents_d.reset();
                if (qName.equals("LMS:School"))
                {
			// If the element has no update_id attribute, school_id_d stays null and handleMessage
			// rejects the request.
			school_id_d = attrs.getValue("update_id"); // read from update_id, not id
			new_state_d.setSchoolName(attrs.getValue("name"));
			new_state_d.setSchoolAddress(attrs.getValue("address"));
			new_state_d.setSchoolCity(attrs.getValue("city"));
			new_state_d.setSchoolState(attrs.getValue("state"));
			new_state_d.setSchoolZip(attrs.getValue("zip"));
			new_state_d.setSchoolDistrict(attrs.getValue("district"));
			//If there are restriced curricula, they will be populated in the SchoolCurriculum tag.
			String restrict = attrs.getValue("restrict_curricula");
			// Only the exact lowercase string "true" sets the flag; any other value, or no
			// attribute, leaves it false.
			if ( (restrict != null) && (restrict.equals("true") ) )
				restrict_curricula_d = true;
		}
		else if (qName.equals("LMS:SchoolCurriculum"))
		{
			String cur_id = null;
			cur_id = attrs.getValue("curriculum_id");
			String license_type = attrs.getValue("license_type");
			String seat_count = attrs.getValue("seat_count");
			String start_date = attrs.getValue("start_date");
			String end_date = attrs.getValue("end_date");
			// A SchoolCurriculum element without curriculum_id is skipped with no log entry and no
			// error.
			if (cur_id != null)
			{
				ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();
				try
				{
					CL_Curriculum curric = curriculum_manager_d.loadCurriculum(transaction, cur_id);

					//now create a CurriculumLicense from the info given.
					CL_CurriculumLicense license =
						CL_CurriculumLicense.createLicense(curric
								,license_type
								,seat_count
								,start_date
								,end_date);
					// The license type, seat count and dates were passed to createLicense as raw
					// attribute strings, any of which may be null.
					new_state_d.addSchoolCurriculum(license);
				}
				catch (LMS_Exception lE)
				{
					// A curriculum that cannot be loaded is logged, and the request then fails.
					Logger.log("SERVER:  Unable to load curriculum " + cur_id);
					curriculum_exc_d = lE;
				}
				finally
				{
					transaction.commitTransaction();
					transaction_handler_d.releaseTransaction(transaction);
				}
			}
		}
		else if (qName.equals("LMS:AttValue"))
		{
			String att = attrs.getValue("attribute");
			String val = attrs.getValue("value");
			// An AttValue outside SchoolPreferences, or one missing either attribute, is logged
			// and skipped, so one bad pair does not fail the request.
			if ( !in_preferences_d || (att == null) || (val == null) )
				Logger.log("Ignoring malformed school preference att-value " + att + " --- " + val);
			else
				new_state_d.addSchoolPreference(att, val);
		}
		else if ( qName.equals("LMS:SchoolPreferences") )
			in_preferences_d = true;
		else if (qName.equals("LMS:InstructorPasswordPolicy") || qName.equals("LMS:StudentPasswordPolicy"))
		{
			// Boolean.valueOf gives true only for "true" in any case, so a missing or other value
			// yields false; the numeric limits are passed on as strings.
			CL_PasswordPolicy policy = CL_PasswordPolicy.create(Boolean.valueOf(attrs.getValue("require_alpha_numeric"))
					,attrs.getValue("minimum_length")
					,attrs.getValue("password_lifespan")
					,attrs.getValue("login_failure_threshold")
					,Boolean.valueOf(attrs.getValue("dictionary_check"))
					,attrs.getValue("inactivity_limit")
					,attrs.getValue("disable_duration") );

			// Only the two policy tags reach this branch, so anything that is not the instructor
			// tag is the student policy.
			if (qName.equalsIgnoreCase("LMS:InstructorPasswordPolicy") )
				new_state_d.setInstructorPasswordPolicy(policy);
			else
				new_state_d.setStudentPasswordPolicy(policy);
		}
		else
		{
			Logger.log("CreateNewSchool MESSAGE ERROR!  ignoring unexpected element [" + qName + "]");
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
	{
		// Closing the preferences element ends the window in which AttValue pairs are accepted.
		if ( qName.equals("LMS:SchoolPreferences") )
			in_preferences_d = false;
	}
} //End class CreateNewSchool
