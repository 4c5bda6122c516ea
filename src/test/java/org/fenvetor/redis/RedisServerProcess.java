/*
 * Starts redis-server as a child process on the given port, with its output logged to
 * target/redis-<port>.log, and returns from the constructor only once a connection to that port
 * succeeds; stop ends the process and waits for it.
 */
package org.fenvetor.redis;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a redis-server from Debian's packages on 127.0.0.1 and a port of its own, without
 * persistence.
 */
public class RedisServerProcess {
	private final Process process;

	public RedisServerProcess(int port, String... extraArgs) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("redis-server", "--bind", "127.0.0.1", "--port",
				String.valueOf(port), "--save", "", "--appendonly", "no"));
		command.addAll(Arrays.asList(extraArgs));
		process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/redis-" + port + ".log")).start();
		// Up to 100 attempts 50 ms apart, about five seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("redis-server did not start on port " + port);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/**
	 * The port is freed on return, so another process can take it before redis-server binds it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
