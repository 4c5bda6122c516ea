/*
 * Parses the whole stream into a DOM, then walks its elements depth first, looking up a callback
 * by each element's path before and after its children. Callbacks must be registered with
 * addNodelet before parse runs, and the same map serves every later parse on this instance.
 */
package org.fenvetor.redis.component.xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks an XML document and runs the Nodelet registered for each element's absolute path, such
 * as "/redis_server/servers/server". The path plus "/end()" runs when that element closes, after
 * its children.
 */
public class NodeletParser {

  /**
   * Keyed by the exact path string; a second addNodelet for the same path replaces the first.
   */
  private Map<String, Nodelet> letMap = new HashMap<String, Nodelet>();

  public void addNodelet(String path, Nodelet nodelet) {
    letMap.put(path, nodelet);
  }

  public void parse(InputStream inputStream) throws NodeletException {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
      // The root starts from an empty parent path, so its path is "/" plus its name, for example
      // "/redis_server".
      process(document.getDocumentElement(), "");
    } catch (Exception e) {
      // Every failure, including one thrown from inside a nodelet, is wrapped here, so callers
      // only see NodeletException.
      throw new NodeletException("Error parsing XML. Cause: " + e, e);
    }
  }

  private void process(Node node, String parentPath) throws Exception {
    String path = parentPath + "/" + node.getNodeName();
    processNodelet(node, path);
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Text, comment and other non-element children are skipped and never get a path.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        process(child, path);
      }
    }
    processNodelet(node, path + "/end()");
  }

  private void processNodelet(Node node, String path) throws Exception {
    // A path with nothing registered is passed over without error.
    Nodelet nodelet = letMap.get(path);
    if (nodelet != null) {
      nodelet.process(node);
    }
  }
}
