/*
 * Checks that inbound and outbound statistics records, each built from a timestamp, a
 * pipe-separated field string and an interval, are split into typed fields. An empty field is read
 * back as null. The binding comes from two adjacent fields joined with a slash, and counts and
 * times are parsed into Long and Double values.
 */
package com.raldevik.util.nanoagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Nano-agent statistics records with empty fields. */
class SegmentTest {

    @Test
    void parsesInboundRecordWithEmptyField() {
        // The third field is empty. The expected values after it show that later fields keep their
        // positions, so adjacent separators must not be collapsed.
        InboundSegment in = new InboundSegment(Long.valueOf(1000), "http://10.1.2.3:8080/recv|OrderService||OrderPort|ep1|submit|SOAP|HTTP"
                + "|http://10.1.2.3:8080/orders|10.9.8.7|-|2|7|12.5|40.0", Long.valueOf(60));
        assertEquals("http://10.1.2.3:8080/recv", in.getReceivedByLocation());
        assertEquals("OrderService", in.getServiceName());
        assertNull(in.getServiceNS());
        assertEquals("OrderPort", in.getInterfaceName());
        assertEquals("SOAP/HTTP", in.getBinding());
        assertEquals("10.9.8.7", in.getClientIp());
        assertNull(in.getFaultCode());
        assertEquals(Long.valueOf(7), in.getRequestCount());
        assertEquals(Double.valueOf(40.0), in.getMaxResponseTime());
    }

    @Test
    void parsesOutboundRecordWithAdjacentEmptyFields() {
        // Two empty fields follow the caller name and one more comes before the counts. Each pair
        // of adjacent separators must yield its own null field, or every later getter would be
        // shifted by one.
        OutboundSegment out = new OutboundSegment(Long.valueOf(1000), "http://10.1.2.3/a|Caller|||ep1|call|SOAP|HTTP"
                + "|http://10.1.2.4/b|Callee|urn:ns|CalleePort|ep2|op|SOAP|JMS||0|3|5.0|9.0", Long.valueOf(60));
        assertEquals("Caller", out.getFromServiceName());
        assertNull(out.getFromServiceNS());
        assertNull(out.getFromInterfaceName());
        assertEquals("ep1", out.getFromEndpointId());
        assertEquals("http://10.1.2.4/b", out.getToLocation());
        assertEquals("SOAP/JMS", out.getToBinding());
        assertNull(out.getFaultCode());
        assertEquals(Long.valueOf(3), out.getRequestCount());
        assertEquals(Double.valueOf(9.0), out.getMaxResponseTime());
    }
}
