/*
 * Holds one HTTPSession, created with this object and returned on every call.
 */
package com.raldevik.wsclient.http;

import com.raldevik.protocol.http.client.HTTPSession;

class AmberHTTPSession {

	AmberHTTPSession() {
	}

	HTTPSession getHTTPSession() {
		return m_session;
	}

	HTTPSession m_session = new HTTPSession();

}
