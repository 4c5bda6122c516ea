/*
 * Runs the sample mains Test3 to Test7 with stdout captured and compares what they print with
 * fixed strings or with the expectations Test6 prints beside each value. The first test flushes
 * the store through the handler singleton, then checks the mains in turn. Test4's output is
 * polled, because the marker line it ends with can appear after its main returns. The second test
 * loads Test6 through a class loader built with the cluster settings, runs it by reflection, and
 * confirms that the loaded key handler comes from the cluster package.
 */
package org.fenvetor.redis.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvetor.redis.IsolatedLibrary;
import org.fenvetor.redis.StdoutCapture;
import org.fenvetor.redis.servicemanager.RedisServiceHandler;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The mains Test3 to Test7 print what their comments say; Test6 also in cluster mode.
 */
public class ManualChecksTest {
	/**
	 * The greedy first group ends at the last " must be ", so group 1 is the printed value and
	 * group 2 is the expectation.
	 */
	private static final Pattern MUST_BE = Pattern.compile("(.*) must be (.*)");
	/**
	 * Matches an expected element count such as "3 values" or "3 个元素"; group 1 holds the number.
	 */
	private static final Pattern COUNT = Pattern.compile("(\\d+) ?(values?|个元素)");

	private interface Main {
		void run(String[] args) throws Exception;
	}

	/**
	 * The capture is stopped in finally, so output is restored even when the main throws.
	 */
	private static String run(Main main) throws Exception {
		StdoutCapture out = new StdoutCapture();
		try {
			main.run(new String[0]);
		} finally {
			out.stop();
		}
		return out.text();
	}

	@Test
	public void mainsPrintWhatTheirCommentsSay() throws Exception {
		RedisServiceHandler.getInstance().flushAll();
		assertEquals("3\n2\n1\n1\n", run(Test3::main));
		assertEquals("111\n", run(Test5::main));
		assertEquals("1\n0\n0\n1\n0\n", run(Test7::main));

		StdoutCapture test4 = new StdoutCapture();
		try {
			Test4.main(new String[0]);
			// Polls up to 100 times at 100 ms each, about 10 seconds, for the 总耗时 line.
			for (int i = 0; i < 100 && !test4.text().contains("总耗时"); i++) {
				Thread.sleep(100);
			}
		} finally {
			test4.stop();
		}
		for (int n = 0; n < 100; n++) {
			// Each n from 0 to 99 must appear as "n:weeee" on a line of its own.
			assertTrue(test4.text().contains("\n" + n + ":weeee\n"));
		}

		assertMustBeLinesHold(run(Test6::main), false);
	}

	@Test
	public void test6InClusterModePrintsAsInPoolMode() throws Exception {
		try (Jedis node = new Jedis("127.0.0.1", 7000)) {
			node.flushAll();
		}
		ClassLoader library = IsolatedLibrary.withSettingsOf("cluster");
		Method main = library.loadClass(Test6.class.getName()).getMethod("main", String[].class);
		// The cast to Object makes invoke pass the array as the single argument instead of
		// spreading it as varargs.
		assertMustBeLinesHold(run(args -> main.invoke(null, (Object) args)), true);
		Object facade = library.loadClass(RedisServiceHandler.class.getName()).getMethod("getInstance").invoke(null);
		Object keyHandler = facade.getClass().getMethod("getRedisKeyHandler").invoke(facade);
		assertEquals("org.fenvetor.redis.servicehandler.redisCluster", keyHandler.getClass().getPackage().getName());
	}

	/**
	 * Every "X must be Y" line of Test6 holds; in cluster mode the sorts give null, by design.
	 */
	private static void assertMustBeLinesHold(String test6, boolean clusterMode) {
		int checked = 0;
		String group = "";
		for (String line : test6.split("\n")) {
			// A line starting with "===" opens a group, which stays in effect until the next such
			// line.
			group = line.startsWith("===") ? line : group;
			Matcher mustBe = MUST_BE.matcher(line);
			// Expectations that mention random cannot be compared, so those lines are skipped.
			if (!mustBe.matches() || mustBe.group(2).contains("random")) {
				continue;
			}
			String actual = mustBe.group(1);
			String expected = clusterMode && group.equals("===验证sort") ? "null" : mustBe.group(2);
			Matcher count = COUNT.matcher(expected);
			// "<=N" marks a TTL, which must be positive and at most N; "<=100" accepts 1 through
			// 100.
			if (expected.startsWith("<=")) {
				long ttl = Long.parseLong(actual);
				assertTrue(line, ttl > 0 && ttl <= Long.parseLong(expected.substring(2)));
			} else if (count.lookingAt()) {
				// The count is the number of ", "-separated items, so "a, b, c" meets "3 values".
				assertEquals(line, Integer.parseInt(count.group(1)), actual.split(", ").length);
			} else if (expected.contains("json")) {
				assertEquals(line, "{fields2=hsetvalue2}", actual);
			} else {
				assertEquals(line, expected, actual);
			}
			checked++;
		}
		// Requiring more than 90 checked lines keeps a change in the print format from skipping
		// every check unnoticed.
		assertTrue(test6, checked > 90);
	}
}
