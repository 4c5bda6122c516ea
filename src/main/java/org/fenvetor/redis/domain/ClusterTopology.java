package org.fenvetor.redis.domain;

/**
 * What ClusterTopologyProvider supplies; nothing reads a member of it yet.
 */
public class ClusterTopology {
}
