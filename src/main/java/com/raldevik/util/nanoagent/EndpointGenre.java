/*
 * Defines the predefined endpoint genres as static instances, each with a URN-style genre name, a
 * short id, a display name, an optional default scheme and an optional ProbeType, and lets callers
 * look up or add genres at run time. Construction links genres to probes: a genre whose ProbeType
 * has no default genre yet becomes that default, so the declaration order of the constants decides
 * each probe's default. Lookups go through GenreBase's static getInstance and getInstanceByShortId
 * and cast the result, and getOrCreateInstance returns an existing endpoint genre or builds a
 * non-predefined one.
 */
package com.raldevik.util.nanoagent;

import com.raldevik.util.text.TextManager;

public final class EndpointGenre extends GenreBase {

    /**
     * Error texts come from the com.raldevik.util package's manager and are used only by
     * getOrCreateInstance for its "null-genre" and "not-ep-genre" messages.
     */
    private static TextManager errors = com.raldevik.util.Package.errors;

    /**
     * BTM_SYSTEM and MGMT_DEVICE have neither a default scheme nor a probe, so they never become a
     * probe's default genre.
     */
    public final static EndpointGenre BTM_SYSTEM =
        new EndpointGenre("urn:com.raldevik.servicegenres:BTM_SYSTEM", "BTM_SYSTEM", "BTM System", null, null);
    public final static EndpointGenre MGMT_DEVICE =
        new EndpointGenre("urn:com.raldevik.servicegenres:MGMT_DEVICE", "MGMT_DEVICE", "Management Device", null, null);
    /**
     * SIMPLE_SERVLET is declared before ADF_SERVLET and both use ProbeType.WEB_APP, so
     * SIMPLE_SERVLET becomes WEB_APP's default genre if none was set earlier; the same order makes
     * JAXWS, not JRF, the JAXWS probe's default, and JAXRPC, not AXIS, the JAXRPC probe's default.
     */
    public final static EndpointGenre SIMPLE_SERVLET =
        new EndpointGenre("urn:com.raldevik.servicegenres:SERVLET", "SERVLET", "Servlet", null, ProbeType.WEB_APP);
    public final static EndpointGenre ADF_SERVLET =
        new EndpointGenre("urn:com.raldevik.servicegenres:ADF", "ADF", "ADF", null, ProbeType.WEB_APP);
    public final static EndpointGenre JAXWS =
        new EndpointGenre("urn:com.raldevik.servicegenres:JAXWS", "JAXWS", "JAX-WS", null, ProbeType.JAXWS);
    public final static EndpointGenre JRF =
        new EndpointGenre("urn:com.raldevik.servicegenres:ORA_WS", "ORA_WS", "Oracle Infra WS", null, ProbeType.JAXWS);
    public final static EndpointGenre JAXRPC =
        new EndpointGenre("urn:com.raldevik.servicegenres:JAXRPC", "JAXRPC", "JAX-RPC", null, ProbeType.JAXRPC);
    public final static EndpointGenre AXIS =
        new EndpointGenre("urn:com.raldevik.servicegenres:AXIS", "AXIS", "Axis/WSDD", null, ProbeType.JAXRPC);
    public final static EndpointGenre AXIS2 =
        new EndpointGenre("urn:com.raldevik.servicegenres:AXIS2", "AXIS2", "Axis2", null, ProbeType.AXIS2);
    /**
     * The fourth argument is the default scheme, here "apjms"; genres given null, such as JAVA,
     * report null from getDefaultScheme.
     */
    public final static EndpointGenre JMS =
        new EndpointGenre("urn:com.raldevik.servicegenres:JMS", "JMS", "JMS", "apjms", ProbeType.JMS);
    public final static EndpointGenre JDBC =
        new EndpointGenre("urn:com.raldevik.servicegenres:JDBC", "JDBC", "JDBC", "apjdbc", ProbeType.JDBC);
    public final static EndpointGenre EJB =
        new EndpointGenre("urn:com.raldevik.servicegenres:EJB", "EJB", "EJB", "ejb", ProbeType.EJB);
    public final static EndpointGenre JAVA =
        new EndpointGenre("urn:com.raldevik.servicegenres:JAVA", "JAVA", "Java Class", null, ProbeType.JAVA);
	public final static EndpointGenre RMI =
        new EndpointGenre("urn:com.raldevik.servicegenres:RMI", "RMI", "RMI", "urn", ProbeType.RMI);

