package cl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * CL_School
 *
 * A school: name and address, status, preferences, the password policies of its instructors
 * and students, and its curriculum licenses. A null license list means the school may use every
 * curriculum; otherwise only curricula with an unexpired license. The school is deactivated when
 * its status is "INACTIVE" or "DEACTIVATED" (any case); the preference "deactivation_msg" holds
 * the text shown then. Equality is by id.
 */

public class CL_School implements CL_ClassEntity
{
	private static final String DEACTIVATION_MSG_PREF = "deactivation_msg";

	/** The school's fields; null means unset. A set preference or license list replaces the school's. */
	public static class State
	{
		String school_name_d;
		String school_address_d;
		String school_city_d;
		String school_state_d;
		String school_zip_d;
		String school_district_d;
		String status_d;
		String license_warning_d;
		Properties preferences_d;
		CL_PasswordPolicy instructor_policy_d;
		CL_PasswordPolicy student_policy_d;
		List licenses_d;

		public State()
		{
		}

		public void setSchoolName(String name)		{ school_name_d = name; }
		public void setSchoolAddress(String address)	{ school_address_d = address; }
		public void setSchoolCity(String city)		{ school_city_d = city; }
		public void setSchoolState(String state)	{ school_state_d = state; }
		public void setSchoolZip(String zip)		{ school_zip_d = zip; }
		public void setSchoolDistrict(String district)	{ school_district_d = district; }
		public void setStatus(String status)		{ status_d = status; }
		public void setLicenseWarningMessage(String msg) { license_warning_d = msg; }
		public void setInstructorPasswordPolicy(CL_PasswordPolicy p) { instructor_policy_d = p; }
		public void setStudentPasswordPolicy(CL_PasswordPolicy p) { student_policy_d = p; }

		public String getSchoolName()			{ return school_name_d; }
		public String getSchoolAddress()		{ return school_address_d; }
		public String getSchoolCity()			{ return school_city_d; }
		public String getSchoolState()			{ return school_state_d; }
		public String getSchoolZip()			{ return school_zip_d; }
		public String getSchoolDistrict()		{ return school_district_d; }
		public String getStatusString()			{ return status_d; }
		public String getLicenseWarningMessage()	{ return license_warning_d; }
		public Properties getSchoolPreferences()	{ return preferences_d; }
		public CL_PasswordPolicy getInstructorPasswordPolicy() { return instructor_policy_d; }
		public CL_PasswordPolicy getStudentPasswordPolicy() { return student_policy_d; }
		/** List of CL_CurriculumLicense, or null */
		public List getLicensedCurricula()		{ return licenses_d; }

		public void addSchoolPreference(String attribute, String value)
		{
			if (preferences_d == null)
				preferences_d = new Properties();
			preferences_d.setProperty(attribute, value);
		}

		public void addSchoolCurriculum(CL_CurriculumLicense license)
		{
			if (licenses_d == null)
				licenses_d = new ArrayList();
			licenses_d.add(license);
		}

		/** adds the licenses of the list; sets the (possibly empty) license list */
		public void addSchoolCurricula(List licenses)
		{
			if (licenses_d == null)
				licenses_d = new ArrayList();
			licenses_d.addAll(licenses);
		}
	}

	private String id_d;
	private State state_d = new State();

	private CL_School(String id)
	{
		id_d = id;
	}

	/** a school known by its id only */
	public static CL_School create(String id)
	{
		return new CL_School(id);
	}

	public static CL_School create(String id, State state)
	{
		CL_School school = new CL_School(id);
		if (state != null)
			school.mergeUpdates(state);
		return school;
	}

	/** copies the fields set in state */
	public void mergeUpdates(State s)
	{
		if (s.school_name_d != null) state_d.school_name_d = s.school_name_d;
		if (s.school_address_d != null) state_d.school_address_d = s.school_address_d;
		if (s.school_city_d != null) state_d.school_city_d = s.school_city_d;
		if (s.school_state_d != null) state_d.school_state_d = s.school_state_d;
		if (s.school_zip_d != null) state_d.school_zip_d = s.school_zip_d;
		if (s.school_district_d != null) state_d.school_district_d = s.school_district_d;
		if (s.status_d != null) state_d.status_d = s.status_d;
		if (s.license_warning_d != null) state_d.license_warning_d = s.license_warning_d;
		if (s.preferences_d != null) state_d.preferences_d = (Properties) s.preferences_d.clone();
		if (s.instructor_policy_d != null) state_d.instructor_policy_d = s.instructor_policy_d;
		if (s.student_policy_d != null) state_d.student_policy_d = s.student_policy_d;
		if (s.licenses_d != null) state_d.licenses_d = new ArrayList(s.licenses_d);
	}

	public Object getId()
	{
		return id_d;
	}

	public void setId(String id)
	{
		id_d = id;
	}

	/** the school's own state holding all its fields */
	public State getInternalState()
	{
		return state_d;
	}

	/** List of CL_CurriculumLicense; null = every curriculum allowed */
	public List getCurriculaLicenses()
	{
		return state_d.licenses_d;
	}

	public CL_PasswordPolicy getInstructorPasswordPolicy()
	{
		return state_d.instructor_policy_d;
	}

	public CL_PasswordPolicy getStudentPasswordPolicy()
	{
		return state_d.student_policy_d;
	}

	/**
	 * true when the school has licenses and none of them is an unexpired license for the
	 * curriculum; a custom curriculum is also expired while one of its units is in no licensed
	 * curriculum, so a copy never outlives the license of what it copies
	 */
	public boolean isExpiredCurriculum(CL_Curriculum curriculum)
	{
		if (state_d.licenses_d == null)
			return false;
		for (Iterator it = state_d.licenses_d.iterator(); it.hasNext(); )
		{
			CL_CurriculumLicense lic = (CL_CurriculumLicense) it.next();
			if (curriculum.equals(lic.getCurriculum()) && !lic.isExpired())
				return CL_Curriculum.CURRICULUM_CUSTOM.equals(curriculum.getCurriculumTypeString())
					&& !hasLicensedUnits(curriculum);
		}
		return true;
	}

	/** whether each unit of the curriculum is in a curriculum, not custom, with an unexpired license */
	private boolean hasLicensedUnits(CL_Curriculum custom)
	{
		if (custom.getUnits() == null)
			return true;
		for (Iterator units = custom.getUnits().iterator(); units.hasNext(); )
		{
			String unit_id = ((CL_Unit) units.next()).getId().toString();
			boolean licensed = false;
			for (Iterator it = state_d.licenses_d.iterator(); it.hasNext() && !licensed; )
			{
				CL_CurriculumLicense lic = (CL_CurriculumLicense) it.next();
				CL_Curriculum source = lic.getCurriculum();
				licensed = !lic.isExpired() && !CL_Curriculum.CURRICULUM_CUSTOM.equals(source.getCurriculumTypeString())
					&& source.findUnitByID(unit_id) != null;
			}
			if (!licensed)
				return false;
		}
		return true;
	}

	public boolean isSchoolCurrent()
	{
		String status = state_d.status_d;
		return status == null
			|| !(status.equalsIgnoreCase("INACTIVE") || status.equalsIgnoreCase("DEACTIVATED"));
	}

	public String getDeactivationMessage()
	{
		return (state_d.preferences_d == null) ? null
			: state_d.preferences_d.getProperty(DEACTIVATION_MSG_PREF);
	}

	public boolean equals(Object o)
	{
		return (o instanceof CL_School) && Objects.equals(id_d, ((CL_School) o).id_d);
	}

	public int hashCode()
	{
		return Objects.hashCode(id_d);
	}
}
