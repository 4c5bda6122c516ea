/*
 * Reads the settings once through RpcXmlConfigure and checks three rules: params written in the
 * file are kept, blank or missing ones get defaults, and a server entry without a port is dropped
 * from its block. It then checks that server params stay on the server they were written under.
 * Last, it compares the exact text printed by two main methods against one expected string.
 */
package org.fenvetor.redis.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.fenvetor.redis.StdoutCapture;
import org.fenvetor.redis.domain.RedisKeyPatternDomain;
import org.fenvetor.redis.domain.RedisKeySetDomain;
import org.fenvetor.redis.domain.RedisServerDomain;
import org.fenvetor.redis.test.Test2;
import org.junit.Test;

/**
 * The settings in src/test/resources/redis_server.xml as the static load reads them.
 */
public class RpcXmlConfigureTest {

	@Test
	public void loadsDefaultsServersAndParams() throws Exception {
		// The execute params are read through a static accessor on RedisKeySetDomain, not through
		// keySet, so they are not tied to this keySet instance.
		RedisKeySetDomain keySet = RpcXmlConfigure.getRedis_KeySet();
		// given in the file
		assertEquals("2", RedisKeySetDomain.getServerExecuteParam("excepnum_to_death"));
		assertEquals("200", RedisKeySetDomain.getServerExecuteParam("scan_interval_misecond"));
		// blank or left out: defaults
		assertEquals("3", RedisKeySetDomain.getServerExecuteParam("test_connection_count"));
		assertEquals("1800", RedisKeySetDomain.getServerExecuteParam("default_expire_seconds"));
		assertEquals("1000", RedisKeySetDomain.getServerExecuteParam("access_interval_misecond"));
		assertFalse(keySet.getUseCluster());
		assertEquals(Integer.valueOf(3), keySet.getMaxRedirects());

		// Blocks are taken by position, so index 2 being the ".*" block depends on the block order
		// in the file.
		RedisKeyPatternDomain all = keySet.getKeyPatternList().get(2);
		assertEquals(".*", all.getPattern());
		// the server without a port is skipped
		List<RedisServerDomain> servers = all.getRedisServerList();
		assertEquals(2, servers.size());
		RedisServerDomain writer = servers.get(0);
		RedisServerDomain reader = servers.get(1);
		assertEquals("writer", writer.getName());
		assertEquals("127.0.0.1", writer.getHost());
		assertEquals(Integer.valueOf(6379), writer.getPort());
		// params land on their own server
		assertEquals("10", writer.getServerAttrMap().get("maxIdle"));
		assertNull(writer.getServerAttrMap().get("readOnly"));
		assertEquals("true", reader.getServerAttrMap().get("readOnly"));
		// The first block's server has maxIdle 8 while this block's writer has 10, so a param does
		// not carry over between blocks.
		assertEquals("8", keySet.getKeyPatternList().get(0).getRedisServerList().get(0).getServerAttrMap().get("maxIdle"));

		StdoutCapture out = new StdoutCapture();
		RpcXmlConfigure.main(new String[0]);
		Test2.main(new String[0]);
		// Compared as one exact string, newlines included, so any change to the printed wording or
		// to the order of blocks and servers fails here.
		assertEquals("server name maxIdle=8\nserver name maxIdle=16379\n"
				+ "server name maxIdle=8\nserver name maxIdle=6379\n"
				+ "server name maxIdle=8\nserver name maxIdle=16380\n"
				+ "server name maxIdle=10\nserver name maxIdle=6379\n"
				+ "server name maxIdle=10\nserver name maxIdle=6379\n"
				+ "split_.*\nsplit_.*\n", out.stop());
	}
}
