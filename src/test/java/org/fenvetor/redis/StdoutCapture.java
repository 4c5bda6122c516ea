/*
 * Redirects System.out into an in-memory UTF-8 buffer from construction until stop, which restores
 * the stream seen at construction and returns all captured text.
 */
package org.fenvetor.redis;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: collects what a main prints on standard output.
 */
public class StdoutCapture {
	private final PrintStream original = System.out;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public StdoutCapture() throws Exception {
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
	}

	/**
	 * This can be read while capture is still running.
	 */
	public String text() {
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	public String stop() {
		System.setOut(original);
		return text();
	}
}
