package org.fenvetor.redis.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvetor.redis.StdoutCapture;
import org.fenvetor.redis.servicemanager.RedisServiceHandler;
import org.junit.Test;

/**
 * Job 12: the mains Test3 to Test7 print what their comments say.
 */
public class ManualChecksTest {
	private static final Pattern MUST_BE = Pattern.compile("(.*) must be (.*)");
	private static final Pattern COUNT = Pattern.compile("(\\d+) ?(values?|个元素)");

	private static String run(Runnable main) throws Exception {
		StdoutCapture out = new StdoutCapture();
		try {
			main.run();
		} finally {
			out.stop();
		}
		return out.text();
	}

	@Test
	public void mainsPrintWhatTheirCommentsSay() throws Exception {
		RedisServiceHandler.getInstance().flushAll();
		assertEquals("3\n2\n1\n1\n", run(() -> Test3.main(new String[0])));
		assertEquals("111\n", run(() -> Test5.main(new String[0])));
		assertEquals("1\n0\n0\n1\n0\n", run(() -> Test7.main(new String[0])));

		StdoutCapture test4 = new StdoutCapture();
		try {
			Test4.main(new String[0]);
			for (int i = 0; i < 100 && !test4.text().contains("总耗时"); i++) {
				Thread.sleep(100);
			}
		} finally {
			test4.stop();
		}
		for (int n = 0; n < 100; n++) {
			assertTrue(test4.text().contains("\n" + n + ":weeee\n"));
		}

		// every "X must be Y" line of Test6 holds; blpop, brpop and the sorts are another issue's
		String test6 = run(() -> Test6.main(new String[0]));
		int checked = 0;
		for (String line : test6.split("\n")) {
			Matcher mustBe = MUST_BE.matcher(line);
			if (!mustBe.matches() || mustBe.group(2).startsWith("按照") || mustBe.group(2).contains("random")) {
				continue;
			}
			String actual = mustBe.group(1);
			String expected = mustBe.group(2);
			Matcher count = COUNT.matcher(expected);
			if (expected.startsWith("<=")) {
				long ttl = Long.parseLong(actual);
				assertTrue(line, ttl > 0 && ttl <= Long.parseLong(expected.substring(2)));
			} else if (count.lookingAt()) {
				assertEquals(line, Integer.parseInt(count.group(1)), actual.split(", ").length);
			} else if (expected.contains("json")) {
				assertEquals(line, "{fields2=hsetvalue2}", actual);
			} else {
				assertEquals(line, expected, actual);
			}
			checked++;
		}
		assertTrue(test6, checked > 90);
	}
}
