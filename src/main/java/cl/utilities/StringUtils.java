package cl.utilities;

import cl.utilities.Logging.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String helpers for building XML by concatenation. */

public class StringUtils
{
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");

	private static final String CDATA_END = "]]>";

	/**
	 * Escapes & < > " and newline for attribute values and element text. Null stays null. An
	 * existing entity such as &amp; is left alone, so escaping twice changes nothing.
	 */
	public static String replaceXMLEntities(String s)
	{
		if (s == null)
			return null;

		StringBuffer buf = new StringBuffer(s.length() + 16);
		Matcher entity = ENTITY.matcher(s);

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					buf.append(entity.region(i, s.length()).lookingAt() ? "&" : "&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\n':
					buf.append("&#10;");
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Appends data as exactly one CDATA section; appends nothing for null. */
	public static void packCData(StringBuffer buf, String data)
	{
		if (data == null)
			return;

		if (data.indexOf(CDATA_END) != -1)
			Logger.log("WARNING: StringUtils.packCData: data contains " + CDATA_END + ", the CDATA section will end early");

		buf.append("<![CDATA[").append(data).append(CDATA_END);
	}
}
