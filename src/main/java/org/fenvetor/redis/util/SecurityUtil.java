package org.fenvetor.redis.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of the Redis password kept in redis_server.xml. The salt is the one
 * RedisPool decodes with, so a password printed by DecodePassword opens the server.
 */
public class SecurityUtil {
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final char[] PASSPHRASE = "fenvetor-redis-password".toCharArray();
	private static final int ITERATION_COUNT = 1000;
	// The same Base64 salt text that RedisPool decodes the configured password with.
	private static final String SALT = "NDI3MDRiYWE=";

	public byte[] encrypt(String text) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, getSalt()).doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decrypt(byte[] data, byte[] salt) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, salt).doFinal(data), StandardCharsets.UTF_8);
	}

	public byte[] getSalt() {
		return Base64.decode(SALT.toCharArray());
	}

	private Cipher cipher(int mode, byte[] salt) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(PASSPHRASE));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key, new PBEParameterSpec(salt, ITERATION_COUNT));
		return cipher;
	}
}
