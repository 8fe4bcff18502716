package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.transports.http.HttpRequestMessage;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP request message backed by a servlet request.
 */
public interface ServletRequestMessage extends HttpRequestMessage {
	
	/**
	 * Returns a handle to the message-underlying servlet request.
	 * @return the handle to the message-underlying servlet request.
	 */
	public HttpServletRequest getHttpServletRequest();
		
}
