package org.fenvetor.redis.util;

/**
 * Base64 text as char arrays, over java.util.Base64.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return java.util.Base64.getDecoder().decode(new String(data));
	}
}
