package com.wellato.download.core.bbplaybook;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PwCrypto {

	public static final int ALGORITHM_SHA1_V1 = 0;
	public static final int ALGORITHM_SHA1_V2 = 1;
	public static final int ALGORITHM_SHA512_V2 = 2;
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static final String hexEncode(final byte[] buffer) {
		final StringBuffer sb = new StringBuffer();
		for (final byte entry : buffer) {
			sb.append(HEX_CHARS[(0xF0 & entry) >>> 4]);
			sb.append(HEX_CHARS[(0x0F & entry)]);
		}
		return sb.toString();
	}

	/**
	 * Performs iterative secure hash (V2) on a byte array using the specified algorithm.
	 * <pre>
	 *
	 * 	Pseudo-code:
	 *
	 * 		Pw = password bytes.
	 * 		Su = salt bytes.
	 * 		Ic = iteration count; at least one round is always performed.
	 * 		Ct = 32-bit, least significant byte first, integer of round t.
	 * 		Algo = V2 hash algorithm function.
	 *
	 *		H(-1) = Pw
	 *		For Ht, where 0 <= t < max(Ic, 1):
	 *			Ht = Algo(Ct + Su + H(t-1))
	 * </pre>
	 * @param hashAlgo as an <code>int</code> value
	 * @param salt as a byte array
	 * @param iterationCount as an <code>int</code> value
	 * @param password as a byte array
	 * @return the hashed result as a byte array.
	 * @throws NoSuchAlgorithmException
	 *             if no Provider supports a MessageDigestSpi implementation for
	 *             the specified algorithm.
	 */
	private static byte[] HashPasswordV2(final int hashAlgo, final byte[] salt,
			final int iterationCount, final byte[] password)
			throws NoSuchAlgorithmException {
		int count = 0;
		byte[] hashedData = password;
		do {
			final ByteBuffer buf = ByteBuffer.allocate(4 + salt.length
					+ hashedData.length);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(count);
			buf.put(salt);
			buf.put(hashedData);
			if (hashAlgo == ALGORITHM_SHA1_V2) {
				hashedData = sha1(buf.array());
			} else if (hashAlgo == ALGORITHM_SHA512_V2) {
				hashedData = sha512(buf.array());
			}
		} while ((++count) < iterationCount);
		return hashedData;
	}

	private static byte[] sha1(final byte[] plaintext)
			throws NoSuchAlgorithmException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(plaintext);
		return md.digest();
	}

	private static byte[] sha512(final byte[] plaintext)
			throws NoSuchAlgorithmException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-512");
		md.update(plaintext);
		return md.digest();
	}

	/**
	 * @param password
	 *            as a <code>String</code> object.
	 * @param hashalg
	 *            as an <code>int</code> value.
	 * @param hexSalt
	 *            as a hex <code>String</code> object.
	 * @param icount
	 *            as an <code>int</code> value.
	 * @param hexChallenge
	 *            as a <code>String</code> object; its bytes are used as given.
	 * @return the result as a hex <code>String</code> object.
	 * @throws NoSuchAlgorithmException
	 * @see #hashAndEncode(byte[], int, byte[], int, byte[])
	 */
	public static String hashAndEncode(final String password,
			final int hashalg, final String hexSalt, final int icount,
			final String hexChallenge) throws NoSuchAlgorithmException {
		final byte[] bibytes = new BigInteger(hexSalt, 16).toByteArray();
		final byte[] saltbytes = new byte[8];
		// right-align the salt's low bytes into an 8-byte buffer
		for (int i = 1, max = Math.min(bibytes.length, saltbytes.length); i <= max; i++) {
			saltbytes[saltbytes.length - i] = bibytes[bibytes.length - i];
		}
		return hashAndEncode(password.getBytes(), hashalg, saltbytes, icount,
				hexChallenge.getBytes());
	}

	/**
	 * Performs secure hashed login (V1) or iterative secure hashed login (V2)
	 * on a byte array obtained from a password using the specified algorithm.
	 * <pre>
	 *
	 * 	Pseudo-code:
	 *
	 * 		Pw = password bytes.
	 * 		Ch = challenge bytes.
	 *
	 * 		if(V1 algorithm):
	 * 			H = SHA1(Pw)
	 * 			if Ch is not empty: H = SHA1(Ch + H)
	 * 		else
	 * 			H = HashPasswordV2(Pw)
	 * 			if Ch is not empty: H = HashPasswordV2(Ch + H)
	 * </pre>
	 * @param password
	 *            as a byte array.
	 * @param hashalg
	 *            as an <code>int</code> value. If 0, V1 algorithm is used;
	 *            otherwise V2 algorithm is used.
	 * @param salt
	 *            as a byte array.
	 * @param icount
	 *            as an <code>int</code> value.
	 * @param challenge
	 *            as a byte array.
	 * @return the result as a hex <code>String</code> object.
	 * @throws NoSuchAlgorithmException
	 *             if no Provider supports a MessageDigestSpi implementation for
	 *             the specified algorithm.
	 * @see #HashPasswordV2(int, byte[], int, byte[])
	 */
	public static String hashAndEncode(final byte[] password, int hashalg,
			final byte[] salt, final int icount, final byte[] challenge)
			throws NoSuchAlgorithmException {
		byte[] hash;
		if (hashalg == ALGORITHM_SHA1_V1) { // use old algorithm
			hash = sha1(password);
		} else {
			hash = HashPasswordV2(hashalg, salt, icount, password);
		}
		if (challenge.length > 0) {
			final ByteBuffer buf = ByteBuffer.allocate(hash.length
					+ challenge.length);
			buf.put(challenge);
			buf.put(hash);
			if (hashalg == ALGORITHM_SHA1_V1) {
				hash = sha1(buf.array());
			} else {
				hash = HashPasswordV2(hashalg, salt, icount, buf.array());
			}
		}
		return hexEncode(hash);
	}
}
