package com.raldevik.container.impl.servlet;

import com.raldevik.container.PlatformDeploymentUnitFactory;
import com.raldevik.container.URLChecker;
import com.raldevik.messaging.service.MessageListener;
import com.raldevik.messaging.service.MessageProcessor;
import com.raldevik.messaging.service.MessageService;
import com.raldevik.messaging.test.TestService;
import com.raldevik.messaging.transports.http.servlet.AbstractServletRequestMessage;
import com.raldevik.messaging.transports.http.servlet.ServletListener;
import com.raldevik.messaging.transports.http.servlet.ServletResponseMessage;
import com.raldevik.protocol.MessageException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The agent's start in a servlet container: a filter in front of the web
 * application (declared in WEB-INF/web.xml). At start-up it creates the
 * deployment unit; each request is handed, wrapped as a message, to the
 * message service before the web application answers it; at shut-down the
 * deployment unit is destroyed.
 */
public class DeploymentUnitFilter implements Filter {
    private static boolean _apDoNotTranslate;

    private ServletDeploymentUnit m_unit;

    private MessageService m_service;

    private MessageListener m_listener;

    /**
     * Creates the deployment unit for the web application; its first request
     * fixes the container and deployment URIs by URL checking.
     */
    public void init(FilterConfig config) throws ServletException {
        m_unit = (ServletDeploymentUnit)PlatformDeploymentUnitFactory.createPlatformDefaultDeploymentUnit(config.getServletContext());
        m_unit.tryURLs();
        m_service = new TestService();
        m_listener = new ServletListener();
        m_listener.init(m_service);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;

        // URL check probes come in while the first request is checking URLs,
        // so they are answered before the first request is waited for.
        String query = req.getQueryString();
        if (query != null && query.startsWith(URLChecker.CHECK_URL)) {
            m_unit.checkURL(req.getRequestURL() + "?" + query, resp);
            return;
        }

        m_unit.firstRequest(req);

        try {
            AbstractServletRequestMessage requestMessage = AbstractServletRequestMessage.createRequestMessage(m_listener, req);
            ServletResponseMessage responseMessage = new ServletResponseMessage(m_listener, resp);

            String contextPath = req.getContextPath();
            MessageProcessor processor = m_service.startRequest(m_listener,
                    req.getRequestURI().substring(contextPath.length()), contextPath,
                    req.getRequestURL().toString(), "GET".equals(req.getMethod()), query);
            processor.processRequest(requestMessage, responseMessage);

            chain.doFilter(requestMessage.getHttpServletRequest(), responseMessage.getHttpServletResponse());

            processor.processResponse(responseMessage);
            responseMessage.flushChanges();
        } catch (MessageException e) {
            throw new ServletException(e);
        }
    }

    public void destroy() {
        ServletDeploymentUnitFactory.destroyInstance();
        m_listener.dispose();
    }
}
