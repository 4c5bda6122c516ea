package org.fenvetor.redis.component.xml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers for reading the attributes handed to a Nodelet.
 */
public class NodeletUtils {

  /**
   * The value of the named attribute, or null when the element does not have it.
   */
  public static String getNodeValue(NamedNodeMap attributes, String name) {
    Node node = attributes.getNamedItem(name);
    return node == null ? null : node.getNodeValue();
  }
}
