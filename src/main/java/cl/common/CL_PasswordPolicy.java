package cl.common;

import cl.LMS.exception.LMS_InvalidPasswordContent;
import cl.utilities.Logging.Logger;

import java.util.Date;

/**
 * CL_PasswordPolicy
 *
 * A school's password rules for its instructors or its students, plus the static checks the
 * login handlers run. A null policy, or a null (or non-positive) limit in it, means no
 * restriction. Units: password_lifespan and inactivity_limit are in days; disable_duration, the
 * lockout after a login was disabled (for instance after login_failure_threshold failures,
 * counted by the client), is in minutes. The failure threshold is only carried.
 */

public class CL_PasswordPolicy
{
	private static final long MINUTE_MS = 60L * 1000L;
	private static final long DAY_MS = 24L * 60L * MINUTE_MS;

	private Boolean alpha_numeric_d;
	private Integer min_length_d;
	private Integer lifespan_d;
	private Integer failure_threshold_d;
	private Boolean dictionary_d;
	private Integer inactivity_limit_d;
	private Integer disable_duration_d;

	/**
	 * Builds a policy from the raw XML attribute values; null or empty numbers are unset.
	 */
	public static CL_PasswordPolicy create(Boolean alpha_numeric, String min_length,
		String lifespan, String failure_threshold, Boolean dictionary,
		String inactivity_limit, String disable_duration)
	{
		CL_PasswordPolicy p = new CL_PasswordPolicy();
		p.alpha_numeric_d = alpha_numeric;
		p.min_length_d = toInteger(min_length);
		p.lifespan_d = toInteger(lifespan);
		p.failure_threshold_d = toInteger(failure_threshold);
		p.dictionary_d = dictionary;
		p.inactivity_limit_d = toInteger(inactivity_limit);
		p.disable_duration_d = toInteger(disable_duration);
		return p;
	}

	private static Integer toInteger(String s)
	{
		if (s == null || s.trim().length() == 0)
			return null;
		try
		{
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			Logger.log("CL_PasswordPolicy: ignoring bad number [" + s + "]");
			return null;
		}
	}

	public Boolean requireAlphaNumeric()		{ return alpha_numeric_d; }
	public Integer getMininumLength()		{ return min_length_d; }
	public Integer getPasswordLifespan()		{ return lifespan_d; }
	public Integer getFailureThreshold()		{ return failure_threshold_d; }
	public Boolean dictionaryCheck()		{ return dictionary_d; }
	public Integer getInactivityLimit()		{ return inactivity_limit_d; }
	public Integer getDisableDuration()		{ return disable_duration_d; }

	/**
	 * Checks the content of a new password: letters and digits both present when
	 * alpha-numeric is required, the minimum length, and with the dictionary check, that it
	 * neither equals nor contains the login (ignoring case).
	 */
	public static void checkPasswordPolicy(String password, String login, CL_PasswordPolicy policy)
		throws LMS_InvalidPasswordContent
	{
		if (policy == null)
			return;

		if (Boolean.TRUE.equals(policy.alpha_numeric_d))
		{
			boolean letter = false;
			boolean digit = false;
			for (int i = 0; i < password.length(); i++)
			{
				letter |= Character.isLetter(password.charAt(i));
				digit |= Character.isDigit(password.charAt(i));
			}
			if (!letter || !digit)
				throw new LMS_InvalidPasswordContent("The password must contain both letters and digits.");
		}

		if (isSet(policy.min_length_d) && password.length() < policy.min_length_d.intValue())
			throw new LMS_InvalidPasswordContent("The password must be at least "
				+ policy.min_length_d + " characters long.");

		if (Boolean.TRUE.equals(policy.dictionary_d) && login != null && login.length() > 0
			&& password.toLowerCase().indexOf(login.toLowerCase()) >= 0)
			throw new LMS_InvalidPasswordContent("The password must not contain the login.");
	}

	/** true while a login disabled at the given time is still within disable_duration */
	public static boolean isLoginDisabled(CL_PasswordPolicy policy, Date login_disabled)
	{
		if (policy == null || !isSet(policy.disable_duration_d) || login_disabled == null)
			return false;
		return System.currentTimeMillis()
			< login_disabled.getTime() + policy.disable_duration_d.intValue() * MINUTE_MS;
	}

	/** true when the last login is longer ago than inactivity_limit */
	public static boolean isAccountDisabled(CL_PasswordPolicy policy, Date last_login)
	{
		if (policy == null || !isSet(policy.inactivity_limit_d) || last_login == null)
			return false;
		return System.currentTimeMillis()
			> last_login.getTime() + policy.inactivity_limit_d.intValue() * DAY_MS;
	}

	/** true when the password was last changed longer ago than password_lifespan */
	public static boolean hasPasswordExpired(CL_PasswordPolicy policy, Date password_changed)
	{
		if (policy == null || !isSet(policy.lifespan_d) || password_changed == null)
			return false;
		return System.currentTimeMillis()
			> password_changed.getTime() + policy.lifespan_d.intValue() * DAY_MS;
	}

	private static boolean isSet(Integer limit)
	{
		return limit != null && limit.intValue() > 0;
	}
}
