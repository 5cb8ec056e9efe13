package cl.common;

/**
 * CL_Encryption
 *
 * A deterministic, reversible keyed substitution (Vigenere style) over a public alphabet of
 * letters and digits. Characters outside the alphabet pass through unchanged. Stored passwords
 * are what encrypt() gives, so changing ALPHABET or KEY invalidates them. It obscures; it is not
 * strong encryption.
 *
 * The constructor flag selects a position-keyed shift (true: each position uses the next key
 * character) or a single shift for all positions (false).
 *
 * With setAlphaOnlyOut(true) every character becomes two letters (one value below 52 * 52; the
 * characters of the alphabet, then other characters by code), so 5 characters give 10 letters.
 * Characters with a code of 2642 or more are folded in that mode and do not decrypt exactly.
 */

public class CL_Encryption
{
	private static final String ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final String LETTERS = ALPHABET.substring(0, 52);
	private static final String KEY = "Rq7mZ2xKp";
	private static final int PAIR_RANGE = LETTERS.length() * LETTERS.length();

	private boolean position_keyed_d;
	private boolean alpha_only_d = false;

	public CL_Encryption(boolean position_keyed)
	{
		position_keyed_d = position_keyed;
	}

	public static String getAlphabetString()
	{
		return ALPHABET;
	}

	public void setAlphaOnlyOut(boolean alpha_only)
	{
		alpha_only_d = alpha_only;
	}

	public String encrypt(String text)
	{
		return code(text, 1);
	}

	public String decrypt(String text)
	{
		return code(text, -1);
	}

	/** shift used at position i */
	private int shift(int i)
	{
		return ALPHABET.indexOf(KEY.charAt(position_keyed_d ? i % KEY.length() : 0)) + 1;
	}

	private String code(String text, int direction)
	{
		if (text == null)
			return null;
		StringBuffer buf = new StringBuffer();
		int n = ALPHABET.length();

		if (!alpha_only_d)
		{
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				int k = ALPHABET.indexOf(c);
				buf.append(k < 0 ? c : ALPHABET.charAt(Math.floorMod(k + direction * shift(i), n)));
			}
		}
		else if (direction > 0)
		{
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				int k = ALPHABET.indexOf(c);
				int v = (k >= 0) ? k : n + c % (PAIR_RANGE - n);
				v = (v + shift(i)) % PAIR_RANGE;
				buf.append(LETTERS.charAt(v / LETTERS.length()));
				buf.append(LETTERS.charAt(v % LETTERS.length()));
			}
		}
		else
		{
			for (int i = 0; i + 1 < text.length(); i += 2)
			{
				int v = LETTERS.indexOf(text.charAt(i)) * LETTERS.length()
					+ LETTERS.indexOf(text.charAt(i + 1));
				v = Math.floorMod(v - shift(i / 2), PAIR_RANGE);
				buf.append(v < n ? ALPHABET.charAt(v) : (char) (v - n));
			}
		}
		return buf.toString();
	}
}
