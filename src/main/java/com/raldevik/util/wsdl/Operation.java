package com.raldevik.util.wsdl;

/**
 * An operation of a WSDL port type.
 */
public class Operation {

	/**
	 * The transmission primitive of an operation, given by the order of
	 * its input and output messages.
	 */
	public static final class Type {
		public static final Type REQUEST_RESPONSE = new Type("request-response");
		public static final Type ONE_WAY = new Type("one-way");
		public static final Type SOLICIT_RESPONSE = new Type("solicit-response");
		public static final Type NOTIFICATION = new Type("notification");

		private String m_name;

		private Type(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}

		public String toString() {
			return m_name;
		}
	}

	protected String m_name;
	protected Type m_type;

	public Operation(String name, Type type) {
		m_name = name;
		m_type = type;
	}

	public String getName() {
		return m_name;
	}

	public Type getType() {
		return m_type;
	}

	public String toString() {
		return m_name + " (" + m_type + ")";
	}
}
