package com.raldevik.util.wsdl;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of binding filters for the bindings that the installed
 * transports support.
 */
public final class BindingFilters {
	private BindingFilters(){}

	private static List m_filters = new ArrayList();

	/**
	 * Adds a filter that accepts the bindings of an installed transport.
	 */
	public static void addSupportedFilter(BindingFilter filter) {
		synchronized (m_filters) {
			if (!m_filters.contains(filter))
				m_filters.add(filter);
		}
	}
}
