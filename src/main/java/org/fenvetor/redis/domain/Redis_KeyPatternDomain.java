/*
 * Holds an id, pattern, description and a list of server entries. addRedisServer appends a server
 * only when no stored entry equals it, so servers added through it are never duplicated. The
 * setter and getter for the list go around that check.
 */
package org.fenvetor.redis.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Redis_KeyPatternDomain {

	private String id;
	private String pattern;
	private List<RedisServerDomain> redisServerList = new ArrayList<RedisServerDomain>();
	private String description;

	/**
	 * Scans the list linearly, calling equals on the argument. With an empty list a null argument
	 * is simply added; otherwise a null argument throws NullPointerException.
	 */
	public void addRedisServer(RedisServerDomain redisServer) {
		boolean flag = true;
		for (Iterator<RedisServerDomain> iterator = redisServerList.iterator(); iterator.hasNext();) {
			RedisServerDomain server = iterator.next();
			if (redisServer.equals(server)) {
				flag= false;
             break;
			}

		}
		
		if (flag) {
			redisServerList.add(redisServer);
		}
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the live list, so changes made by callers skip the duplicate check.
	 */
	public List<RedisServerDomain> getRedisServerList() {
		return redisServerList;
	}

	/**
	 * Replaces the list as given, without removing any duplicates it contains.
	 */
	public void setRedisServerList(List<RedisServerDomain> redisServerList) {
		this.redisServerList = redisServerList;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
