package com.raldevik.protocol.mime;

import com.raldevik.protocol.Package;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.text.TextManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A media type (RFC 2045): type, subtype and parameters. Type, subtype and
 * parameter names are case-insensitive and kept in lower case; parameter
 * values keep their case. The object is mutable: setters change it in place.
 */
public class MimeType
{
	/** application/fastinfoset; its subtype doubles as the encoding name. */
	public static final MimeType FAST_INFOSET = new MimeType("application", "fastinfoset");

	/** RFC 2045 tspecials; they may not appear in a token. */
	private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

	private static TextManager errors = Package.errors;

	private String m_type;
	private String m_subType;
	private Map m_params = new LinkedHashMap();

	/**
	 * Parses a media type such as <code>text/xml; charset="utf-8"</code>.
	 */
	public MimeType (String spec)
		throws MimeTypeFormatException
	{
		setFromSpec(spec);
	}

	public MimeType (String type, String subType)
	{
		// Unlike setFromSpec, there is no token check here. The values are only lower-cased, and
		// null is kept.
		setType(type);
		setSubType(subType);
	}

	/**
	 * Makes a media type from a spec, or the RFC 2045 default
	 * (text/plain; charset=us-ascii) when the spec is null or empty.
	 */
	public static MimeType createOrDefault (String spec)
		throws MimeTypeFormatException
	{
		return reuseOrDefault(null, spec);
	}

	/**
	 * Like {@link #createOrDefault}, but sets and returns <code>mt</code>
	 * when it is not null, instead of making a new object.
	 */
	public static MimeType reuseOrDefault (MimeType mt, String spec)
		throws MimeTypeFormatException
	{
		// A spec of only whitespace counts as empty and gets the default as well.
		if (spec == null || spec.trim().length() == 0)
			spec = "text/plain; charset=us-ascii";

		// When mt is given and the spec is invalid, the exception leaves mt as it was.
		if (mt == null)
			return new MimeType(spec);

		mt.setFromSpec(spec);
		return mt;
	}

	public static boolean isType (MimeType mt, String type)
	{
		return mt != null && mt.isType(type);
	}

	public static boolean isSubType (MimeType mt, String subType)
	{
		return mt != null && mt.isSubType(subType);
	}

	/**
	 * Replaces type, subtype and parameters by those of a spec. The object is
	 * left unchanged when the spec is not valid.
	 */
	public void setFromSpec (String spec)
		throws MimeTypeFormatException
	{
		if (spec == null)
			throw new MimeTypeFormatException(errors.getText("mime-null-spec"));

		int slash = spec.indexOf('/');
		int semi = spec.indexOf(';');
		// A ';' before the first '/' means the type has no subtype, as in "text;x=a/b".
		if (slash < 0 || (semi >= 0 && semi < slash))
			throw new MimeTypeFormatException(errors.getText("mime-no-subtype", spec));

		// The subtype ends at the first ';', or at the end of the spec when there are no
		// parameters.
		int end = (semi < 0) ? spec.length() : semi;
		String type = checkToken(spec.substring(0, slash).trim(), spec);
		String subType = checkToken(spec.substring(slash + 1, end).trim(), spec);
		// Results go into locals and are assigned only at the end, so a format exception leaves
		// the object unchanged.
		Map params = new LinkedHashMap();

		// Example: text/xml; charset="utf-8"; a=b gives type text, subtype xml, and parameters
		// charset=utf-8 then a=b.
		int pos = end;
		while (pos < spec.length())
		{
			//  at a ';'; read "attribute=value" up to the next ';' outside quotes
			pos++;
			int eq = spec.indexOf('=', pos);
			int next = spec.indexOf(';', pos);
			// A ';' before any '=' marks an empty parameter. Anything other than whitespace there
			// is rejected, e.g. "a/b; x; y=1".
			if (eq < 0 || (next >= 0 && next < eq))
			{
				//  tolerate empty parameters ("text/xml;" or ";;")
				String rest = (next < 0) ? spec.substring(pos) : spec.substring(pos, next);
				if (rest.trim().length() > 0)
					throw new MimeTypeFormatException(errors.getText("mime-bad-param", spec));
				pos = (next < 0) ? spec.length() : next;
				continue;
			}

			// Names are lower-cased so lookups ignore case. A repeated name keeps its last value.
			String name = checkToken(spec.substring(pos, eq).trim(), spec).toLowerCase();
			pos = eq + 1;
			while (pos < spec.length() && Character.isWhitespace(spec.charAt(pos)))
				pos++;

			String value;
			if (pos < spec.length() && spec.charAt(pos) == '"')
			{
				StringBuffer sb = new StringBuffer();
				pos++;
				while (true)
				{
					// A quoted string without a closing quote is an error.
					if (pos >= spec.length())
						throw new MimeTypeFormatException(errors.getText("mime-bad-param", spec));
					char c = spec.charAt(pos++);
					if (c == '"')
						break;
					// A backslash takes the next character literally, so \" adds a quote. A
					// backslash at the very end is kept, and the string then fails as
					// unterminated.
					if (c == '\\' && pos < spec.length())
						c = spec.charAt(pos++);
					sb.append(c);
				}
				value = sb.toString();
				while (pos < spec.length() && Character.isWhitespace(spec.charAt(pos)))
					pos++;
				// After the closing quote, only whitespace may come before the next ';'.
				if (pos < spec.length() && spec.charAt(pos) != ';')
					throw new MimeTypeFormatException(errors.getText("mime-bad-param", spec));
			}
			else
			{
				next = spec.indexOf(';', pos);
				if (next < 0)
					next = spec.length();
				value = spec.substring(pos, next).trim();
				// pos is left on the ';', and the next loop round steps past it.
				pos = next;
				//  lenient: senders often leave values such as a/b unquoted
				if (value.length() == 0 || value.indexOf('"') >= 0 || value.indexOf(' ') >= 0)
					throw new MimeTypeFormatException(errors.getText("mime-bad-param", spec));
			}

			params.put(name, value);
		}

		m_type = type.toLowerCase();
		m_subType = subType.toLowerCase();
		m_params = params;
	}

