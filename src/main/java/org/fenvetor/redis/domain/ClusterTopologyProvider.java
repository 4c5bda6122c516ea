/*
 * Single-method interface that supplies a ClusterTopology through getTopology.
 */
package org.fenvetor.redis.domain;

public interface ClusterTopologyProvider {

    ClusterTopology getTopology();
}
