package au.com.priritra.bamboo.utils;

import java.security.SecureRandom;

/**
 * Hex and key helpers.
 */
public class Utils {

	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Two hex digits a byte, for example "0aff" gives {10, -1}.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * A new random key of 32 hex digits for the server API token.
	 */
	public static String generateApiKey() {
		byte[] bytes = new byte[16];
		SECURE_RANDOM.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes) {
			key.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return key.toString();
	}
}
