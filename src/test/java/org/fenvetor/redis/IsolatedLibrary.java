package org.fenvetor.redis;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.fenvetor.redis.servicemanager.RedisManager;

import redis.clients.jedis.Jedis;

/**
 * Test helper: the library loaded afresh, with the redis_server.xml of a test resource folder
 * before the jar on the class path, as a caller of another mode puts its own.
 */
public class IsolatedLibrary {

	public static ClassLoader withSettingsOf(String resourceFolder) throws Exception {
		Class<?>[] jars = { RedisManager.class, Jedis.class, GenericObjectPool.class, LogFactory.class };
		URL[] urls = new URL[jars.length + 1];
		urls[0] = IsolatedLibrary.class.getResource("/" + resourceFolder + "/");
		for (int i = 0; i < jars.length; i++) {
			urls[i + 1] = jars[i].getProtectionDomain().getCodeSource().getLocation();
		}
		return new URLClassLoader(urls, null);
	}
}
