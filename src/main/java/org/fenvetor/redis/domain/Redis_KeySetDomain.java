/*
 * Process-wide registry. A lazily created single instance exposes a static list of key patterns,
 * and static name/value parameters live in a map created on the first add.
 */
package org.fenvetor.redis.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Redis_KeySetDomain {
	private static Redis_KeySetDomain redis_KeySetDomain = null;
	/**
	 * Static and final, so this one list is shared no matter which instance reaches it.
	 */
	private final static List<Redis_KeyPatternDomain> keyPatternList = new ArrayList<Redis_KeyPatternDomain>();

	private static Map<String, String> serverExecuteParam;

	public static void addServerExecuteParam(String name, String value) {
		if (serverExecuteParam == null) {
			serverExecuteParam = new HashMap<String, String>();
		}
		serverExecuteParam.put(name, value);
	}

	/**
	 * Throws NullPointerException if called before any addServerExecuteParam, because the map is
	 * only created there.
	 */
	public static Object getServerExecuteParam(String key) {
		return serverExecuteParam.get(key);
	}

	private Redis_KeySetDomain() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static Redis_KeySetDomain getInstance() {
		if (redis_KeySetDomain == null)
			redis_KeySetDomain = new Redis_KeySetDomain();
		return redis_KeySetDomain;
	}

	public void addKeyPattern(Redis_KeyPatternDomain redis_KeyPattern_defDomain) {
		keyPatternList.add(redis_KeyPattern_defDomain);
	}

	/**
	 * Returns the shared static list itself, not a copy.
	 */
	public List<Redis_KeyPatternDomain> getKeyPatternList() {
		return keyPatternList;
	}

}