    /**
     * WTC_IMPORT and WTC_EXPORT share the scheme "apwtc" and ProbeType.WTC, so WTC_IMPORT,
     * declared first, is the one that can become the WTC probe's default.
     */
    public final static EndpointGenre WTC_IMPORT =
        new EndpointGenre("urn:com.raldevik.servicegenres:WTC_IMPORT", "WTC_IMPORT", "WTC_IMPORT", "apwtc", ProbeType.WTC);
    public final static EndpointGenre WTC_EXPORT =
        new EndpointGenre("urn:com.raldevik.servicegenres:WTC_EXPORT", "WTC_EXPORT", "WTC_EXPORT", "apwtc", ProbeType.WTC);

    /**
     * Of the three OSB genres OSB_PROXY is declared first and so is the one that may become
     * ProbeType.OSB's default.
     */
    public final static EndpointGenre OSB_PROXY =
        new EndpointGenre("urn:com.raldevik.servicegenres:OSB_PROXY", "OSB_PROXY", "OSB Proxy Service", null, ProbeType.OSB);
    public final static EndpointGenre OSB_BUSINESS =
        new EndpointGenre("urn:com.raldevik.servicegenres:OSB_BUSINESS", "OSB_BUSINESS", "OSB Business Service", null, ProbeType.OSB);
    public final static EndpointGenre OSB_SPLITJOIN =
        new EndpointGenre("urn:com.raldevik.servicegenres:OSB_SPLITJOIN", "OSB_SPLITJOIN", "OSB Split-Join Service", null, ProbeType.OSB);

    public final static EndpointGenre OEG =
        new EndpointGenre("urn:com.raldevik.servicegenres:OEG", "OEG", "OEG", null, ProbeType.OEG);

    /**
     * BW is the first genre given ProbeType.BW, ahead of BW_SOAP through BW_CALLPROCESS, so it is
     * the one that may become that probe's default.
     */
    public final static EndpointGenre BW =
            new EndpointGenre("urn:com.raldevik.servicegenres:JAVA", "JAVA", "Java Class", null, ProbeType.BW);
	public final static EndpointGenre BW_SOAP =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_SOAP", "BW_SOAP", "BW SOAP Service", null, ProbeType.BW);
    public final static EndpointGenre BW_HTTP =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_HTTP", "BW_HTTP", "BW HTTP Service", null, ProbeType.BW);
    public final static EndpointGenre BW_FILE =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_FILE", "BW_FILE", "BW File Service", null, ProbeType.BW);
    public final static EndpointGenre BW_FILE_POLLER =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_FILE_POLLER", "BW_FILE", "BW File Poller Triggered Service", null, ProbeType.BW);
    public final static EndpointGenre BW_JMS =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_JMS", "BW_JMS", "BW JMS Service", null, ProbeType.BW);
    public final static EndpointGenre BW_TIMER =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_TIMER", "BW_TIMER", "BW Timer Service", null, ProbeType.BW);
    public final static EndpointGenre BW_PROCESS =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_PROCESS", "BW_PROCESS", "BW Process Service", null, ProbeType.BW);
    public final static EndpointGenre BW_CALLPROCESS =
        new EndpointGenre("urn:com.raldevik.servicegenres:BW_CALLPROCESS", "BW_CALLPROCESS", "BW Call Process Service", null, ProbeType.BW);

