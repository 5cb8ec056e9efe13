/*
 * Scans each Java source under src/main/java for literal key lookups on ExceptionKeys and
 * CommonKeys and checks that every key resolves in its bundle. A missing key comes back as the key
 * between exclamation marks, and that is what the checks look for. The second test sends error
 * codes through getErrorCode, setErrorCode and copyErrorCodes and expects them back unchanged.
 */
package cl.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import cl.LMS.exception.LMS_TransmissionFailure;
import cl.common.CommonKeys;

/**
 * Every key the sources look up is in its bundle, and error codes survive the trip through a
 * response.
 */
public class ExceptionKeysTest
{
	/**
	 * Group 1 is the class, group 2 is present only for getFormattedString, and group 3 is the
	 * key; keys built at run time do not match and are not checked.
	 */
	private static final Pattern KEY_CALL = Pattern.compile(
		"\\b(ExceptionKeys|CommonKeys)\\s*\\.\\s*get(Formatted)?String\\s*\\(\\s*\"([^\"]*)\"");

	@Test
	public void everyKeyUsedInTheSourcesIsInItsBundle() throws IOException
	{
		List<Path> files;
		// A relative path, so the test must run with the project root as its working directory.
		try (Stream<Path> walk = Files.walk(Paths.get("src/main/java")))
		{
			files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
		int calls = 0;
		for (Path file : files)
		{
			Matcher m = KEY_CALL.matcher(new String(Files.readAllBytes(file), "UTF-8"));
			while (m.find())
			{
				calls++;
				String key = m.group(3);
				String where = file + ": " + key;
				if (m.group(1).equals("CommonKeys"))
					assertNotEquals(where, "!" + key + "!", CommonKeys.getString(key));
				else if (m.group(2) == null)
					assertNotEquals(where, "!" + key + "!", ExceptionKeys.getString(key));
				else
				{
					// A stray quote in a pattern would swallow the {0} argument.
					String text = ExceptionKeys.getFormattedString(key, new Object[] { "ARG0" });
					assertTrue(where + " -> " + text, text.contains("ARG0") && !text.contains("!" + key + "!"));
				}
			}
		}
		// The lower bound on matches makes the test fail if the path or the pattern finds nothing,
		// instead of passing vacuously.
		assertTrue("found only " + calls + " key lookups", calls > 100);
		// Confirms that a missing key comes back in the marked form the checks above compare
		// against.
		assertEquals("!No.Such.Key!", ExceptionKeys.getString("No.Such.Key"));
	}

	@Test
	public void errorCodesSurviveTheResponseRoundTrip()
	{
		LMS_TransmissionFailure full = new LMS_TransmissionFailure();
		assertNull(full.getErrorCode());
		full.setErrorDataCode("D85");
		full.setErrorFailureCode("F11");
		full.setErrorLocatorCode("LND01");
		// no failure part, as the client sets at LMS_Client's parser setup
		LMS_TransmissionFailure partial = new LMS_TransmissionFailure("x");
		partial.setErrorLocatorCode("LC00");
		partial.setErrorDataCode("D91");

		CL_Exception[] sent = { full, partial };
		for (int i = 0; i < sent.length; i++)
		{
			String code = sent[i].getErrorCode();
			// The code must hold no quote, < or &, so that it can stand in a response's XML as it
			// is.
			assertFalse(code, code.matches(".*[\"<&].*"));
			// as the client rebuilds it: a fresh instance, then setErrorCode
			LMS_TransmissionFailure rebuilt = new LMS_TransmissionFailure();
			rebuilt.setErrorCode(code);
			LMS_TransmissionFailure copy = new LMS_TransmissionFailure();
			copy.copyErrorCodes(rebuilt);
			assertEquals(code, copy.getErrorCode());
		}
	}

}
