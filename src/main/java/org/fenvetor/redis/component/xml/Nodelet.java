/*
 * Callback interface whose single method takes a DOM node and may throw any exception.
 */
package org.fenvetor.redis.component.xml;

import org.w3c.dom.Node;

public interface Nodelet {

  public abstract void process(Node node) throws Exception;
}