    /**
     * Most Oracle SOA genres use the scheme "scacomp", while ORA_SOA_WS has none; ORA_SOA_BPEL,
     * first with ProbeType.SOA_SUITE, is the one that may become its default.
     */
    public final static EndpointGenre ORA_SOA_BPEL =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_BPEL", "SOA_BPEL", "BPEL Component", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_BPMN =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_BPMN", "SOA_BPMN", "BPMN Component", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_MEDIATOR =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_MEDIATOR", "SOA_MEDIATOR", "Mediator Component", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_BIZRULE =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_BIZRULE", "SOA_BIZRULE", "Business Rule Component", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_SPRING =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_SPRING", "SOA_SPRING", "Spring Component", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_WORKFLOW =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_WORKFLOW", "SOA_WORKFLOW", "Human Workflow", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_WS =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_WS", "SOA_WS", "SOA-based Web Service", null, ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_WSA =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_WSA", "SOA_WSA", "SOA-based Web Service Adapter", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_ADAPTER =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_ADAPTER", "SOA_ADAPTER", "SOA-based Adapter", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_CALLBACK =
        new EndpointGenre("urn:com.raldevik.servicegenres:SOA_CALLBACK", "SOA_CALLBACK", "SOA-based Callback Service", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_EDN =
            new EndpointGenre("urn:com.raldevik.servicegenres:SOA_EDN", "SOA_EDN", "SOA-based Event Delivery Network", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_DIRECT =
            new EndpointGenre("urn:com.raldevik.servicegenres:SOA_DIRECT", "SOA_DIRECT", "SOA Direct Binding", "scacomp", ProbeType.SOA_SUITE);
    public final static EndpointGenre ORA_SOA_JCA =
            new EndpointGenre("urn:com.raldevik.servicegenres:SOA_JCA", "SOA_JCA", "SOA JCA Adapter", "scacomp", ProbeType.SOA_SUITE);

    public final static EndpointGenre WCF =
            new EndpointGenre("urn:com.raldevik.servicegenres:WCF", "WCF", "WCF", null, ProbeType.WCF);
    public final static EndpointGenre ASPNET =
            new EndpointGenre("urn:com.raldevik.servicegenres:ASP.NET", "ASP.NET", "ASP.NET", null, ProbeType.ASPNET);
    public final static EndpointGenre ADONET =
            new EndpointGenre("urn:com.raldevik.servicegenres:ADONET", "ADONET", "ado net", null, ProbeType.ADONET);
    public final static EndpointGenre BIZTALK_SEND =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIZTALK_SEND", "BIZTALK_SEND", "BIZTALK Send", null, ProbeType.BIZTALK);
    public final static EndpointGenre BIZTALK_RECV =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIZTALK_RECV", "BIZTALK_RECV", "BIZTALK Receive", null, ProbeType.BIZTALK);

    public final static EndpointGenre ESS_JAVA_JOB =
            new EndpointGenre("urn:com.raldevik.servicegenres:ESS_JAVA_JOB", "ESS_JAVA_JOB", "Java Job", "apess", ProbeType.ESS);
    public final static EndpointGenre ESS_JAVA_JOB_SCHEDULER =
            new EndpointGenre("urn:com.raldevik.servicegenres:ESS_JAVA_JOB_SCHEDULER", "ESS_JAVA_JOB_SCHEDULER", "Java Job Scheduler", "apess", ProbeType.ESS);

    public final static EndpointGenre JAXRS =
            new EndpointGenre("urn:com.raldevik.servicegenres:JAXRS", "JAXRS", "JAX-RS", null, ProbeType.JAXRS);

    /**
     * JAXRS_SUB shares ProbeType.JAXRS with JAXRS but, declared later, does not replace it as that
     * probe's default; unlike JAXRS it carries the scheme "apjaxrssub".
     */
    public final static EndpointGenre JAXRS_SUB =
            new EndpointGenre("urn:com.raldevik.servicegenres:JAXRS_SUB", "JAXRS_SUB", "JAX-RS Sub", "apjaxrssub", ProbeType.JAXRS);

    /**
     * All five BI Publisher genres share the scheme "apbi" and ProbeType.BI, and BIP, declared
     * first, is the one that may become the default.
     */
    public final static EndpointGenre BIP =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIP", "BIP", "BI Publisher Component", "apbi", ProbeType.BI);
    public final static EndpointGenre BIP_REPORT =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIP_REPORT", "BIP_REPORT", "BI Publisher Report", "apbi", ProbeType.BI);
    public final static EndpointGenre BIP_DATAMODEL =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIP_DATAMODEL", "BIP_DATAMODEL", "BI Publisher Data Model", "apbi", ProbeType.BI);
    public final static EndpointGenre BIP_DATASET =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIP_DATASET", "BIP_DATASET", "BI Publisher Data Set", "apbi", ProbeType.BI);
    public final static EndpointGenre BIP_SCHEDULER =
            new EndpointGenre("urn:com.raldevik.servicegenres:BIP_SCHEDULER", "BIP_SCHEDULER", "BI Publisher Scheduler", "apbi", ProbeType.BI);

    /**
     * Null for genres without a default scheme, e.g. JAVA; every genre made by getOrCreateInstance
     * also gets null.
     */
    private final String _defaultScheme;
    /**
     * Null when no probe applies, as for BTM_SYSTEM or for getOrCreateInstance called with a null
     * probeName.
     */
    private final ProbeType _probe;

    /**
     * Used only by the static constants above, so each of them is flagged as predefined to
     * GenreBase.
     */
    private EndpointGenre(String genreName, String shortGenreId, String friendlyName, String defaultScheme, ProbeType probe) {
    	this(genreName, shortGenreId, friendlyName, defaultScheme, probe, true);
    }

    /**
     * Stores scheme and probe after GenreBase's constructor runs, then claims the probe's default
     * slot only while it is still null, so the first genre for a probe keeps the slot and later
     * ones, predefined or created at run time, never replace it.
     */
    private EndpointGenre(String genreName, String shortGenreId, String friendlyName, String defaultScheme, ProbeType probe, boolean isPredefined) {
        super(genreName, shortGenreId, friendlyName, isPredefined);
        this._defaultScheme = defaultScheme;
        this._probe = probe;

        if (_probe != null) {
            if (_probe.getDefaultEPGenre() == null) {
                _probe.setDefaultEPGenre(this);
            }
        }
    }

    /**
     * The synchronized static methods share the EndpointGenre class lock, so a lookup cannot
     * interleave with getOrCreateInstance's check-then-create; the cast passes a null result
     * through but throws ClassCastException if the id belongs to a non-endpoint genre.
     */
    public synchronized static EndpointGenre getInstance(String genreId) {
        return ((EndpointGenre)GenreBase.getInstance(genreId));
    }

    /**
     * Same as getInstance but keyed by short id, e.g. "JMS" rather than
     * "urn:com.raldevik.servicegenres:JMS".
     */
    public synchronized static EndpointGenre getInstanceByShortId(String genreId) {
        return ((EndpointGenre)GenreBase.getInstanceByShortId(genreId));
    }

    /**
     * Both ids are required but probeName may be null; an existing genre with that id is returned
     * as is, even if shortGenreId or probeName differ from what it was built with, and a
     * non-endpoint genre with that id is rejected with IllegalArgumentException.
     */
    public synchronized static EndpointGenre getOrCreateInstance(String genreId, String shortGenreId, String probeName) {
        if ((genreId == null) || (shortGenreId == null)) {
            throw new IllegalArgumentException(errors.getText("null-genre"));
        }
        GenreBase genre = GenreBase.getInstance(genreId);
        if (genre != null) {
            if (!(genre instanceof EndpointGenre)) {
                String errMsg = errors.getText("not-ep-genre", new Object[]{genreId});
                throw new IllegalArgumentException(errMsg);
            }

            return (EndpointGenre)genre;
        } else {
            ProbeType probeType = null;
            if (probeName != null) {
                probeType = ProbeType.getInstance(probeName);
            }
            // A new genre also uses shortGenreId as its friendly name, has no default scheme and
            // is marked not predefined; e.g. ("urn:x:FOO", "FOO", null) gives friendly name "FOO"
            // and no probe.
            return new EndpointGenre(genreId, shortGenreId, shortGenreId, null, probeType, false);
        }
    }

    /**
     * Always ENDPOINT for this class, never SERVICE.
     */
    public GenreApplicableTo getAppliesTo() {
        return GenreApplicableTo.ENDPOINT;
    }

    public String getDefaultScheme() {
        return this._defaultScheme;
    }

    public ProbeType getProbeType() {
        return this._probe;
    }
}