	private static String checkToken (String token, String spec)
		throws MimeTypeFormatException
	{
		if (!isToken(token))
			throw new MimeTypeFormatException(errors.getText("mime-bad-token", spec));
		return token;
	}

	/**
	 * Empties the type: no type, no subtype, no parameters.
	 */
	public void clear ()
	{
		m_type = null;
		m_subType = null;
		// After clear, toString gives "" and isType is false for every type.
		m_params.clear();
	}

	public String getType ()
	{
		return m_type;
	}

	public void setType (String type)
	{
		m_type = (type == null) ? null : type.toLowerCase();
	}

	public String getSubType ()
	{
		return m_subType;
	}

	public void setSubType (String subType)
	{
		m_subType = (subType == null) ? null : subType.toLowerCase();
	}

	public boolean isType (String type)
	{
		// The comparison ignores case, so callers may pass any case. A null type never matches.
		return m_type != null && m_type.equalsIgnoreCase(type);
	}

	public boolean isSubType (String subType)
	{
		return m_subType != null && m_subType.equalsIgnoreCase(subType);
	}

	public boolean isType (String type, String subType)
	{
		return isType(type) && isSubType(subType);
	}

	/**
	 * @return the value of a parameter (name case-insensitive), or null
	 */
	public String getParam (String name)
	{
		// A null name throws NullPointerException.
		return (String) m_params.get(name.toLowerCase());
	}

	/**
	 * Sets a parameter; a null value removes it.
	 */
	public void setParam (String name, String value)
	{
		if (value == null)
			removeParam(name);
		else
			m_params.put(name.toLowerCase(), value);
	}

	public void removeParam (String name)
	{
		m_params.remove(name.toLowerCase());
	}

	/**
	 * @return the header form, e.g. <code>text/xml; charset=utf-8</code>;
	 *         values that are not tokens are quoted, values that already
	 *         are a quoted string are written as they are
	 */
	public String toString ()
	{
		if (m_type == null)
			return "";

		StringBuffer sb = new StringBuffer();
		sb.append(m_type).append('/').append(m_subType);

		for (Iterator it = m_params.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			String value = (String) e.getValue();
			sb.append("; ").append(e.getKey()).append('=');

			// A value already wrapped in quotes is written unchanged, so it is not quoted twice.
			// Other non-tokens are quoted with escapes: a"b is written as "a\"b".
			if (isToken(value) || (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")))
				sb.append(value);
			else
			{
				sb.append('"');
				for (int i = 0; i < value.length(); i++)
				{
					char c = value.charAt(i);
					if (c == '"' || c == '\\')
						sb.append('\\');
					sb.append(c);
				}
				sb.append('"');
			}
		}
		return sb.toString();
	}

	private static boolean isToken (String s)
	{
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Controls and space (c <= ' '), DEL and non-ASCII (c >= 127), and tspecials all end a
			// token. The empty string is not a token.
			if (c <= ' ' || c >= 127 || TSPECIALS.indexOf(c) >= 0)
				return false;
		}
		return true;
	}

	public boolean equals (Object o)
	{
		if (!(o instanceof MimeType))
			return false;
		MimeType other = (MimeType) o;
		// Parameters are compared as maps, so their order does not count, but their values are
		// compared with case.
		return ObjectUtil.equals2(m_type, other.m_type) && ObjectUtil.equals2(m_subType, other.m_subType)
			&& m_params.equals(other.m_params);
	}

	public int hashCode ()
	{
		//  from the fields equals compares: the order of the parameters does not count
		return ObjectUtil.hashCode(m_params, ObjectUtil.hashCode(m_subType, ObjectUtil.hashCode(m_type, 0)));
	}
}
