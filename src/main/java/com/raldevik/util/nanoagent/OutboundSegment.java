/*
 * Parses one pipe-separated record with a from side and a to side: eight fields for each side,
 * then a fault code and four numbers, 21 tokens in all. It uses InboundSegment's static helpers
 * for placeholder handling and URI canonicalization, so both record kinds treat "-", "null",
 * blanks and unparseable URIs the same way. The message time and time window come from the caller.
 */
package com.raldevik.util.nanoagent;

import java.util.StringTokenizer;

public class OutboundSegment {

    String toLocation;

    String toServiceName;
    String toServiceNS;
    String toInterfaceName;
    String toEndpointId;
    String toOperation;
    String toAppProtocol;
    String toTransportProtocol;
    String toBinding;

    String fromLocation;

    String fromServiceName;
    String fromServiceNS;
    String fromInterfaceName;
    String fromEndpointId;
    String fromOperation;
    String fromAppProtocol;
    String fromTransportProtocol;
    String fromBinding;

    String faultCode;
    Long faultCount;
    Long requestCount;
    Double responseTime;
    Double maxResponseTime;
    Long recordingTime;
    Long timeWindow;

    public OutboundSegment(Long messageTime, String data, Long timeWindow) {
        // put a space between adjacent separators so that an empty field
        // (i.e. "||") still yields a token
        StringTokenizer st = new StringTokenizer(data.replaceAll("(^|\\|)(?=\\||$)", "$1 "), "|");
        // Token order is fixed: from location, service name, namespace, interface, endpoint id,
        // operation, app protocol and transport protocol, then the same eight for the to side.
        fromLocation = InboundSegment.canonicalizeIfPossible(InboundSegment.assignNull(st.nextToken()));
        fromServiceName = InboundSegment.assignNull(st.nextToken());
        fromServiceNS = InboundSegment.assignNull(st.nextToken());
        fromInterfaceName = InboundSegment.assignNull(st.nextToken());
        fromEndpointId = InboundSegment.assignNull(st.nextToken());
        fromOperation = InboundSegment.assignNull(st.nextToken());
        fromAppProtocol = InboundSegment.assignNull(st.nextToken());
        fromTransportProtocol = InboundSegment.assignNull(st.nextToken());

        // Only the two location fields are canonicalized; the other text fields are kept as given
        // apart from null mapping.
        toLocation = InboundSegment.canonicalizeIfPossible(InboundSegment.assignNull(st.nextToken()));
        toServiceName = InboundSegment.assignNull(st.nextToken());
        toServiceNS = InboundSegment.assignNull(st.nextToken());
        toInterfaceName = InboundSegment.assignNull(st.nextToken());
        toEndpointId = InboundSegment.assignNull(st.nextToken());
        toOperation = InboundSegment.assignNull(st.nextToken());
        toAppProtocol = InboundSegment.assignNull(st.nextToken());
        toTransportProtocol = InboundSegment.assignNull(st.nextToken());
        faultCode = InboundSegment.assignNull(st.nextToken());
        // As in InboundSegment, fewer than 21 tokens throws NoSuchElementException, a blank
        // numeric field throws NumberFormatException, and extra tokens are ignored.
        faultCount = Long.valueOf(st.nextToken());
        requestCount = Long.valueOf(st.nextToken());
        responseTime = Double.valueOf(st.nextToken());
        maxResponseTime = Double.valueOf(st.nextToken());
        // recordingTime is the caller's message time, not a parsed field.
        recordingTime = messageTime;
        this.timeWindow = timeWindow;
    }

    public Long getTimeWindow() {
        return timeWindow;
    }

    public String getToLocation() { return toLocation; }
    public String getToServiceName() { return toServiceName; }
    public String getToServiceNS() { return toServiceNS; }
    public String getToInterfaceName() { return toInterfaceName; }

    /**
     * The endpoint ids are the only fields with setters, one for each side.
     */
    public void setToEndpointId(String toEpId) { toEndpointId = toEpId; }
    public String getToEndpointId() { return toEndpointId; }

    public String getToOperation() { return toOperation; }
    public String getToAppProtocol() { return toAppProtocol; }
    public String getToTransportProtocol() { return toTransportProtocol; }
    public String getToBinding() {
        // Built on first call and cached; a null protocol appears as the text "null", e.g.
        // "http/null".
        if(null == toBinding) {
            toBinding = toAppProtocol+"/"+toTransportProtocol;
        }
        return toBinding;
    }
    public String getFromLocation() { return fromLocation; }
    public String getFromServiceName() { return fromServiceName; }
    public String getFromServiceNS() { return fromServiceNS; }
    public String getFromInterfaceName() { return fromInterfaceName; }

    public void setFromEndpointId(String fromEpId) { fromEndpointId = fromEpId; }
    public String getFromEndpointId() { return fromEndpointId; }

    public String getFromOperation() { return fromOperation; }
    public String getFromAppProtocol() { return fromAppProtocol; }
    public String getFromTransportProtocol() { return fromTransportProtocol; }
    public String getFromBinding() {
        // Uses the same lazy cache as getToBinding, built from the from-side protocols.
        if(null == fromBinding) {
            fromBinding = fromAppProtocol+"/"+fromTransportProtocol;
        }
        return fromBinding;
    }
    public String getFaultCode() { return faultCode; }
    public Long getFaultCount() { return faultCount; }
    public Long getRequestCount() { return requestCount; }
    public Double getResponseTime() { return responseTime; }
    public Double getMaxResponseTime() { return maxResponseTime; }
    public Long getRecordingTime() { return recordingTime; }

}
