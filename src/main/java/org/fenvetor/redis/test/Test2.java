/*
 * Reads the classpath resource redis_server.xml twice and prints the first key pattern held by the
 * RedisKeySetDomain from getInstance(). Handlers registered on a NodeletParser map element paths
 * to actions. The root element's attributes become server execute params, with defaults for
 * missing or blank ones. Each servers element becomes a key pattern, each server element under it
 * becomes a RedisServerDomain attached to that pattern, and each param element becomes an
 * attribute of the current server. Two ThreadLocal fields carry the current pattern and server
 * from a parent handler to its children, so a child element is only handled correctly if its
 * parent's handler ran first.
 */
package org.fenvetor.redis.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.fenvetor.redis.component.xml.Nodelet;
import org.fenvetor.redis.component.xml.NodeletParser;
import org.fenvetor.redis.component.xml.NodeletUtils;
import org.fenvetor.redis.domain.RedisKeyPatternDomain;
import org.fenvetor.redis.domain.RedisKeySetDomain;
import org.fenvetor.redis.domain.RedisServerDomain;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Test2 {
	static RedisKeySetDomain redis_KeySet;
	private static ThreadLocal<RedisServerDomain> redisServerThreadLocal = new ThreadLocal<RedisServerDomain>();
	private static ThreadLocal<RedisKeyPatternDomain> keyPatternThreadLocal = new ThreadLocal<RedisKeyPatternDomain>();


public static void main(String[] args) {
	for (int i = 0; i < 2; i++) {
		redis_KeySet = RedisKeySetDomain.getInstance();
		NodeletParser parser = new NodeletParser();
		addKeySetAndRedisServersParser(parser);
		try {
			// A missing resource gives null, so parsing is skipped. Any exception from parsing is
			// swallowed by the outer catch, and the stream is closed either way.
			InputStream clientIs = NodeletParser.class.getClassLoader().getResourceAsStream("redis_server.xml");
			if (clientIs != null) {
				try {
					parser.parse(clientIs);
				} finally {
					try {
						clientIs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
		// get(0) needs at least one pattern in the list, and an empty list throws
		// IndexOutOfBoundsException.
		List<RedisKeyPatternDomain> keyPatternList = redis_KeySet.getKeyPatternList();
		System.out.println(keyPatternList.get(0).getPattern());
	}
}
	private static void addKeySetAndRedisServersParser(NodeletParser parser) {
		parser.addNodelet("/redis_server", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();
				
				// Each setting falls back to a default when the attribute is absent or only
				// whitespace, e.g. excepnum_to_death="  " becomes "10". The values stay strings
				// and are not checked as numbers here.
				String excepnum_to_death = NodeletUtils.getNodeValue(map, "excepnum_to_death");
				if (excepnum_to_death == null || "".equalsIgnoreCase(excepnum_to_death.trim())) {
					excepnum_to_death = "10";
				}
				
				String scan_interval_misecond = NodeletUtils.getNodeValue(map, "scan_interval_misecond");
				if (scan_interval_misecond == null || "".equalsIgnoreCase(scan_interval_misecond.trim())) {
					scan_interval_misecond = "60000";
				}
				
				String test_connection_count = NodeletUtils.getNodeValue(map, "test_connection_count");
				if (test_connection_count == null || "".equalsIgnoreCase(test_connection_count.trim())) {
					test_connection_count = "3";
				}
				
				String default_expire_seconds = NodeletUtils.getNodeValue(map, "default_expire_seconds");
				if (default_expire_seconds == null || "".equalsIgnoreCase(default_expire_seconds.trim())) {
					default_expire_seconds = "1800";
				}
				
				String useCluster = NodeletUtils.getNodeValue(map, "use_cluster");
				if (useCluster == null || "".equalsIgnoreCase(useCluster.trim())) {
					useCluster = "false";
				}
				String maxRedirects = NodeletUtils.getNodeValue(map, "max_redirects");
				if (maxRedirects == null || "".equalsIgnoreCase(maxRedirects.trim())) {
					maxRedirects = "3";
				}
				
				redis_KeySet.addServerExecuteParam("excepnum_to_death", excepnum_to_death);
				redis_KeySet.addServerExecuteParam("scan_interval_misecond",scan_interval_misecond);
				redis_KeySet.addServerExecuteParam("test_connection_count", test_connection_count);
				redis_KeySet.addServerExecuteParam("default_expire_seconds",default_expire_seconds);
				redis_KeySet.addServerExecuteParam("use_cluster",useCluster);
				redis_KeySet.addServerExecuteParam("max_redirects",maxRedirects);
				
			}
		});
		parser.addNodelet("/redis_server/servers", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();
				String pattern = NodeletUtils.getNodeValue(map, "keypattern");
				String description = NodeletUtils.getNodeValue(map, "desc");

				RedisKeyPatternDomain keyPattern = new RedisKeyPatternDomain();
				keyPattern.setPattern(pattern);
				keyPattern.setDescription(description);
				Test2.redis_KeySet.addKeyPattern(keyPattern);
				// Later server elements read this pattern from the thread local, so servers attach
				// to the most recent servers element processed on this thread.
				Test2.keyPatternThreadLocal.set(keyPattern);
			}
		});
		parser.addNodelet("/redis_server/servers/server", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();
				String name = NodeletUtils.getNodeValue(map, "name");
				String host = NodeletUtils.getNodeValue(map, "host");
				// A server without host or port is skipped, and its param entries with it.
				Test2.redisServerThreadLocal.remove();
				if (host == null || "".equalsIgnoreCase(host.trim())) {
					return;
				}

				String port = NodeletUtils.getNodeValue(map, "port");
				if (port == null || "".equalsIgnoreCase(port.trim())) {
					return;
				}

				RedisServerDomain redisServer = new RedisServerDomain();
				redisServer.setName(name);
				redisServer.setHost(host);
				// A non-numeric port such as "63x" throws NumberFormatException out of this
				// handler.
				redisServer.setPort(Integer.valueOf(port));

				// If no servers element was processed first on this thread, this is null and the
				// next line throws NullPointerException.
				RedisKeyPatternDomain keyPatternDomain = Test2.keyPatternThreadLocal.get();
				keyPatternDomain.addRedisServer(redisServer);

				Test2.redisServerThreadLocal.set(redisServer);
			}
		});
		parser.addNodelet("/redis_server/servers/server/param", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();
				String name = NodeletUtils.getNodeValue(map, "name");
				String value = NodeletUtils.getNodeValue(map, "value");

				RedisServerDomain redisServerAttr =  Test2.redisServerThreadLocal.get();
				if (redisServerAttr != null) {
					redisServerAttr.addServerAttr(name, value);
				}
			}
		});
		// The end-of-param hook does nothing.
		parser.addNodelet("/redis_server/servers/server/param/end()", new Nodelet() {
			public void process(Node node) throws Exception {
			}
		});
	}

}
