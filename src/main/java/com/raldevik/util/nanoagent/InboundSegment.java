/*
 * Parses one pipe-separated record into fields and pairs it with a message time and a time window
 * given by the caller. The constructor reads fifteen tokens in a fixed order, maps placeholder
 * values to null through assignNull, and canonicalizes the two location fields where they parse as
 * URIs. OutboundSegment reuses both static helpers.
 */
package com.raldevik.util.nanoagent;

import com.raldevik.util.UriCanonicalizer;

import java.net.URISyntaxException;
import java.util.StringTokenizer;

public class InboundSegment {

    String location;
    String receivedByLocation;

    String serviceName;
    String serviceNS;
    String interfaceName;
    String endpointId;
    String operation;
    String appProtocol;
    String transportProtocol;
    String clientIp;

    String faultCode;
    Long faultCount;
    Long requestCount;
    Double responseTime;
    Double maxResponseTime;
    Long recordingTime;
    String binding;
    Long timeWindow;

    public InboundSegment(Long messageTime, String data, Long timeWindow) {
        // StringTokenizer drops empty tokens, so the regex first puts a space into every empty
        // field, e.g. "a||b|" becomes "a| |b| ", which keeps later fields in position; assignNull
        // then turns that space into null.
        StringTokenizer st = new StringTokenizer(data.replaceAll("(^|\\|)(?=\\||$)", "$1 "), "|");
        receivedByLocation = InboundSegment.canonicalizeIfPossible(InboundSegment.assignNull(st.nextToken()));
        serviceName = InboundSegment.assignNull(st.nextToken());
        serviceNS = InboundSegment.assignNull(st.nextToken());
        interfaceName = InboundSegment.assignNull(st.nextToken());
        endpointId = InboundSegment.assignNull(st.nextToken());
        operation = InboundSegment.assignNull(st.nextToken());
        appProtocol = InboundSegment.assignNull(st.nextToken());
        transportProtocol = InboundSegment.assignNull(st.nextToken());
        location = canonicalizeIfPossible(InboundSegment.assignNull(st.nextToken()));
        clientIp = InboundSegment.assignNull(st.nextToken());
        faultCode = InboundSegment.assignNull(st.nextToken());
        // The last four fields must be numbers: a missing token throws NoSuchElementException, a
        // blank one fails in valueOf with NumberFormatException, and tokens past the fifteenth are
        // ignored.
        faultCount = Long.valueOf(st.nextToken());
        requestCount = Long.valueOf(st.nextToken());
        responseTime = Double.valueOf(st.nextToken());
        maxResponseTime = Double.valueOf(st.nextToken());
        recordingTime = messageTime;
        this.timeWindow = timeWindow;
    }

    public Long getTimeWindow() {
        return timeWindow;
    }

    public static String canonicalizeIfPossible(String url)
    {
        // A null, or a value UriCanonicalizer rejects, is returned unchanged.
        if (url != null)
        {
            try
            {
                url = UriCanonicalizer.canonicalize(url);
            }
            catch (URISyntaxException e)
            {
                // not a valid URI; keep the original value
            }
        }
        return url;
    }

    /**
     * Treats "-", "null" and empty or whitespace-only text as no value; anything else, including
     * null itself, comes back as given.
     */
    public static String assignNull(String inStr) {
        String retStr = inStr;
        if ( inStr != null
                && ( inStr.equals("-") || inStr.equals("null") || inStr.trim().length() == 0) ) {
            retStr = null;
        }
        return retStr;
    }

    public String getClientIp() { return clientIp; }
    public String getLocation() { return location; }
    public String getReceivedByLocation() { return receivedByLocation; }

    public String getServiceName() { return serviceName; }
    public String getServiceNS() { return serviceNS; }
    public String getInterfaceName() { return interfaceName; }

    /**
     * Replaces the parsed endpoint id; this is the only field with a setter.
     */
    public void setEndpointId(String eId) { endpointId = eId; }
    public String getEndpointId() { return endpointId; }

    public String getOperation() { return operation; }
    public String getAppProtocol() { return appProtocol; }
    public String getTransportProtocol() { return transportProtocol; }
    public String getBinding() {
        // Built once and then cached; a null protocol shows up as the text "null", e.g.
        // "null/http".
        if(null == binding) {
            binding = appProtocol+"/"+transportProtocol;
        }
        return binding;
    }

    public String getFaultCode() { return faultCode; }
    public Long getFaultCount() { return faultCount; }
    public Long getRequestCount() { return requestCount; }
    public Double getResponseTime() { return responseTime; }
    public Double getMaxResponseTime() { return maxResponseTime; }
    public Long getRecordingTime() { return recordingTime; }

}
