/*
 * Builds JMS endpoints either from a WSDL destination or from a bare apjms URI. Both paths parse
 * the location with JmsUri to get the destination, factory and query parameters. They then fill a
 * JmsEndpointConfig and attach it to a new JmsEndpoint, or return null when the input does not
 * match. generateAbsoluteURL writes the reverse form, and query parameters prefixed with jndi.
 * become context properties with the prefix stripped.
 */
package com.raldevik.wsclient.jms.amber;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.wsdl.AddressExtension;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.jms.JmsAdapter;
import com.raldevik.wsclient.jms.JmsEndpoint;
import com.raldevik.wsclient.jms.JmsEndpointConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class AmberJMSExtn extends JmsAdapter {
	private static boolean _apDoNotTranslate;
	static final String ONE_WAY = AbstractEndpoint.getOpTypeName(AbstractEndpoint.OPTYPE_ONE_WAY);


	public String getAdapterName() {
		return "RaldeVik Standard JMS Adapter";
	}

	public void generateAbsoluteURL(StringBuffer sb, JmsEndpointConfig epc,
									String path) {
		sb.append(JmsUri.JMS_SCHEME).append(":///");
		sb.append(epc.getDestinationName()).append('@');
		sb.append(epc.getFactoryName());
		sb.append("?URI=");
		sb.append(path == null ? "/" : path);
	}

	public JmsEndpoint createIfMatches(WSDLDestination dest)
			throws TransportException {

		// An aux config of any other type makes this adapter decline the destination; a null
		// config is accepted and replaced with a new one below.
		Object auxConf = dest.getAuxConfig();
		if (auxConf != null && !(auxConf instanceof JmsEndpointConfig))
			return null;
		if (AmberJMS.FILTER.matches(dest.getBinding()) == false)
			return null;

		JmsEndpointConfig aux = (JmsEndpointConfig) auxConf;

		JmsEndpoint ep = new JmsEndpoint(this);
		String soapAction = getSoapAction(dest);
		URI uri = getLocationUri(dest);
		JmsUri juri = new JmsUri(uri);
		String jdest = juri.getDestination();
		String jcf = juri.getFactory();
		String relativeUrl = juri.getStringParam("URI");
		String replyTo = juri.getStringParam("replyTo");
		boolean createRequestCorrelationHeader = juri.getBooleanParam("requestCorrId");
		Long timeout = juri.getLongParam("timeout");
		String soapActionName = juri.getStringParam("soapActionName");

		ep.setLocation(uri, soapAction);
		ep.setOpType(dest);
		if (aux == null)
			aux = new JmsEndpointConfig();
		aux.init(jcf, jdest, relativeUrl, replyTo);
		aux.setTimeout(timeout);
		aux.setCreateRequestCorrelationHeader(createRequestCorrelationHeader);
		aux.addInContextProperties(getJndiProps(juri));
		// The property name is overridden only when the URI carries soapActionName, so otherwise
		// the config keeps the value it already had.
		if (soapActionName != null)
			aux.setSoapActionPropertyName(soapActionName);
		ep.setEndpointConfig(aux);

		return ep;
	}

	/**
	 * Copies each parameter whose name starts with jndi. under the remaining text, so jndi.a=x
	 * becomes a=x; returns null rather than an empty table when no parameter matches.
	 */
	private Hashtable getJndiProps(JmsUri uri) {
		Hashtable props = null;
		for (Iterator it = uri.getParams().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (name.startsWith(JmsUri.JNDI_PREFIX)) {
				if (props == null)
					props = new Hashtable();
				props.put(name.substring(JmsUri.JNDI_PREFIX.length()), value);
			}
		}
		return props;
	}

	/**
	 * Matches on the scheme alone, ignoring case; unlike the WSDL overload it sets no SOAP action,
	 * op type, correlation flag or soapActionName.
	 */
	public JmsEndpoint createIfMatches(URI uri) throws TransportException {

		if (JmsUri.JMS_SCHEME.equalsIgnoreCase(uri.getScheme())) {
			JmsEndpointConfig aux = new JmsEndpointConfig();
			JmsEndpoint ep = new JmsEndpoint(this);
			JmsUri juri = new JmsUri(uri);
			aux.setContextProperties(getJndiProps(juri));
			String jdest = juri.getDestination();
			String jcf = juri.getFactory();
			String relativeUrl = juri.getStringParam("URI");
			String replyTo = juri.getStringParam("replyTo");
			Long timeout = juri.getLongParam("timeout");

			ep.setLocation(uri, null);
			aux.init(jcf, jdest, relativeUrl, replyTo);
			aux.setTimeout(timeout);
			ep.setEndpointConfig(aux);
			return ep;
		}
		return null;
	}

	/**
	 * A syntax error while encoding is rethrown as a bad-URI TransportException that carries the
	 * raw location text.
	 */
	private URI getLocationUri(WSDLDestination dest) throws TransportException {
		String location = null;
		try {
			AddressExtension addr = dest.getAddress();
			location = addr.getLocation();
			return UriBuilder.encodeURI(location);
		} catch (URISyntaxException ex) {
			throw JmsUri.badURI(location, ex.toString());
		}
	}

}
