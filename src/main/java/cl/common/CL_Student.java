/*
 * Holds one student's profile and curriculum statuses. A nested State collects fields, with null
 * meaning unset, and mergeUpdates copies only the set fields onto the student's own State.
 * Statuses are kept in a separate list, where a merged status replaces the one of the same
 * curriculum. Name helpers and compareTo treat null names as empty, while equals and hashCode use
 * only the id.
 */
package cl.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * CL_Student
 *
 * A student of a school with one CL_StudentStatus per curriculum. The password is kept as
 * CL_Encryption gives it ("" = none). Equality is by id; students sort by last name, first name,
 * then id.
 */

public class CL_Student implements CL_ClassEntity, Comparable
{
	/** The student's fields; null means unset. Statuses are added, replacing one of the same curriculum. */
	public static class State
	{
		String first_name_d;
		String last_name_d;
		String login_d;
		String password_d;
		String alternative_id_d;
		String password_status_d;
		CL_School school_d;
		Date last_login_d;
		Date login_disabled_d;
		/**
		 * Needed because login_disabled_d uses null to mean not disabled, so null cannot also mean
		 * unset; either setLoginDisabledTimestamp overload sets this flag, and mergeUpdates then
		 * copies the date even when it is null, re-enabling the login.
		 */
		boolean login_disabled_set_d = false;
		Date password_changed_d;
		Boolean read_only_d;
		List statuses_d;

		public State()
		{
		}

		public void setFirstName(String name)		{ first_name_d = name; }
		public void setLastName(String name)		{ last_name_d = name; }
		public void setLogin(String login)		{ login_d = login; }
		/** "" resets the password */
		public void setPassword(String password)	{ password_d = password; }
		public void setAlternativeIdentifier(String id)	{ alternative_id_d = id; }
		public void setPasswordStatus(String status)	{ password_status_d = status; }
		public void setSchool(CL_School school)		{ school_d = school; }
		public void setDatePasswordChanged(Date date)	{ password_changed_d = date; }
		public void setReadOnly(boolean read_only)	{ read_only_d = Boolean.valueOf(read_only); }

		/** null = now */
		public void setLastLogin(Date date)
		{
			// A null date stamps the current time, so setLastLogin(null) records a login now
			// rather than leaving the field unset.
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

		public void addStudentStatus(CL_StudentStatus status)
		{
			// Created lazily so a State with no added status keeps null and mergeUpdates leaves
			// the student's statuses alone.
			if (statuses_d == null)
				statuses_d = new ArrayList();
			statuses_d.add(status);
		}

		public String getFirstName()			{ return first_name_d; }
		public String getLastName()			{ return last_name_d; }
		public String getLogin()			{ return login_d; }
		public String getPassword()			{ return password_d; }
		public String getAlternativeIdentifier()	{ return alternative_id_d; }

		/** the login, lower-cased if asked */
		public String getLogin(boolean lower_case)
		{
			return (lower_case && login_d != null) ? login_d.toLowerCase() : login_d;
		}
	}

	private String id_d;
	private State state_d = new State();
	/**
	 * The student's statuses live here, not in state_d.statuses_d, which mergeUpdates never fills;
	 * all lookups and replacements go through this list.
	 */
	private List statuses_d = new ArrayList();

	private CL_Student(String id)
	{
		id_d = id;
	}

	/** id and state may be null */
	public static CL_Student create(String id, State state)
	{
		CL_Student student = new CL_Student(id);
		if (state != null)
			student.mergeUpdates(state);
		return student;
	}

