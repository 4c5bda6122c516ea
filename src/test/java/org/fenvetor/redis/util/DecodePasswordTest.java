/*
 * Checks DecodePassword against a live Redis and against its interactive main. The first test
 * starts a server with --requirepass and confirms that an unauthenticated ping is refused with
 * NOAUTH. It then builds a pool whose password param is the ciphertext that encode printed, and it
 * expects PONG. The second test types a malformed line, then the ciphertext and salt joined by
 * "--". It expects the encode line, the error text and the decoded password.
 */
package org.fenvetor.redis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.fenvetor.redis.RedisServerProcess;
import org.fenvetor.redis.StdoutCapture;
import org.fenvetor.redis.domain.RedisServerDomain;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * A password that DecodePassword prints, put in a server's password param, opens a Redis
 * started with --requirepass.
 */
public class DecodePasswordTest {

	/**
	 * "sale:SALT    password:CIPHERTEXT" as encode prints it, split into SALT and CIPHERTEXT.
	 */
	private static String[] saltAndCiphertext(String printed) {
		// Trimming drops the trailing newline, and splitting on whitespace separates the salt part
		// from the password part.
		String[] parts = printed.trim().split("\\s+");
		return new String[] { parts[0].substring("sale:".length()), parts[1].substring("password:".length()) };
	}

	@Test
	public void printedPasswordOpensARedisThatRequiresIt() throws Exception {
		int port = RedisServerProcess.freePort();
		RedisServerProcess server = new RedisServerProcess(port, "--requirepass", "s3cret-密码");
		try (Jedis withoutPassword = new Jedis("127.0.0.1", port)) {
			withoutPassword.ping();
			// This line runs only if the ping succeeded; the AssertionError is not a
			// JedisDataException, so the catch lets it propagate.
			throw new AssertionError("the server must require a password");
		} catch (JedisDataException e) {
			assertTrue(e.getMessage().startsWith("NOAUTH"));
		}
		try {
			RedisServerDomain domain = new RedisServerDomain();
			domain.setName("secured");
			domain.setHost("127.0.0.1");
			domain.setPort(port);
			domain.addServerAttr("maxActive", "2");
			domain.addServerAttr("maxIdle", "2");
			domain.addServerAttr("maxWait", "1000");
			domain.addServerAttr("minIdle", "0");
			domain.addServerAttr("timeout", "1000");
			// Only the ciphertext, index 1, goes into the param; the salt is not handed to the
			// pool.
			domain.addServerAttr("password", saltAndCiphertext(new DecodePassword().encode("s3cret-密码"))[1]);
			RedisPool redisPool = new RedisPool();
			redisPool.createJedisPool(domain);
			Jedis jedis = redisPool.getResource();
			assertEquals("PONG", jedis.ping());
			redisPool.returnResource(jedis);
			redisPool.distoryPool();
		} finally {
			server.stop();
		}
	}

	@Test
	public void mainAsksAgainOnABadTokenThenDecodes() throws Exception {
		String[] printed = saltAndCiphertext(new DecodePassword().encode("<password1>"));
		InputStream in = System.in;
		byte[] typed = ("bad-token\n" + printed[1] + "--" + printed[0] + "\n").getBytes(StandardCharsets.UTF_8);
		// one line per read, as a terminal gives it: each prompt reads through a new Scanner
		System.setIn(new ByteArrayInputStream(typed) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				int n = 0;
				// Copies at most one line per call, stopping after the newline, so the Scanner
				// made for one prompt cannot buffer the next line.
				for (int c = 0; n < len && c != '\n' && (c = read()) != -1; n++) {
					b[off + n] = (byte) c;
				}
				// Returning -1 when nothing was copied signals end of input to the reader.
				return n == 0 ? -1 : n;
			}

			@Override
			public synchronized int available() {
				// Reporting nothing available keeps a reader from expecting more bytes than the
				// single line each read returns.
				return 0;
			}
		});
		StdoutCapture out = new StdoutCapture();
		try {
			DecodePassword.main(new String[0]);
		} finally {
			// System.in is restored even if main throws.
			System.setIn(in);
		}
		String[] lines = out.stop().split("\n");
		assertEquals(4, lines.length);
		assertEquals("sale:" + printed[0] + "    password:" + printed[1], lines[0]);
		assertEquals("格式错误", lines[2]);
		assertEquals("<password1>", lines[3]);
	}
}
