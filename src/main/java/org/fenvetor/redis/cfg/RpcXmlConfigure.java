/*
 * Loads redis_server.xml from the classpath once, in a static initializer, and fills the
 * RedisKeySetDomain singleton from it. A nodelet is registered for each XML path and runs as the
 * parser reaches an element of that path. The root element sets the defaults and the cluster
 * flags. Each servers element adds a key pattern, each server under it is added to that pattern,
 * and each param attaches to the current server. Two ThreadLocals carry the current pattern and
 * server between callbacks, so the handlers rely on a parent being processed before its children.
 */
package org.fenvetor.redis.cfg;

import java.io.IOException;
import java.io.InputStream;

import org.fenvetor.redis.component.xml.Nodelet;
import org.fenvetor.redis.component.xml.NodeletException;
import org.fenvetor.redis.component.xml.NodeletParser;
import org.fenvetor.redis.component.xml.NodeletUtils;
import org.fenvetor.redis.domain.RedisKeyPatternDomain;
import org.fenvetor.redis.domain.RedisKeySetDomain;
import org.fenvetor.redis.domain.RedisServerDomain;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RpcXmlConfigure {

    /**
     * The same object RedisKeySetDomain.getInstance() returns; every nodelet writes into it.
     */
    private static RedisKeySetDomain redis_KeySet = null;
    /**
     * Server accepted by the latest server element on this thread; it is cleared when a server is
     * skipped, and it is read by the param nodelet.
     */
    private static ThreadLocal<RedisServerDomain> redisServerThreadLocal = new ThreadLocal<RedisServerDomain>();
    /**
     * Pattern of the enclosing servers element, set by the servers nodelet and read by the server
     * nodelet to attach servers.
     */
    private static ThreadLocal<RedisKeyPatternDomain> keyPatternThreadLocal = new ThreadLocal<RedisKeyPatternDomain>();

    static {
        redis_KeySet = RedisKeySetDomain.getInstance();

        NodeletParser parser = new NodeletParser();
        // Nodelets must be registered before parse, since parse dispatches each element to the
        // nodelet matching its path.
        addKeySetAndRedisServersParser(parser);

        try {
            // Resolved through NodeletParser's class loader; if the file is absent the stream is
            // null and parsing is skipped, leaving no key patterns and no execution params.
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
        } catch (NodeletException e) {
            // Parse failures are printed and swallowed, so class initialization still completes,
            // keeping whatever the nodelets stored before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Path strings must match the element nesting in the XML exactly, or their nodelet never runs.
     */
    private static void addKeySetAndRedisServersParser(NodeletParser parser) {
        parser.addNodelet("/redis_server", new Nodelet() {
            public void process(Node node) throws Exception {
                NamedNodeMap map = node.getAttributes();
                // Each root attribute falls back to a default when absent or blank, e.g. a missing
                // excepnum_to_death becomes "10"; the values stay unvalidated strings here.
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

                String access_interval_misecond = NodeletUtils.getNodeValue(map, "access_interval_misecond");
                if (access_interval_misecond == null || "".equalsIgnoreCase(access_interval_misecond.trim())) {
                    access_interval_misecond = "1000";
                }

                String useCluster = NodeletUtils.getNodeValue(map, "use_cluster");
                if (useCluster == null || "".equalsIgnoreCase(useCluster.trim())) {
                    useCluster = "false";
                }

                String maxRedirects = NodeletUtils.getNodeValue(map, "max_redirects");
                if (maxRedirects == null || "".equalsIgnoreCase(maxRedirects.trim())) {
                    maxRedirects = "3";
                }

                // The five tuning values go into the static serverExecuteParam map, while the
                // cluster settings go on the singleton instance.
                RedisKeySetDomain.addServerExecuteParam("excepnum_to_death", excepnum_to_death);
                RedisKeySetDomain.addServerExecuteParam("scan_interval_misecond", scan_interval_misecond);
                RedisKeySetDomain.addServerExecuteParam("test_connection_count", test_connection_count);
                RedisKeySetDomain.addServerExecuteParam("default_expire_seconds", default_expire_seconds);
                RedisKeySetDomain.addServerExecuteParam("access_interval_misecond", access_interval_misecond);

                // Only the exact lowercase string "true" enables cluster mode; "TRUE" or "yes"
                // give false.
                redis_KeySet.setUseCluster("true".equals(useCluster));
                // A non-numeric max_redirects makes Integer.valueOf throw NumberFormatException
                // out of process.
                redis_KeySet.setMaxRedirects(Integer.valueOf(maxRedirects));
            }
        });

        // Every servers element creates a new pattern and makes it current for its nested server
        // elements; two servers elements with the same keypattern give two separate list entries.
        parser.addNodelet("/redis_server/servers", new Nodelet() {
            public void process(Node node) throws Exception {
                NamedNodeMap map = node.getAttributes();
                String pattern = NodeletUtils.getNodeValue(map, "keypattern");
                String description = NodeletUtils.getNodeValue(map, "desc");
                RedisKeyPatternDomain keyPattern = new RedisKeyPatternDomain();
                keyPattern.setPattern(pattern);
                keyPattern.setDescription(description);
                redis_KeySet.addKeyPattern(keyPattern);
                keyPatternThreadLocal.set(keyPattern);
            }
        });

        parser.addNodelet("/redis_server/servers/server", new Nodelet() {
            public void process(Node node) throws Exception {
                NamedNodeMap map = node.getAttributes();
                String name = NodeletUtils.getNodeValue(map, "name");

                String host = NodeletUtils.getNodeValue(map, "host");
                // A server with no host or no port is skipped and is not added to the pattern; its
                // params are dropped with it.
                redisServerThreadLocal.remove();
                if (host == null || ("").equalsIgnoreCase(host.trim()))
                    return;

                String port = NodeletUtils.getNodeValue(map, "port");
                if (port == null || ("").equalsIgnoreCase(port.trim()))
                    return;

                RedisServerDomain redisServer = new RedisServerDomain();
                redisServer.setName(name);
                redisServer.setHost(host);
                // A non-numeric port throws NumberFormatException out of process, after this
                // thread's current server has already been cleared.
                redisServer.setPort(Integer.valueOf(port));

                // Relies on the servers nodelet having run first on this thread; otherwise get
                // returns null.
                RedisKeyPatternDomain keyPatternDomain = keyPatternThreadLocal.get();
                keyPatternDomain.addRedisServer(redisServer);
                redisServerThreadLocal.set(redisServer);
            }
        });

        parser.addNodelet("/redis_server/servers/server/param", new Nodelet() {
            public void process(Node node) throws Exception {
                NamedNodeMap map = node.getAttributes();
                String name = NodeletUtils.getNodeValue(map, "name");
                String value = NodeletUtils.getNodeValue(map, "value");
                // Params attach to their own server, stored on this thread; none for a skipped one.
                RedisServerDomain redisServerAttr = redisServerThreadLocal.get();
                if (redisServerAttr != null)
                    redisServerAttr.addServerAttr(name, value);
            }
        });

        parser.addNodelet("/redis_server/servers/server/param/end()", new Nodelet() {
            public void process(Node node) throws Exception {

            }
        });
    }

    /**
     * Calling this static method also triggers the static loading block on first use of the class.
     */
    @SuppressWarnings("static-access")
    public static RedisKeySetDomain getRedis_KeySet() {
        return redis_KeySet;
    }

    /**
     * Manual check: creating an instance forces the static loading, then each server of each
     * pattern is printed.
     */
    public static void main(String[] args) {
        new RpcXmlConfigure();
        RedisKeySetDomain redis_KeySet = RedisKeySetDomain.getInstance();

        for (RedisKeyPatternDomain keypattern : redis_KeySet.getKeyPatternList()) {
            for (RedisServerDomain server : keypattern.getRedisServerList()) {
                System.out.println("server name maxIdle=" + server.getServerAttrMap().get("maxIdle"));
                System.out.println("server name maxIdle=" + server.getPort());
            }
        }
    }
}
