package com.raldevik.container;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Receives the first request.
 */
public interface FirstRequestConsumer
{
	/**
	 * Deliver the first request.
	 */
	void firstRequest(HttpServletRequest request) throws ServletException;
}
