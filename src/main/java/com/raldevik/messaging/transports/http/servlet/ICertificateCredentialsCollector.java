/*
 * Declares one operation that returns the certificates that came with a request message.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.messages.RequestMessage;

import java.security.cert.Certificate;

public interface ICertificateCredentialsCollector {

	public Certificate[] collectCertificateCredentials(RequestMessage message);
	
}
