package cl.common.exception;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the exception descriptions and messages, read from the ExceptionKeys bundle
 * (cl/common/exception/ExceptionKeys.properties).
 */
public class ExceptionKeys
{
	private static final String BUNDLE_NAME = "cl.common.exception.ExceptionKeys";

	/** Returns the text of key, or "!key!" when the bundle or the key is missing. */
	public static String getString(String key)
	{
		try
		{
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		}
		catch (MissingResourceException e)
		{
			return "!" + key + "!";
		}
	}

	/** Returns the text of key with its {n} placeholders filled from args. */
	public static String getFormattedString(String key, Object[] args)
	{
		return MessageFormat.format(getString(key), args);
	}

}
