package org.fenvetor.redis.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One key pattern and the servers that serve it.
 */
public class Redis_KeyPatternDomain {

	private String id;
	private String pattern;
	private List<Redis_ServerDomain> redisServerList = new ArrayList<Redis_ServerDomain>();
	private String description;

	/**
	 * Adds the server only if no equal server is already listed, so the first one added is kept.
	 */
	public void addRedisServer(Redis_ServerDomain redisServer) {
		boolean flag = true;
		for (Iterator<Redis_ServerDomain> iterator = redisServerList.iterator(); iterator.hasNext();) {
			Redis_ServerDomain server = (Redis_ServerDomain) iterator.next();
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

	public List<Redis_ServerDomain> getRedisServerList() {
		return redisServerList;
	}

	public void setRedisServerList(List<Redis_ServerDomain> redisServerList) {
		this.redisServerList = redisServerList;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
