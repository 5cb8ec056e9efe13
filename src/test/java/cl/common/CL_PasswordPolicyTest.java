/*
 * Exercises the static checks of CL_PasswordPolicy: the content rules, which throw
 * LMS_InvalidPasswordContent, and the time limits, measured back from dates that ago() builds.
 * Each test fills only the create arguments its rule needs and leaves the rest null or FALSE.
 */
package cl.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.LMS.exception.LMS_InvalidPasswordContent;

import java.util.Date;

import org.junit.Test;

/**
 * CL_PasswordPolicyTest
 *
 * The password content rules and the time limits (days, except the lockout in minutes).
 */
public class CL_PasswordPolicyTest
{
	private static final long MINUTE = 60L * 1000L;
	/**
	 * One day in milliseconds: 24 × 60 × 60,000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60L * MINUTE;

	private static Date ago(long ms)
	{
		return new Date(System.currentTimeMillis() - ms);
	}

	private static void assertRejected(String password, String login, CL_PasswordPolicy policy)
	{
		try
		{
			CL_PasswordPolicy.checkPasswordPolicy(password, login, policy);
			fail("accepted " + password);
		}
		catch (LMS_InvalidPasswordContent expected)
		{
		}
	}

	@Test
	public void contentCheckEnforcesEachRule() throws Exception
	{
		// Requires a digit, at least six characters and no login inside the password; tiger42
		// meets all three.
		CL_PasswordPolicy policy = CL_PasswordPolicy.create(Boolean.TRUE, "6", null, null, Boolean.TRUE, null, null);

		CL_PasswordPolicy.checkPasswordPolicy("tiger42", "bob", policy);
		assertRejected("tigerlily", "bob", policy);	// no digit
		assertRejected("t1ger", "bob", policy);		// too short
		// BOB matches bob, so the login check ignores case.
		assertRejected("xBOB99x", "bob", policy);	// contains the login
		// With a null policy no rule applies, so even the login itself is accepted as the
		// password.
		CL_PasswordPolicy.checkPasswordPolicy("bob", "bob", null);
	}

	@Test
	public void loginStaysDisabledForTheDisableDurationInMinutes()
	{
		// A 30-minute lockout: a date 10 minutes back still disables the login, 40 minutes back no
		// longer does, and a null date never does.
		CL_PasswordPolicy policy = CL_PasswordPolicy.create(Boolean.FALSE, null, null, "3", Boolean.FALSE, null, "30");

		assertTrue(CL_PasswordPolicy.isLoginDisabled(policy, ago(10 * MINUTE)));
		assertFalse(CL_PasswordPolicy.isLoginDisabled(policy, ago(40 * MINUTE)));
		assertFalse(CL_PasswordPolicy.isLoginDisabled(policy, null));
	}

	@Test
	public void accountIsDisabledAfterTheInactivityLimitInDays()
	{
		// Ten days of inactivity: a date 11 days back disables the account, 9 days back does not.
		CL_PasswordPolicy policy = CL_PasswordPolicy.create(Boolean.FALSE, null, null, null, Boolean.FALSE, "10", null);

		assertTrue(CL_PasswordPolicy.isAccountDisabled(policy, ago(11 * DAY)));
		assertFalse(CL_PasswordPolicy.isAccountDisabled(policy, ago(9 * DAY)));
	}

	@Test
	public void passwordExpiresAfterItsLifespanInDays()
	{
		// A 30-day lifespan: 31 days back has expired, 29 days back has not; a null policy never
		// expires a password.
		CL_PasswordPolicy policy = CL_PasswordPolicy.create(Boolean.FALSE, null, "30", null, Boolean.FALSE, null, null);

		assertTrue(CL_PasswordPolicy.hasPasswordExpired(policy, ago(31 * DAY)));
		assertFalse(CL_PasswordPolicy.hasPasswordExpired(policy, ago(29 * DAY)));
		assertFalse(CL_PasswordPolicy.hasPasswordExpired(null, ago(365 * DAY)));
	}
}
