package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.fenvetor.redis.IsolatedLibrary;
import org.fenvetor.redis.RedisServerProcess;
import org.fenvetor.redis.annotation.RedisGateWay;
import org.fenvetor.redis.aspect.RedisGateWayAspect;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * RedisGateWayThread turns RedisManager.redisGateWay off when every configured pool is
 * dead and on when one answers again; RedisGateWayAspect lets a method marked @RedisGateWay run
 * only while it is on. ClusterModeTest shows the facade skipping while it is off.
 */
public class GatewayTest {
	private static final int PORT = 16381;

	@Test
	public void threadTurnsTheGatewayOffWhenEveryPoolIsDeadAndOnWhenOneAnswers() throws Exception {
		RedisServerProcess server = new RedisServerProcess(PORT);
		// the library with gateway/redis_server.xml: a writer and a reader on PORT
		ClassLoader library = IsolatedLibrary.withSettingsOf("gateway");
		Class<?> facadeClass = library.loadClass(RedisServiceHandler.class.getName());
		Object facade = facadeClass.getMethod("getInstance").invoke(null);
		Method set = facadeClass.getMethod("set", String.class, Object.class);
		Method get = facadeClass.getMethod("get", String.class);
		Field gateWay = library.loadClass(RedisManager.class.getName()).getField("redisGateWay");
		set.invoke(facade, "gateway_key", "up");
		assertEquals("up", get.invoke(facade, "gateway_key"));

		server.stop();
		// the failed calls put both pools in the exception pool, where the thread looks
		set.invoke(facade, "gateway_key", "down");
		assertNull(get.invoke(facade, "gateway_key"));
		waitFor(gateWay, false);

		server = new RedisServerProcess(PORT);
		try {
			waitFor(gateWay, true);
			set.invoke(facade, "gateway_key", "back");
			assertEquals("back", get.invoke(facade, "gateway_key"));
		} finally {
			server.stop();
		}
	}

	private static void waitFor(Field gateWay, boolean value) throws Exception {
		for (int i = 0; i < 100 && gateWay.getBoolean(null) != value; i++) {
			Thread.sleep(100);
		}
		assertEquals(value, gateWay.getBoolean(null));
	}

	@Test
	public void aspectRunsAMarkedMethodOnlyWhileTheGatewayIsUp() throws Exception {
		AspectJProxyFactory factory = new AspectJProxyFactory(new Callable<String>() {
			@RedisGateWay
			public String call() {
				return "ran";
			}
		});
		factory.addAspect(RedisGateWayAspect.class);
		Callable<String> marked = factory.getProxy();

		assertEquals("ran", marked.call());
		RedisManager.redisGateWay = false;
		try {
			assertNull(marked.call());
		} finally {
			RedisManager.redisGateWay = true;
		}
		assertEquals("ran", marked.call());
	}
}
