package com.raldevik.messaging.messages;

/**
 * A MessageContentFacet object names one of the internal representations of MessageContent: Bytes, String, a DOM
 * Document or an integration-specific data class.
 *
 *
 */
public class MessageContentFacet {
  /**
   * Prefix used by toString.
   */
  private static final String CLASS = "MessageContentFacet";

  /**
   * Represents the MessageCotnent's representation as a byte[]
   */
  public static final MessageContentFacet BYTES = new MessageContentFacet("Bytes");

  /**
   * Represents the MessageCotnent's representation as a String
   */
  public static final MessageContentFacet STRING = new MessageContentFacet("String");

  /**
   * Represents the MessageCotnent's representation as a pub/xmlaccess Document
   */
  public static final MessageContentFacet DOCUMENT = new MessageContentFacet("Document");

  /**
   * Represents the MessageContent's representation that's specific to each integration
   */
  public static final MessageContentFacet DATA_CLASS = new MessageContentFacet("DataClass");

  // the internal name
  private String m_name;

  /**
   * Private, so the four constants are the only instances. With no equals override, facets compare
   * by identity.
   */
  private MessageContentFacet(String name) {
    this.m_name = name;
  }

  /**
   * toString()
   *
   * @return String
   */
  public String toString() {
    return CLASS + ": name=" + m_name;
  }
}
