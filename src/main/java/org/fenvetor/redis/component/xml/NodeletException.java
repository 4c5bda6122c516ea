package org.fenvetor.redis.component.xml;

/**
 * Thrown by NodeletParser when the XML cannot be read or a nodelet fails.
 */
public class NodeletException extends Exception {

  private static final long serialVersionUID = 1L;

  public NodeletException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
