/*
 * Handles an UpdateSchool message, which either updates a school in place or moves it to a new ID
 * given by update_id. startElement builds a CL_School.State from the School element, curriculum
 * licenses, preference pairs and the two password policies. Curricula are loaded during parsing,
 * each in its own read transaction, and a failure is stored in curriculum_exc_d because a SAX
 * callback cannot return a response. handleMessage then checks the required fields and any stored
 * failure. In one write transaction it either updates the loaded school or deletes it and
 * initializes a new school from the same state, and it replies with the resulting school ID as a
 * string.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DuplicateSchool;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.UpdateSchool_R;
import cl.common.CL_CurriculumLicense;
import cl.common.CL_PasswordPolicy;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*******************************************************************************
   class UpdateSchool handler for msg xml
**************************************************************************format
<LMS:UpdateSchool>
<LMS:School	id="string"
					[ update_id = "string" ]
					[ name="string" ]
					[ address="string" ]
					[ city="string" ]
					[ state="string" ]
					[ zip="string" ]
					[ status="string" ]	[/>
</LMS:UpdateSchool>

</LMS:UpdateSchool>
******************************************************************************/
class UpdateSchool extends LMS_MessageHandler
{
	/**
	 * Accumulates every setting from the message; handleMessage passes it whole to either
	 * updateSchool or initializeNewSchool.
	 */
	CL_School.State new_state_d;
	/**
	 * Holds the update_id value; when non-null, the school is recreated under this ID instead of
	 * being updated.
	 */
	String new_school_id_d;
	/**
	 * True only between the start and end of a SchoolPreferences element, so AttValue pairs
	 * outside that block are ignored.
	 */
	boolean in_preferences_d;
	boolean restrict_curricula_d;
	/**
	 * When several curricula fail to load, each new failure overwrites the one stored before it.
	 */
	LMS_Exception curriculum_exc_d; // a listed curriculum that could not be loaded


