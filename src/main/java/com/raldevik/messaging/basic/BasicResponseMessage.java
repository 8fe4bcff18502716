/*
 * A response message that adds a correlation id and an end time to the basic transport message and
 * hands its properties to MessageUtils when formatted.
 */
package com.raldevik.messaging.basic;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.ResponseMessage;

public class BasicResponseMessage extends BasicTransportMessage implements ResponseMessage {
    /**
     * Only read here; nothing in this class assigns it, so it stays null unless a subclass sets
     * it.
     */
    protected String m_correlationId;
    protected long m_endTime;

    ////////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////////
    protected BasicResponseMessage() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // TransportMessage interface
    ////////////////////////////////////////////////////////////////////////////
    public String getMessageTypeName() {
        return "BasicResponseMessage";
    }

    ////////////////////////////////////////////////////////////////////////////
    // ResponseMessage interface
    ////////////////////////////////////////////////////////////////////////////
    public String getCorrelationId() {
        return m_correlationId;
    }

    public void dumpProperties(MessageFormatter fmt) {
        MessageUtils.dumpResponseProperties(fmt, this);
    }

    // number of milliseconds elapsed
    // since 00:00:00.000 on January 1, 1970, UTC
    public long getEndTimeMillis() {
        // Zero means unset. The first read stamps the current time and later reads return that
        // same value, unless setEndTimeMillis stores zero again, which re-arms the stamp.
        if (m_endTime == 0L)
            m_endTime = System.currentTimeMillis();
        return m_endTime;
    }

    protected void setEndTimeMillis(long time) {
        m_endTime = time;
    }
}
