package org.fenvetor.redis.cfg;

import java.io.IOException;
import java.io.InputStream;

import org.fenvetor.redis.component.xml.Nodelet;
import org.fenvetor.redis.component.xml.NodeletException;
import org.fenvetor.redis.component.xml.NodeletParser;
import org.fenvetor.redis.component.xml.NodeletUtils;
import org.fenvetor.redis.domain.Redis_KeyPatternDomain;
import org.fenvetor.redis.domain.Redis_KeySetDomain;
import org.fenvetor.redis.domain.Redis_ServerDomain;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loads redis_server.xml from the classpath once, when this class is first loaded, into the shared
 * key set.
 */
public class RpcXmlConfigure {
	private static Redis_KeySetDomain redis_KeySet;
	// 当前解析中的服务器
	private static ThreadLocal<Redis_ServerDomain> redisServerThreadLocal = new ThreadLocal<Redis_ServerDomain>();
	// 当前解析中的键模式
	private static ThreadLocal<Redis_KeyPatternDomain> KeyPattern = new ThreadLocal<Redis_KeyPatternDomain>();
	static {
		redis_KeySet = Redis_KeySetDomain.getInstance();

		NodeletParser parser = new NodeletParser();
		// Handlers must be registered before parse runs, or their elements are ignored.
		addKeySetAndRedisServersParser(parser);

		try {
			InputStream clientIs = NodeletParser.class.getClassLoader().getResourceAsStream("redis_server.xml");

			// A missing redis_server.xml skips parsing with no error and leaves the key set empty.
			if (clientIs != null) {
				parser.parse(clientIs);
				try {
					clientIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (NodeletException e) {
			e.printStackTrace();
		}
	}

	private static void addKeySetAndRedisServersParser(NodeletParser parser) {
		parser.addNodelet("/redis_server", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();

				// A blank or whitespace-only attribute counts as missing and takes the default
				// below.
				String excepnum_to_death = NodeletUtils.getNodeValue(map, "excepnum_to_death");
				if (null == excepnum_to_death || "".equalsIgnoreCase(excepnum_to_death.trim())) {
					excepnum_to_death = "10";
				}
				
				String scan_interval_misecond = NodeletUtils.getNodeValue(map, "scan_interval_misecond");
				if (null == scan_interval_misecond || "".equalsIgnoreCase(scan_interval_misecond.trim())) {
					// Default 60000, so one minute if the value is milliseconds as the name says.
					scan_interval_misecond = "60000";
				}
				
				String test_connection_count = NodeletUtils.getNodeValue(map, "test_connection_count");
				if (null == test_connection_count || "".equalsIgnoreCase(test_connection_count.trim())) {
					test_connection_count = "3";
				}
				
				String default_expire_seconds = NodeletUtils.getNodeValue(map, "default_expire_seconds");
				if (null == default_expire_seconds || "".equalsIgnoreCase(default_expire_seconds.trim())) {
					// Default 1800 seconds, or 30 minutes.
					default_expire_seconds = "1800";
				}
				
				// Values are stored as the raw strings; nothing here checks they are numeric.
				Redis_KeySetDomain.addServerExecuteParam("excepnum_to_death", excepnum_to_death);
				Redis_KeySetDomain.addServerExecuteParam("scan_interval_misecond", scan_interval_misecond);
				Redis_KeySetDomain.addServerExecuteParam("test_connection_count", test_connection_count);	
				Redis_KeySetDomain.addServerExecuteParam("default_expire_seconds", default_expire_seconds);
			}
		});

		parser.addNodelet("/redis_server/servers", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();
				
				String pattern = NodeletUtils.getNodeValue(map, "keypattern");
				String description = NodeletUtils.getNodeValue(map, "desc");

				Redis_KeyPatternDomain keyPattern = new Redis_KeyPatternDomain();
				keyPattern.setPattern(pattern);
				keyPattern.setDescription(description);

				redis_KeySet.addKeyPattern(keyPattern);
				
				// Remembers this servers element so the server elements under it attach to this
				// pattern.
				KeyPattern.set(keyPattern);
			}
		});

		parser.addNodelet("/redis_server/servers/server", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();

				String name = NodeletUtils.getNodeValue(map, "name");
				String host = NodeletUtils.getNodeValue(map, "host");
				// A server with no host or no port is skipped and is not made current for its
				// params.
				if (null == host || "".equalsIgnoreCase(host.trim())) {
					return;
				}
				String port = NodeletUtils.getNodeValue(map, "port");
				if (null == port || "".equalsIgnoreCase(port.trim())) {
					return;
				}

				Redis_ServerDomain redisServer = new Redis_ServerDomain();
				redisServer.setName(name);
				redisServer.setHost(host);
				// A non-numeric port makes Long.valueOf throw NumberFormatException.
				redisServer.setPort(Long.valueOf(port));

				// The path puts every server inside a servers element, so the current pattern is
				// set by then.
				Redis_KeyPatternDomain keyPatternDomain = KeyPattern.get();
				keyPatternDomain.addRedisServer(redisServer);

				redisServerThreadLocal.set(redisServer);
			}
		});

		parser.addNodelet("/redis_server/servers/server/param", new Nodelet() {
			public void process(Node node) throws Exception {
				NamedNodeMap map = node.getAttributes();

				String name = NodeletUtils.getNodeValue(map, "name");
				String value = NodeletUtils.getNodeValue(map, "value");

				// Params go to the server most recently set current on this thread.
				Redis_ServerDomain redisServerAttr = redisServerThreadLocal.get();
				redisServerAttr.addServerAttr(name, value);

			}
		});
		parser.addNodelet("/redis_server/servers/server/param/end()", new Nodelet() {
			public void process(Node node) throws Exception {
			}
		});

	}

	public static Redis_KeySetDomain getRedis_KeySet() {
		return redis_KeySet;
	}

	/**
	 * Prints the port and the maxIdle param of every configured server.
	 */
	public static void main(String[] args) {
		new RpcXmlConfigure();
		for (Redis_KeyPatternDomain keypattern : Redis_KeySetDomain.getInstance().getKeyPatternList()) {
			for (Redis_ServerDomain server : keypattern.getRedisServerList()) {
				System.out.println("server name maxIdle="+server.getServerAttrMap().get("maxIdle"));
				System.out.println("server name maxIdle="+server.getPort());
			}
		}
	}
}