	/****************************************************************************
		constructor
	****************************************************************************/
	UpdateSchool()
		{
		new_school_id_d = null;
		in_preferences_d = false;
		restrict_curricula_d = false;
		new_state_d = new CL_School.State();
		}
	/****************************************************************************
		toDebugString
	****************************************************************************/
	protected String toDebugString()
		{
		return super.toDebugString_School(true);
		}
	/****************************************************************************
		handle the message
	****************************************************************************/
	protected LMS_Response handleMessage()
		{
		CL_School school_o;
		CL_School reloaded;
		ILMS_Transaction its;

		/*--- verify parameters ---*/
		if (school_id_d == null)
			return new UpdateSchool_R(message_type_d,
				null, new LMS_InvalidParam("School ID"));
		// A school name is required on both the update path and the new-ID path.
		if (new_state_d.getSchoolName() == null)
			return new UpdateSchool_R(message_type_d,
				null, new LMS_InvalidParam("School Name"));
		// A curriculum that failed during parsing stops the request before any write transaction
		// is taken.
		if (curriculum_exc_d != null)
			return new UpdateSchool_R(message_type_d, null, curriculum_exc_d);

		/*--- get a transaction handler ---*/
		its = transaction_handler_d.getWriteTransaction();

		/*--- update the school or create a school with a new school ID ---*/
		school_o = null;
		try	{
			its.startTransaction();

			// The current school is loaded first on both paths; if it cannot be loaded, the catch
			// below returns the error.
			CL_School old_school =
				roster_manager_d.loadSchool(its, school_id_d);
			if (new_school_id_d != null)
				{
				Logger.log("UpdateSchool :  new school ID ");

				/*-- Confirm that we are not creating a duplicate school --*/
				try {
					// Looking up the new ID is the duplicate check: LMS_NoDataAvailable means the
					// ID is free, while finding a school ends the request before the delete.
					school_o = roster_manager_d.loadSchool(its, new_school_id_d);
					}
				catch (LMS_NoDataAvailable e)
					{
					school_o = null;
					}
				if (school_o != null)
					throw new LMS_DuplicateSchool();

				/*-- Otherwise, delete old school --*/
				Logger.log("UpdateSchool :  delete old school id ");
				// The old school is deleted before the new one is created. Both steps run in the
				// same transaction, so an LMS_Exception from initializeNewSchool is caught and the
				// abort also covers the delete.
				roster_manager_d.deleteSchool(its, school_id_d);

				/*-- and create new one --*/
				Logger.log("UpdateSchool :  create school w new ID");
				reloaded = roster_manager_d.initializeNewSchool(its,
					new_school_id_d, new_state_d);
				}
			else	{
				reloaded = roster_manager_d.updateSchool(its,
								old_school, new_state_d, true);
				}
			}
		catch (LMS_Exception e)
			{
			// On failure the transaction is aborted and released before the error response is
			// built.
			its.abortTransaction();
			transaction_handler_d.releaseTransaction(its);
			its = null;
			return new UpdateSchool_R(message_type_d, null, e);
			}
		its.commitTransaction();

		/*--- release the transaction handler ---*/
		transaction_handler_d.releaseTransaction(its);
		its = null;

		/*--- return ---*/
		if (reloaded.getId() != null)
			{
			// The ID is sent back in string form. When getId returns null, the response below
			// reports a transaction failure even though the changes are already committed.
			String sid = reloaded.getId().toString();
			return new UpdateSchool_R(message_type_d, sid, null);
			}
		return new UpdateSchool_R(message_type_d, null,
			new LMS_TransactionFailure("No School ID assigned"));
		}
	/****************************************************************************
		startElement
	****************************************************************************/
	public void startElement (String  namespaceURI,
		String localName, String qName, Attributes atts)
		throws SAXException
		{
		contents_d.reset();
		if (qName.equals("LMS:School"))
			{
			// Every School attribute is copied, including absent ones, so these setters may
			// receive null.
			school_id_d = atts.getValue("id");
			new_school_id_d = atts.getValue("update_id");
			new_state_d.setSchoolName(atts.getValue("name"));
			new_state_d.setSchoolAddress(atts.getValue("address"));
			new_state_d.setSchoolCity(atts.getValue("city"));
			new_state_d.setSchoolState(atts.getValue("state"));
			new_state_d.setSchoolZip(atts.getValue("zip"));
			new_state_d.setSchoolDistrict(atts.getValue("district"));
			new_state_d.setStatus(atts.getValue("status"));
			// Only the exact, case-sensitive string "true" sets the flag; any other value leaves
			// it false.
			String tf = atts.getValue("restrict_curricula");
			if ((tf != null) && tf.equals("true"))
				restrict_curricula_d = true;
			}
		else if (qName.equals("LMS:SchoolCurriculum"))
			{
			String crc_id = atts.getValue("curriculum_id");
			String license = atts.getValue("license_type");
			String seats = atts.getValue("seat_count");
			String s_date = atts.getValue("start_date");
			String e_date = atts.getValue("end_date");
			// A SchoolCurriculum element without a curriculum_id is skipped without logging.
			if (crc_id != null)
				{
				CL_CurriculumLicense lic_o;
				// Each curriculum element opens its own read transaction, which the finally block
				// commits and releases whether or not loading succeeds.
				ILMS_Transaction ct = transaction_handler_d.getReadTransaction();
				try	{
					lic_o = CL_CurriculumLicense.createLicense(
						 curriculum_manager_d.loadCurriculum(ct, crc_id),
							license, seats, s_date, e_date);
					new_state_d.addSchoolCurriculum(lic_o);
					}
				catch (LMS_Exception e)
					{
					// The failure is logged and stored for handleMessage. Returning skips only
					// this license, and parsing continues with later elements.
					Logger.log("SERVER:  Unable to load curriculum " + crc_id);
					curriculum_exc_d = e;
					return;
					}
				finally
					{
					ct.commitTransaction();
					transaction_handler_d.releaseTransaction(ct);
					ct = null;
					}
				}
			}
		else if (qName.equals("LMS:AttValue"))
			{
			String att = atts.getValue("attribute");
			String val = atts.getValue("value");
			// A pair counts only inside SchoolPreferences and only when both attribute and value
			// are present; otherwise it is logged and dropped.
			if (in_preferences_d && att != null && val != null)
				new_state_d.addSchoolPreference(att, val);
			else Logger.log("Ignoring malformed school preference att-value " +
							att + " --- " + val);
			}
		else if (qName.equals("LMS:SchoolPreferences"))
			in_preferences_d = true;
		else if (qName.equals("LMS:InstructorPasswordPolicy")
					|| qName.equals("LMS:StudentPasswordPolicy"))
			{
			// Boolean.valueOf yields true only for "true" in any letter case, so a missing
			// require_alpha_numeric or dictionary_check becomes false; the numeric settings are
			// passed as raw strings.
			CL_PasswordPolicy p_o = CL_PasswordPolicy.create(
				Boolean.valueOf(atts.getValue("require_alpha_numeric")),
				atts.getValue("minimum_length"),
				atts.getValue("password_lifespan"),
				atts.getValue("login_failure_threshold"),
				Boolean.valueOf(atts.getValue("dictionary_check")),
				atts.getValue("inactivity_limit"),
				atts.getValue("disable_duration"));
			// Both policy element names reach this block, so any name that does not match the
			// instructor policy is stored as the student policy.
			if (qName.equalsIgnoreCase("LMS:InstructorPasswordPolicy"))
				new_state_d.setInstructorPasswordPolicy(p_o);
			else
				new_state_d.setStudentPasswordPolicy(p_o);
			}
		else Logger.log("UpdateSchool MESSAGE ERROR!  ignoring unexpected " +
								"element [" + qName + "]");
		}
	/****************************************************************************
		endElement
	****************************************************************************/
	public void endElement (String uri, String localName, String qName)
		{
		// Clearing the flag here is what confines AttValue handling to the preferences block.
		if (qName.equals("LMS:SchoolPreferences"))
			in_preferences_d = false;
		}
}
