package cl.utilities.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests with a fixed user and password. It answers nothing when
 * the user is null, and nothing for servers, since the default Authenticator is JVM-wide.
 */

public class SimpleAuthenticator extends Authenticator
{
	private String user_d;
	private String password_d;

	public SimpleAuthenticator(String user, String password)
	{
		user_d = user;
		password_d = password;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		if (user_d == null || getRequestorType() != RequestorType.PROXY)
			return null;

		return new PasswordAuthentication(user_d, password_d == null ? new char[0] : password_d.toCharArray());
	}
}
