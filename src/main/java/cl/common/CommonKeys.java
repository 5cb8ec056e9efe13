package cl.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts used by the client, read from the CommonKeys bundle (cl/common/CommonKeys.properties).
 */
public class CommonKeys
{
	private static final String BUNDLE_NAME = "cl.common.CommonKeys";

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

}
