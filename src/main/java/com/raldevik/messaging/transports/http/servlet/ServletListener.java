/*
 * Message listener named "servlet" whose init and dispose do nothing, and it does not keep the
 * service passed to init.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.service.MessageListener;
import com.raldevik.messaging.service.MessageService;

public class ServletListener implements MessageListener {

    public String getName() {
        return "servlet";
    }

    public void init(MessageService service) {
    }

    public void dispose() {
    }

}
