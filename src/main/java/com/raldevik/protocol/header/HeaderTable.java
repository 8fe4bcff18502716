package com.raldevik.protocol.header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of header names, each with a number (0, 1, 2 ... in the order
 * they were added). Names are matched case-insensitively.
 */
public class HeaderTable
{
	private Map m_numbers = new HashMap();
	private List m_names = new ArrayList();

	public HeaderTable ()
	{
	}

	/**
	 * Adds a name, or finds it when it is already there.
	 *
	 * @return the number of the name
	 */
	public synchronized int add (String name)
	{
		int n = getNumber(name);
		if (n >= 0)
			return n;

		n = m_names.size();
		m_names.add(name);
		m_numbers.put(name.toLowerCase(), Integer.valueOf(n));
		return n;
	}

	/**
	 * @return the number of a name, or -1 when it is not in the table
	 */
	public synchronized int getNumber (String name)
	{
		Integer n = (Integer) m_numbers.get(name.toLowerCase());
		return (n == null) ? -1 : n.intValue();
	}

	/**
	 * @return the name with a number, as it was added, or null
	 */
	public synchronized String getName (int number)
	{
		return (number >= 0 && number < m_names.size()) ? (String) m_names.get(number) : null;
	}

	public synchronized int size ()
	{
		return m_names.size();
	}
}
