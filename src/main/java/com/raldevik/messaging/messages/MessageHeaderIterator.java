package com.raldevik.messaging.messages;

/**
 * Iterator interface with common methods for all underlying messages.
 */

public interface MessageHeaderIterator {

  /**
   * Moves to the next value in the iterator.
   *
   * @return <code>true</code> if there is a next value in the iterator.
   */
  boolean next();

  /**
   * Returns the name of the current value in the iterator.
   *
   * @return the name of the current value in the iterator.
   */
  String name();

  /**
   * Returns the current value in the iterator.
   *
   * @return the current value in the iterator.
   */
  String value();

}
