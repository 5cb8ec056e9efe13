/*
 * Checks that CL_Encryption gives the same result for the same input on separate instances, that
 * decrypt reverses it, and that alpha-only output is letters only, at most twelve long.
 */
package cl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * CL_EncryptionTest
 *
 * Stored passwords are compared as encrypted and decrypted by the client; completion codes use
 * the alphabetic output.
 */
public class CL_EncryptionTest
{
	@Test
	public void encryptIsDeterministicAndDecryptReversesIt()
	{
		String password = "Secret pass-42!";
		String encrypted = new CL_Encryption(true).encrypt(password);

		assertFalse(password.equals(encrypted));
		assertEquals(encrypted, new CL_Encryption(true).encrypt(password));
		assertEquals(password, new CL_Encryption(true).decrypt(encrypted));
	}

	@Test
	public void alphaOnlyOutputIsLettersAndFitsACompletionCode()
	{
		CL_Encryption enc = new CL_Encryption(true);
		// The alpha-only result must still decrypt, including the sign, digit and space of the
		// input.
		enc.setAlphaOnlyOut(true);
		String code = enc.encrypt("-7a Z");

		assertTrue(code, code.matches("[A-Za-z]+") && code.length() <= 12);
		assertEquals("-7a Z", enc.decrypt(code));
	}
}