	/** copies the fields set in s and adds its statuses */
	public void mergeUpdates(State s)
	{
		if (s.first_name_d != null) state_d.first_name_d = s.first_name_d;
		if (s.last_name_d != null) state_d.last_name_d = s.last_name_d;
		if (s.login_d != null) state_d.login_d = s.login_d;
		// An empty password is not null, so it is copied and replaces the stored one; this is how
		// setPassword("") resets it.
		if (s.password_d != null) state_d.password_d = s.password_d;
		if (s.alternative_id_d != null) state_d.alternative_id_d = s.alternative_id_d;
		if (s.password_status_d != null) state_d.password_status_d = s.password_status_d;
		if (s.school_d != null) state_d.school_d = s.school_d;
		if (s.last_login_d != null) state_d.last_login_d = s.last_login_d;
		if (s.login_disabled_set_d) state_d.login_disabled_d = s.login_disabled_d;
		if (s.password_changed_d != null) state_d.password_changed_d = s.password_changed_d;
		if (s.read_only_d != null) state_d.read_only_d = s.read_only_d;
		if (s.statuses_d != null)
		{
			for (Iterator it = s.statuses_d.iterator(); it.hasNext(); )
			{
				CL_StudentStatus status = (CL_StudentStatus) it.next();
				// If the student holds A1 for curriculum C and s carries A2 for C, A2 takes A1's
				// index; a status for a new curriculum is appended. A status with a null
				// curriculum never matches, so each such one is appended.
				CL_StudentStatus old = getStudentStatus(status.getCurriculum());
				if (old != null)
					statuses_d.set(statuses_d.indexOf(old), status);
				else
					statuses_d.add(status);
			}
		}
	}

	public Object getId()				{ return id_d; }
	public void setId(String id)			{ id_d = id; }
	public String getFirstName()			{ return state_d.first_name_d; }
	public String getLastName()			{ return state_d.last_name_d; }
	public String getLogin()			{ return state_d.login_d; }
	/** the encrypted password, "" = none */
	public String getPassword()			{ return state_d.password_d; }
	public String getAlternativeIdentifier()	{ return state_d.alternative_id_d; }
	public String getPasswordStatus()		{ return state_d.password_status_d; }
	public CL_School getSchool()			{ return state_d.school_d; }
	public Date getLastLogin()			{ return state_d.last_login_d; }
	public Date getLoginDisabledTimestamp()		{ return state_d.login_disabled_d; }
	public Date getDatePasswordChanged()		{ return state_d.password_changed_d; }
	public boolean isReadOnly()			{ return Boolean.TRUE.equals(state_d.read_only_d); }
	/** List of CL_StudentStatus, one per curriculum */
	public List getAllStatus()			{ return statuses_d; }

	/** the status for the curriculum (matched by id), or null if not enrolled */
	public CL_StudentStatus getStudentStatus(CL_Curriculum curriculum)
	{
		for (Iterator it = statuses_d.iterator(); it.hasNext(); )
		{
			CL_StudentStatus status = (CL_StudentStatus) it.next();
			// A null curriculum matches nothing and yields null; matching uses the curriculum's
			// own equals.
			if (curriculum != null && curriculum.equals(status.getCurriculum()))
				return status;
		}
		return null;
	}

	/** "First Last" */
	public String getFullName()
	{
		// trim drops the space when a part is missing: first null, last "Lee" gives " Lee", then
		// "Lee"; both null gives "".
		return (nz(state_d.first_name_d) + " " + nz(state_d.last_name_d)).trim();
	}

	/** "Last, First" */
	public String getPrettyName()
	{
		// Not trimmed: last null and first "Ann" gives ", Ann".
		return nz(state_d.last_name_d) + ", " + nz(state_d.first_name_d);
	}

	private static String nz(String s)
	{
		return (s == null) ? "" : s;
	}

	public int compareTo(Object o)
	{
		CL_Student other = (CL_Student) o;
		// Last names, then first names, compare ignoring case with null as "", so a student
		// without a last name sorts before "Adams"; only then do the ids break ties,
		// case-sensitively.
		int c = nz(state_d.last_name_d).compareToIgnoreCase(nz(other.state_d.last_name_d));
		if (c == 0)
			c = nz(state_d.first_name_d).compareToIgnoreCase(nz(other.state_d.first_name_d));
		if (c == 0)
			c = nz(id_d).compareTo(nz(other.id_d));
		return c;
	}

	public boolean equals(Object o)
	{
		// Unlike CL_Skill, the id comparison is case-sensitive, and two students with null ids are
		// equal.
		return (o instanceof CL_Student) && Objects.equals(id_d, ((CL_Student) o).id_d);
	}

	public int hashCode()
	{
		return Objects.hashCode(id_d);
	}

	public String toString()
	{
		return "CL_Student(" + id_d + ", " + getFullName() + ")";
	}
}
