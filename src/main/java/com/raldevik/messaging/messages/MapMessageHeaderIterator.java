package com.raldevik.messaging.messages;

import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of <code>MessageHeaderIterator</code> that iterates through an multi
 * valued mapped collection of message headers.
 */
 
public class MapMessageHeaderIterator implements MessageHeaderIterator {
	Map.Entry m_curEntry;
	Iterator m_iterator;
	
	/**
	 * Constructs an enumeration to iterate over multi valued mapped collection of headers.
	 */
	public MapMessageHeaderIterator(Map map) {
		// Starts before the first entry: name and value return null until next has returned true.
		m_iterator = map.entrySet().iterator();
	}

  /**
   * Returns the name of the current header element in the iteration.
   *
   * @return the name of the current header element in the iteration.
   */
	public String name() {
		if(m_curEntry != null)
			return (String) m_curEntry.getKey();
		else
			return null;
	}

  /**
   * Advances to the next header element in the iteration.
   *
   * @return <code>true</code> if the iteration has more elements.
   */
  public boolean next() {
  	if(m_iterator.hasNext()) {
  		// After the last entry, m_curEntry keeps that entry, so name and value still return it.
  		// Keys and values are cast to String, so any other type throws ClassCastException.
  		m_curEntry = (Map.Entry) m_iterator.next();
  		return true;
		}
		else
			return false;
	}

  /**
   * Returns the value of the current header element in the iteration.
   *
   * @return the value of the current header element in the iteration.
   */
	public String value() {
		if(m_curEntry != null)
			return (String) m_curEntry.getValue();
		else
			return null;
	}
}
