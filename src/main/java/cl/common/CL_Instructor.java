package cl.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * CL_Instructor
 *
 * An instructor of a school. The password is kept as CL_Encryption gives it. The privilege
 * "ADMIN" or "DEVELOPER" (any case) marks administrators and developers, whom the login skips
 * the inactivity and password-age checks for. Equality is by id.
 */

public class CL_Instructor implements CL_ClassEntity
{
	/** The instructor's fields; null means unset. */
	public static class State
	{
		String first_name_d;
		String last_name_d;
		String login_d;
		String password_d;
		String privilege_d;
		String password_status_d;
		CL_School school_d;
		Date last_login_d;
		Date login_disabled_d;
		boolean login_disabled_set_d = false;
		Date password_changed_d;
		List class_list_d;

		public State()
		{
		}

		public void setFirstName(String name)		{ first_name_d = name; }
		public void setLastName(String name)		{ last_name_d = name; }
		public void setLogin(String login)		{ login_d = login; }
		public void setPassword(String password)	{ password_d = password; }
		public void setPrivilege(String privilege)	{ privilege_d = privilege; }
		/** "PasswordOK" or "PasswordChangeRequired" */
		public void setPasswordStatus(String status)	{ password_status_d = status; }
		public void setSchool(CL_School school)		{ school_d = school; }
		public void setDatePasswordChanged(Date date)	{ password_changed_d = date; }
		/** List of CL_Class; replaces the instructor's */
		public void setClassList(List classes)		{ class_list_d = classes; }

		/** null = now */
		public void setLastLogin(Date date)
		{
			last_login_d = (date == null) ? new Date() : date;
		}

		/** true = disabled from now on, false = not disabled */
		public void setLoginDisabledTimestamp(boolean disable)
		{
			setLoginDisabledTimestamp(disable ? new Date() : null);
		}

		/** the time the login was disabled, null = not disabled */
		public void setLoginDisabledTimestamp(Date date)
		{
			login_disabled_d = date;
			login_disabled_set_d = true;
		}

		public String getFirstName()			{ return first_name_d; }
		public String getLastName()			{ return last_name_d; }
		public String getLogin()			{ return login_d; }
		public String getPassword()			{ return password_d; }
		public String getPrivilege()			{ return privilege_d; }
		public CL_School getSchool()			{ return school_d; }
	}

	private String id_d;
	private State state_d = new State();

	private CL_Instructor(String id)
	{
		id_d = id;
	}

	/** an instructor known by its id only */
	public static CL_Instructor create(String id)
	{
		return new CL_Instructor(id);
	}

	public static CL_Instructor create(String id, State state)
	{
		CL_Instructor instructor = new CL_Instructor(id);
		if (state != null)
			instructor.mergeUpdates(state);
		return instructor;
	}

	/** copies the fields set in s */
	public void mergeUpdates(State s)
	{
		if (s.first_name_d != null) state_d.first_name_d = s.first_name_d;
		if (s.last_name_d != null) state_d.last_name_d = s.last_name_d;
		if (s.login_d != null) state_d.login_d = s.login_d;
		if (s.password_d != null) state_d.password_d = s.password_d;
		if (s.privilege_d != null) state_d.privilege_d = s.privilege_d;
		if (s.password_status_d != null) state_d.password_status_d = s.password_status_d;
		if (s.school_d != null) state_d.school_d = s.school_d;
		if (s.last_login_d != null) state_d.last_login_d = s.last_login_d;
		if (s.login_disabled_set_d) state_d.login_disabled_d = s.login_disabled_d;
		if (s.password_changed_d != null) state_d.password_changed_d = s.password_changed_d;
		if (s.class_list_d != null) state_d.class_list_d = new ArrayList(s.class_list_d);
	}

	public Object getId()				{ return id_d; }
	public void setId(String id)			{ id_d = id; }
	public String getFirstName()			{ return state_d.first_name_d; }
	public String getLastName()			{ return state_d.last_name_d; }
	public String getLogin()			{ return state_d.login_d; }
	/** the encrypted password */
	public String getPassword()			{ return state_d.password_d; }
	public String getPrivilege()			{ return state_d.privilege_d; }
	public String getPasswordStatus()		{ return state_d.password_status_d; }
	public CL_School getSchool()			{ return state_d.school_d; }
	public Date getLastLogin()			{ return state_d.last_login_d; }
	public Date getLoginDisabledTimestamp()		{ return state_d.login_disabled_d; }
	public Date getDatePasswordChanged()		{ return state_d.password_changed_d; }
	/** List of CL_Class, or null */
	public List getClassList()			{ return state_d.class_list_d; }

	public boolean isAdmin()
	{
		return "ADMIN".equalsIgnoreCase(state_d.privilege_d);
	}

	public boolean isDeveloper()
	{
		return "DEVELOPER".equalsIgnoreCase(state_d.privilege_d);
	}

	public boolean equals(Object o)
	{
		return (o instanceof CL_Instructor) && Objects.equals(id_d, ((CL_Instructor) o).id_d);
	}

	public int hashCode()
	{
		return Objects.hashCode(id_d);
	}
}
