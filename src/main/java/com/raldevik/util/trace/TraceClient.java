package com.raldevik.util.trace;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.creds.APCredentialSet;
import com.raldevik.util.Resources;
import com.raldevik.util.soap.SOAPCreator;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.wsclient.SOAPBrokerException;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.DocumentPrettyPrinter;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSender;
import com.raldevik.wsclient.WSSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.SocketHandler;
import java.util.logging.XMLFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The TraceClient class is the main class for managing loggers.  It lists
 * laggers known to a given agent, changes logger levels, list the change
 * handlers attached to the loggers, add and remove handlers, and open streams
 * for writing log records remotely to clients.
 *
 */
public class TraceClient {
    /**
     * Every request and reply element name carries this prefix. newRequest binds it to the amf
     * namespace on the root element, so the prefix and that binding must change together. Replies
     * are searched with the same prefixed names.
     */
    private final static String AP_PFX = "ap:";
    private final static String TRACE_LOGGER = AP_PFX + "traceLogger";
    private final static String LOGGER = AP_PFX + "logger";
    private final static String NAME = AP_PFX + "name";
    private final static String LEVEL = AP_PFX + "level";
    private final static String LOGGER_LEVEL_SET = AP_PFX + "loggerLevelSet";
    private final static String GET_LOGGERS = AP_PFX + "getLoggers";
    private final static String LOGGER_LIST = AP_PFX + "loggerList";
    private final static String GET_HANDLERS = AP_PFX + "getHandlers";
    private final static String HANDLER_LIST = AP_PFX + "handlerList";
    private final static String HANDLER = AP_PFX + "handler";
    private final static String HANDLER_TYPE = AP_PFX + "handlerType";
    private final static String HASH_CODE = AP_PFX + "hashCode";
    private final static String INIT = AP_PFX + "init";
    private final static String PARAM = AP_PFX + "param";
    private final static String VALUE = AP_PFX + "value";
    private final static String LOGGERS = AP_PFX + "loggers";
    private final static String HANDLER_CREATED = AP_PFX + "handlerCreated";
    private final static String REMOVE_HANDLER = AP_PFX + "removeHandler";
    private final static String HANDLER_REMOVED = AP_PFX + "handlerRemoved";
    private final static String HANDLER_NOTFOUND = AP_PFX + "handlerNotFound";
    private final static String LOGGER_NOTFOUND = AP_PFX + "loggerNotFound";
    private final static String COUNT = AP_PFX + "count";
    private final static String LIMIT = AP_PFX + "limit";

    private static TextManager errors = Package.errors;
    private static TextManager texts = Package.texts;

    /**
     * Constant declaring the FileHandler type.
     */
    public final static String FILE_HANDLER_TYPE = "FileHandler";
    /**
     * Constant declaring the SocketHandler type.
     */
    public final static String SOCKET_HANDLER_TYPE = "SocketHandler";
    /**
     * Constant declaring the Unknown handler type.
     */
    public final static String UNKNOWN_HANDLER_TYPE = "UnknownHandler";

    /**
     * A Trace Logger is a descriptor that embodies a logger name
     * and the logging level of that logger.
     */
    public static class TraceLogger {
        private String name;
        /**
         * A null level means no explicit level. toString prints it as default, and setLoggers
         * sends it as the string null.
         */
        private Level level;
        private String description;

        /**
         * Construct a TraceLogger given a name and a logging level.
         *
         * @param name name of the logger
         * @param level logging level of the logger
         */
        public TraceLogger(String name, Level level) {
            this.name = name;
            this.level = level;
        }
        public TraceLogger(String name, Level level, String description) {
            this(name, level);
            this.description = description;
        }
        /**
         * set the name of the logger
         *
         * @param name name of the logger
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * get the name of the logger
         *
         * @return name of the logger
         */
        public String getName() {
            return name;
        }

        /**
         * get the level of the logger
         *
         * @return level of the logger
         */
        public Level getLevel() {
            return level;
        }

        /**
         * set the level of the logger
         *
         * @param level level of the logger
         */
        public void setLevel(Level level) {
            this.level = level;
        }
        /**
         * get the description of the logger
         *
         * @return description of the logger
         */
        public String getDescription() {
            return description;
        }

        /**
         * set the description of the logger
         *
         * @param description description of the logger
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * produce a debugging decription of this object
         *
         * @return debug description of this object
         */
        public String toString() {
            return name + ":" + (level == null ? "default" : level.getName());
        }
    }

    /**
     * Client-side description of a handler attached to a logger
     * on the agent.
     *
     */
    public class TraceHandler {
        /**
         * This is a non-static inner class, so each instance belongs to a TraceClient. The id is
         * the agent's hash code string, and it is the value removeHandler sends back to the agent.
         */
        private String handlerType;
        private String id;
        private Level level;


        /**
         * Construct a default TraceHandler.
         *
         */
        public TraceHandler() {}

        /**
         * Construct a TraceHandler.
         *
         * @param handlerType  type of handler
         * @param id hashcode of the handler, in its string representation
         * @param level the level of the handler
         */
        public TraceHandler(String handlerType, String id, Level level) {
            this.handlerType = handlerType;
            this.id = id;
            this.level = level;
        }

        /**
         * Return this handler identifier.  This identifier is created
         * from the handler's hashcode.
         *
         * @return the handler identifier
         */
        public String getId() {return id;}


        protected void setId(String id) {this.id = id;}

        /**
         * Return this handler level.  This is the level that limits
         * the type of trace records that will be sent to the trace handler.
         *
         * @return this handler level
         */
        public Level getLevel() {return level;}

        /**
         * Set this handler level.  This is the level that limits the type
         * of trace records that will be sent to this handler.
         *
         * @param level the handler level
         */
        protected void setLevel(Level level) {this.level = level;}

        /**
         * Get the handler-type of this handler, such as
         * FileHandler or SocketHandler (case matters).
         *
         * @return the handler type
         */
        public String getHandlerType() {return handlerType;}

        protected void setHandlerType(String handlerType) {this.handlerType = handlerType;}

        /**
         * Return a debugging dump of this object.
         *
         * @see java.lang.Object#toString
         *
         * @return general description of this object
         */
        public String toString() {
            // Handlers produced by this class always carry a level parsed from the agent reply.
            return handlerType + ":" + id + ":" + level.getName();
        }
    }

    /**
     * A TraceFileHandler is a handler per the definition of the Java logging
     * package.
     *
     * <p>Implement a file handler. Note that this object is only a client-side
     * representation of the file handler.</p>
     *
     *
     */
    public class TraceFileHandler extends TraceHandler {
        private String filename;
        /**
         * limit is bytes per file and count is the number of rotating files, as given to
         * FileHandler. Both stay 0 until set, and every method here that builds one sets them.
         */
        private int limit;
        private int count;

        /**
         * Constructs a FileHandler. Typically the addFileHandler method
         * constructs the TraceFileHandler.
         *
         * @param handlerType type of handler
         * @param id identifier (hashcode) of the handler
         * @param level logging level of the handler
         * @param filename name of the file for storing logs
         */
        public TraceFileHandler(String handlerType, String id, Level level, String filename) {
            super(handlerType, id, level);
            this.filename = filename;
        }

        /**
         * Return the name of the log file.
         *
         * @return name of the log file
         */
        public String getFilename() { return filename; }

        /**
         * Return the limit on the size of the log file.
         *
         * @return limit on the size of the log file
         */
        public int getLimit() { return limit; }
        public void setLimit(int limit) { this.limit = limit; }

        /**
         * Return number of files for limit count.
         *
         * @return number of files for limit count
         */
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }

        /**
         * Return a debugging dump of this object.
         *
         * @see java.lang.Object#toString
         *
         * @return general description of this object
         */
        public String toString() {
            return super.toString() + " " + filename;
        }
    }

    /**
     * A TraceSocketHandler opens a server socket on the local host to
     * which the agent connects.  Every line received on that socket is
     * copied to the output stream given at construction time.
     *
     */
    public class TraceSocketHandler extends TraceHandler implements Runnable {
        /**
         * serverSocket exists from initialize until close. connection exists only once the agent
         * has connected.
         */
        private ServerSocket serverSocket;
        private Socket connection;
        private String hostname;
        private int port;
        private OutputStream outputStream;

        /**
         * Implement a client-side representation of a socket handle connected to
         * an agent.
         *
         * @param out OutputStream to which the logging process should redirect it's
         * remote logging content
         */
        public TraceSocketHandler(OutputStream out) {
            outputStream = out;
        }

        public void set(String handlerType, String id, Level level) {
            setHandlerType(handlerType);
            setId(id);
            setLevel(level);
        }

        /**
         * The listener is bound and its accept thread started before the agent is told where to
         * connect. That way the agent's connection attempt finds an open socket.
         */
        void initialize() throws IOException {
            // A numeric address string is sent to the agent, not a host name.
            hostname = InetAddress.getLocalHost().getHostAddress();
            serverSocket =
                new ServerSocket(
                    0, // any port
                    5, // backlog
                    InetAddress.getLocalHost()); // local host address
            new Thread(this).start(); // thread accepting the agent's connection
            try { // give the accept thread a moment to start
                Thread.sleep(100L);
            } catch (InterruptedException ex) {}
            // Port 0 asks the system for any free port. The actual number is fixed once the
            // ServerSocket is constructed.
            port = serverSocket.getLocalPort();
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        /**
         * Allows client to close this handler.
         *
         */
        public void close() {
            if (connection != null) {
                try {
                    connection.close();
                    connection = null;
                } catch (IOException ignored) {}
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException ignored) {}
            }
        }

        /**
         * This runs on the thread started by initialize and serves exactly one connection. When
         * the agent disconnects or any IO error occurs, both sockets are closed and nothing
         * further is accepted.
         */
        public void run() {
            try {
                connection = serverSocket.accept(); // Blocks
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // readLine strips the line ending, and each line is written back with a single
                // newline, so CRLF from the agent becomes LF. Bytes are decoded and re-encoded
                // with the platform default charset.
                String str = br.readLine();
                while (str != null) {
                    outputStream.write(str.getBytes());
                    outputStream.write('\n');
                    // Flushing after each line makes records appear at the output as they arrive.
                    outputStream.flush();
                    str = br.readLine();
                }
            } catch (IOException ignored) {}
            close();
        }
    }

    /**
     * This class is constructed at the client-side, and repeatedly
     * connects to the agent to allow the user to gain agent-wide
     * control over the java.util.logging facility.
     *
     * @param url the url to which the client should connect.
     */
    public TraceClient(String url) {
        initialize(url, null);
    }


    /**
     * This class is constructed at the client-side, and repeatedly
     * connects to the agent to allow the user to gain agent-wide
     * control over the java.util.logging facility.
     *
     * @param url the url to which the client should connect.
     * @param mgmtCreds the credset used for the management channel
     */
    public TraceClient(String url, APCredentialSet mgmtCreds) {
        initialize(url, mgmtCreds);
    }

    /**
     * Do the actual initialization of constructors.
     *
     * @param url the url to which the client should connect.
     * @param mgmtCreds the credset used for the management channel
     */
    private void initialize(String url, APCredentialSet mgmtCreds) {
        // Only a transport failure while creating the sender stops construction, reported as
        // IllegalArgumentException naming the url. Any failure reading TraceClient.xml is printed
        // and swallowed, leaving defaultTraces with whatever entries were read before it.
        try {
            WSSession ws_sess = WSClient.createSession();
            WSEndpoint ws_ep = WSClient.createEndpoint(url, null);
            ws = ws_ep.createSender(ws_sess);
            if (mgmtCreds != null)
                ws.setCredentials(mgmtCreds);
        } catch (TransportException te) {
            throw new IllegalArgumentException(
                errors.getText("Trace-Illegal-Exception", new Object[]{url}));
        }
        // This maps a trace name to a TraceLogger whose level starts as null. getLoggers fills in
        // the level from the agent.
        defaultTraces = new HashMap();
        InputStream in = Resources.getResourceAsStream(
                "com/raldevik/util/trace/TraceClient.xml",
                getClass());
        try {
            Node root =
                DocumentInstanceFactory.create(in, false).getDOM().
                    getDocumentElement();
            Node n = DOM.getChild(
                root,
                "http://namespace.raldevik.com/amf",
                "traces");
            if (n != null) {
                Node[] nn = DOM.getChildren(
                    n,
                    "http://namespace.raldevik.com/amf",
                    "trace");
                if (nn != null)
                    for (int i = 0; i < nn.length; i++) {
                        String traceName = DOM.getPathValue(
                            nn[i],
                            "http://namespace.raldevik.com/amf",
                            "name");
                        String traceDesc = DOM.getPathValue(
                            nn[i],
                            "http://namespace.raldevik.com/amf",
                            "description");
                        // A repeated name replaces the earlier entry and its description.
                        defaultTraces.put(
                            traceName,
                            new TraceLogger(
                                traceName,
                                null,
                                traceDesc));
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Return a list of known loggers, their levels, and their descriptions.
     * The default traces are listed first, with the levels reported by the
     * agent, followed by the other loggers known to the agent.
     *
     * @return list of TraceLogger constructs.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public List getLoggers() throws TraceClientException, SOAPBrokerException {
        // The defaults returned are the same objects held in defaultTraces, so levels set here
        // persist into later calls. A default that the agent no longer reports keeps the level
        // from the previous call, or null the first time. Defaults come out in HashMap order, not
        // file order.
        ArrayList ret = new ArrayList();
        Iterator it = defaultTraces.values().iterator();
        while (it.hasNext()) {
            TraceLogger traceLogger = (TraceLogger)it.next();
            ret.add(traceLogger);
        }
        List agentLoggers = getKnownLoggers();
        it = agentLoggers.iterator();
        while (it.hasNext()) {
            TraceLogger agentLogger = (TraceLogger)it.next();
            TraceLogger defaultLogger =
                (TraceLogger)defaultTraces.get(agentLogger.getName());
            if (defaultLogger != null)
                defaultLogger.setLevel(agentLogger.getLevel());
                else
                    ret.add(agentLogger);
        }
        return ret;
    }

    /**
     * Return a list of the loggers known to the agent and their levels.
     *
     * @return list of TraceLogger constructs.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public List getKnownLoggers() throws TraceClientException, SOAPBrokerException {
        // A null reply document gives an empty list. A reply without loggerList throws through
        // unexpectedReply.
        SOAPCreator req = newRequest();
        req.beginElement(GET_LOGGERS);
        req.endElement();
        endRequest(req);
        ArrayList ret = new ArrayList();
        Document doc = sendRequest(req);
        if (doc != null) {
            Node node = DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                LOGGER_LIST);
            if (node != null) {
                Node[] nl = DOM.getChildren(
                    node,
                    "http://namespace.raldevik.com/amf",
                    LOGGER);
                for (int i = 0; i < nl.length; i++) {
                    Node n = nl[i];
                    String name = DOM.getPathValue(
                        n,
                        "http://namespace.raldevik.com/amf",
                        NAME);
                    String level = DOM.getPathValue(
                        n,
                        "http://namespace.raldevik.com/amf",
                        LEVEL);
                    try {
                        if (level != null && !level.equals("")) {
                            // Level.parse accepts a name such as FINE or a number such as 500.
                            // Anything else throws, and the entry is dropped.
                            ret.add(new TraceLogger(name, Level.parse(level)));
                        } else {
                            ret.add(new TraceLogger(name, null));
                        }
                    } catch (IllegalArgumentException ignored) {}
                    // A level that cannot be translated to a
                    // java.util.logging.Level drops the logger entry.
                }
            } else
                unexpectedReply(doc);
        }
        return ret;
    }

    /**
     * Change level of a single logger.  This amounts to having a
     * single-element logger list.
     *
     * @see #setLoggers
     */
    public void setLogger(TraceLogger log)
        throws TraceClientException, SOAPBrokerException {
        // A null logger sends nothing.
        if (log != null) {
            ArrayList list = new ArrayList();
            list.add(log);
            setLoggers(list);
        }
    }

    /**
     * Set loggers to levels, per TraceLoggers list being passed-in.
     *
     * @param list list of TraceLogger
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public void setLoggers(List list)
        throws TraceClientException, SOAPBrokerException {
        // A null list sends nothing. An empty list still sends a request that holds no logger
        // elements.
        if (list != null) {
            SOAPCreator req = newRequest();
            for (int i = 0; i < list.size(); i++) {
                TraceLogger log = (TraceLogger)list.get(i);
                String name = log.getName();
                String level;
                if (log.getLevel() != null)
                    level = log.getLevel().getName();
                else
                    level = "null"; // no explicit level
                // The logger elements sit directly under traceLogger, with no wrapping operation
                // element, unlike the get and remove requests.
                req.beginElement(LOGGER);
                req.writeElement(NAME, name);
                req.writeElement(LEVEL, level);
                req.endElement();
            }
            endRequest(req);
            Document doc = sendRequest(req);
            if (doc != null) {
                Node node = DOM.searchChild(
                    doc.getDocumentElement(),
                    "http://namespace.raldevik.com/amf",
                    LOGGER_LEVEL_SET);
                if (node == null)
                    unexpectedReply(doc);
            }
        }

    }

    /**
     * This lists the handlers the agent reports for one logger. FileHandler entries become
     * TraceFileHandler, with the file name taken from the name element. Every other type,
     * SocketHandler included, becomes a plain TraceHandler, so removeHandler sends it to the agent
     * instead of closing it locally.
     */
    public List getActiveHandlers(String loggerName) throws TraceClientException, SOAPBrokerException {
        SOAPCreator req = newRequest();
        req.beginElement(GET_HANDLERS);
        req.writeElement(NAME, loggerName);
        req.endElement();
        endRequest(req);
        ArrayList ret = new ArrayList();
        Document doc = sendRequest(req);
        if (doc != null) {
            Node node = DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                HANDLER_LIST);
            if (node != null) {
                Node[] nl = DOM.getChildren(
                    node,
                    "http://namespace.raldevik.com/amf",
                    HANDLER);
                for (int i = 0; i < nl.length; i++) {
                    Node n = nl[i];
                    String handlerType = DOM.getPathValue(
                        n,
                        "http://namespace.raldevik.com/amf",
                        HANDLER_TYPE);
                    String hashCode = DOM.getPathValue(
                        n,
                        "http://namespace.raldevik.com/amf",
                        HASH_CODE);
                    String level = DOM.getPathValue(
                        n,
                        "http://namespace.raldevik.com/amf",
                        LEVEL);
                    String name = DOM.getPathValue(
                        n,
                        "http://namespace.raldevik.com/amf",
                        NAME);
                    try {
                        TraceHandler logHandler = null;
                        if (handlerType.equals(FILE_HANDLER_TYPE)) {
                            logHandler = new TraceFileHandler(
                                handlerType,
                                hashCode,
                                Level.parse(level),
                                name);
                            // count and limit are parsed together. If either one is missing or
                            // malformed, both fall back to 2 files of 1000000 bytes, even if the
                            // other parsed.
                            int count = 0;
                            int limit = 0;
                            // This inner catch must stay inside the outer try.
                            // NumberFormatException extends IllegalArgumentException, so if the
                            // outer handler caught it, the whole entry would be dropped instead of
                            // falling back.
                            try {
                                count = Integer.parseInt(DOM.getPathValue(n,
                                    "http://namespace.raldevik.com/amf", COUNT));
                                limit = Integer.parseInt(DOM.getPathValue(n,
                                    "http://namespace.raldevik.com/amf", LIMIT));
                            } catch (NumberFormatException ex) {
                                // missing or malformed values fall back to the defaults
                                count = FILEHANDLER_COUNT;
                                limit = FILEHANDLER_LIMIT;
                            }
                            ((TraceFileHandler)logHandler).setCount(count);
                            ((TraceFileHandler)logHandler).setLimit(limit);

                        } else {
                            logHandler = new TraceHandler(
                                handlerType,
                                hashCode,
                                Level.parse(level));
                        }
                        ret.add(logHandler);
                    } catch (IllegalArgumentException ignored) {}
                    // A level that cannot be translated to a
                    // java.util.logging.Level drops the handler entry.
                }
            } else
                unexpectedReply(doc);
        }
        return ret;
    }


    /**
     * Add a file handler.
     *
     * @param loggerName name of logger for which the file handler
     *   should be added.
     * @param filename name of file to which the process should write
     *   its trace records.
     * @return the file handler that has been created.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public TraceFileHandler addFileHandler(String loggerName, String filename)
        throws TraceClientException, SOAPBrokerException {
        // The simple formatter is the default.
        return addFileHandler(loggerName, filename, false);
    }

    /**
     * These are the defaults for new file handlers and for replies without a usable count or
     * limit. They rotate over 2 files of about 1000000 bytes each, roughly 2 MB per handler.
     */
    private static int FILEHANDLER_LIMIT = 1000000;
    private static int FILEHANDLER_COUNT = 2;

    /**
     * Add a file handler.
     *
     * @param loggerName name of logger for which the file handler
     *   should be added.
     * @param filename name of file to which the process should write
     *   its trace records.
     * @param xmlFormatter if this is a true value, we use the XML formatter
     *   as the output format.  Else, we use the simple formatter.
     * @return the file handler that has been created.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public TraceFileHandler addFileHandler(String loggerName, String filename, boolean xmlFormatter)
        throws TraceClientException, SOAPBrokerException {
        return addFileHandler(loggerName, filename, FILEHANDLER_LIMIT, FILEHANDLER_COUNT, xmlFormatter);
    }

    /**
     * Add a file handler.
     *
     * @param loggerName name of logger for which the file handler
     *   should be added.
     * @param filename name of file to which the process should write
     *   its trace records.
     * @param limit limit of each file in bytes.
     * @param count number of files to use for limit (wrapping on this number).
     * @param xmlFormatter if this is a true value, we use the XML formatter
     *   as the output format.  Else, we use the simple formatter.
     * @return the file handler that has been created.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public TraceFileHandler addFileHandler(String loggerName, String filename, int limit, int count, boolean xmlFormatter)
        throws TraceClientException, SOAPBrokerException {
        // The init params are positional: filename, limit, count, xmlFormatter. This is the same
        // order as the string constructor of JavaLogFileHandler.
        SOAPCreator req = newRequest();
        req.beginElement(HANDLER);
        req.writeElement(HANDLER_TYPE, FILE_HANDLER_TYPE);
        req.beginElement(INIT);
        addParam(req, filename);
        addParam(req, limit);
        addParam(req, count);
        addParam(req, xmlFormatter);
        req.endElement(); // init
        // The handler itself passes every level, so which records reach it is still decided by the
        // logger's own level.
        req.writeElement(LEVEL, "ALL");
        req.beginElement(LOGGERS);
        req.writeElement(NAME, loggerName);
        req.endElement(); // loggers
        req.endElement(); // handler
        endRequest(req);
        Document doc = sendRequest(req);
        if (doc != null) {
            Node node = DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                HANDLER_CREATED);
            // Only type, hash code and level come from the reply. filename, count and limit are
            // taken from the request arguments.
            if (node != null) {
                String handlerType = DOM.getPathValue(
                    node,
                    "http://namespace.raldevik.com/amf",
                    HANDLER_TYPE);
                String hashCode = DOM.getPathValue(
                    node,
                    "http://namespace.raldevik.com/amf",
                    HASH_CODE);
                String level = DOM.getPathValue(
                    node,
                    "http://namespace.raldevik.com/amf",
                    LEVEL);
                // A level in the reply that cannot be parsed makes this return null, although the
                // reply reported the handler as created.
                try {
                    TraceFileHandler tfh = new TraceFileHandler(
                        handlerType,
                        hashCode,
                        Level.parse(level),
                        filename);
                    tfh.setCount(count);
                    tfh.setLimit(limit);
                    return tfh;
                } catch (IllegalArgumentException ignored) {}
            } else
                unexpectedReply(doc);
        }
        // null is returned when there is no reply document or its level cannot be parsed.
        return null;
    }


    /**
     * Add a socket handler.
     *
     * <p>A local server socket is opened, and the agent is asked to
     * connect a socket handler to it; the trace records received are
     * written to the given OutputStream.</p>
     *
     * @param loggerName name of logger for which the socket handler
     *   should be added.
     * @param output the java.io.OutputStream to write trace records
     *    to.
     * @return the socket handler that has been created.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public TraceSocketHandler addSocketHandler(String loggerName, OutputStream output)
        throws TraceClientException, SOAPBrokerException {
        return addSocketHandler(loggerName, output, false);
    }

    /**
     * Add a socket handler.
     *
     * <p>A local server socket is opened, and the agent is asked to
     * connect a socket handler to it; the trace records received are
     * written to the given OutputStream.</p>
     *
     * @param loggerName name of logger for which the socket handler
     *   should be added.
     * @param output the java.io.OutputStream to write trace records
     *    to.
     * @param xmlFormatter if this is a true value, we use the XML formatter
     *   as the output format.  Else, we use the simple formatter.
     * @return the socket handler that has been created.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public TraceSocketHandler addSocketHandler(
        String loggerName,
        OutputStream output,
        boolean xmlFormatter)
        throws TraceClientException, SOAPBrokerException {
        // The local listener must be open before the request is built, because its address and
        // port go into the request.
        SOAPCreator req = newRequest();
        TraceSocketHandler tsh = new TraceSocketHandler(output);
        try {
            tsh.initialize();
        } catch (IOException ex) {
            // If the listener cannot be opened, the agent is never contacted.
            return null;
        }
        String hostname = tsh.getHostname();
        int port = tsh.getPort();
        req.beginElement(HANDLER);
        req.writeElement(HANDLER_TYPE, SOCKET_HANDLER_TYPE);
        req.beginElement(INIT);
        // The param order loggerName, hostname, port, xmlFormatter matches the string constructor
        // of JavaLogSocketHandler.
        addParam(req, loggerName);
        addParam(req, hostname);
        addParam(req, port);
        addParam(req, xmlFormatter);
        req.endElement(); // init
        req.writeElement(LEVEL, "ALL");
        req.beginElement(LOGGERS);
        req.writeElement(NAME, loggerName);
        req.endElement(); // loggers
        req.endElement(); // handler
        endRequest(req);
        // The finally closes the listener both when sendRequest throws and when it returns no
        // document, so no accept thread is left waiting.
        Document doc = null;
        try {
            doc = sendRequest(req);
        } finally {
            if (doc == null)
                tsh.close();
        }
        if (doc != null) {
            Node node = DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                HANDLER_CREATED);
            if (node != null) {
                String handlerType = DOM.getPathValue(
                    node,
                    "http://namespace.raldevik.com/amf",
                    HANDLER_TYPE);
                String hashCode = DOM.getPathValue(
                    node,
                    "http://namespace.raldevik.com/amf",
                    HASH_CODE);
                String level = DOM.getPathValue(
                    node,
                    "http://namespace.raldevik.com/amf",
                    LEVEL);
                try {
                    tsh.set(
                        handlerType,
                        hashCode,
                        Level.parse(level));
                    return tsh;
                } catch (IllegalArgumentException ignored) {
                    // Without a usable level the handler is not returned, so its listener is
                    // closed here.
                    tsh.close();
                }
            } else {
                // The listener is closed first because unexpectedReply always throws.
                tsh.close();
                unexpectedReply(doc);
            }
        }
        return null;
    }

    /**
     * Remove a handler.
     * This method selectively removes a handler using
     * the logger that needs to be identified, and the
     * handler's identifier (hashCode renamed).
     * A socket handler is simply closed locally.
     *
     * @param loggerName name of logger from which the handler
     *   should be removed.
     * @param handler the handler to be removed.
     * @return success of having removed the handler.
     * @throws TraceClientException the agent sent back a malformed response.
     * @throws SOAPBrokerException there was an error calling the agent.
     */
    public boolean removeHandler(String loggerName, TraceHandler handler)
        throws TraceClientException, SOAPBrokerException {
        // Socket handlers from addSocketHandler are only closed locally, and no request is sent.
        // On the agent side, JavaLogSocketHandler removes itself from its logger on a later write
        // or flush failure.
        if (handler instanceof TraceSocketHandler) {
            TraceSocketHandler tsh = (TraceSocketHandler)handler;
            tsh.close();
            return true;
        }
        SOAPCreator req = newRequest();
        req.beginElement(REMOVE_HANDLER);
        // The logger name goes in a logger element here, not in a name element as for getHandlers.
        req.writeElement(LOGGER, loggerName);
        req.writeElement(HASH_CODE, handler.getId());
        req.endElement();
        endRequest(req);
        Document doc = sendRequest(req);
        // handlerRemoved gives true and handlerNotFound gives false, checked in that order.
        // loggerNotFound throws naming the logger, and anything else throws through
        // unexpectedReply. A null document gives false.
        if (doc != null) {
            if (DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                HANDLER_REMOVED) != null)
                return true;
            else if (DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                HANDLER_NOTFOUND) != null)
                return false;
            else if (DOM.searchChild(
                doc.getDocumentElement(),
                "http://namespace.raldevik.com/amf",
                LOGGER_NOTFOUND) != null)
                throw new TraceClientException(
                    errors.getText(
                        "Trace-TraceClient-Exception",
                        new Object[]{loggerName}));
            else
                unexpectedReply(doc);
        }
        return false;

    }


    private HashMap defaultTraces;
    /**
     * Set once in initialize and reused by every request.
     */
    private WSSender ws;

    /**
     * Callers treat a null document as no result: an empty list, false or null.
     */
    private Document sendRequest(SOAPCreator req) {
        WSMessage ws_req = ws.createMessage();
        WSMessage ws_resp = null;
        ws_req.setContentString(req.toString());
        ws_resp = ws.send(ws_req);
        DocumentInstance di_resp = ws_resp.getContentDocumentOrFault();
        Document doc = null;
        if (di_resp != null)
            doc = di_resp.getDOM();
        return doc;
    }

    /**
     * Every request is a SOAP 1.1 envelope with a traceLogger root element that declares the ap
     * prefix. Each call must be paired with endRequest.
     */
    private SOAPCreator newRequest() {
        SOAPCreator req = new SOAPCreator(SOAPCreator.SOAP1_1);
        req.soapHeader();
        req.beginElement(TRACE_LOGGER);
        req.addNamespaceAttr(
            "ap",
            "http://namespace.raldevik.com/amf");
        return req;
    }

    /**
     * This closes the traceLogger element opened by newRequest, so callers must have closed all
     * their own elements first.
     */
    private void endRequest(SOAPCreator req) {
        req.endElement();// request
        req.soapTrailer();
    }

    private void addParam(SOAPCreator req, boolean value) {
        req.beginElement(PARAM);
        req.writeElement(VALUE, new Boolean(value).toString());
        req.endElement();
    }

    private void addParam(SOAPCreator req, int value) {
        req.beginElement(PARAM);
        req.writeElement(VALUE, Integer.toString(value));
        req.endElement();
    }

    private void addParam(SOAPCreator req, String value) {
        req.beginElement(PARAM);
        req.writeElement(VALUE, value);
        req.endElement();
    }

    /**
     * This never returns normally. The message embeds the whole reply, pretty-printed, and the
     * statements after a call to it are never reached.
     */
    private void unexpectedReply(Document doc) throws TraceClientException {
        throw new TraceClientException(
            errors.getText(
                "Trace-TraceClient-Exception2",
                new Object[]{new DocumentPrettyPrinter(doc.getDocumentElement())}));
    }

    /*
     * SPI tools.
     *
     */

    /**
     * This handler is a regular java.util.logging.FileHandler, but
     * comes with additional getName(), getCount() and getLimit() methods.
     * The name is the file pattern actually used for the logging operation.
     * The formatter is either the XML formatter or the simple formatter.
     *
     */
    public static class JavaLogFileHandler extends FileHandler {
        private String name;
        private int count;
        private int limit;
        public JavaLogFileHandler(String pattern, String limit, String count, String xmlFormatter)
            throws IOException, SecurityException {
            // A non-numeric limit or count throws NumberFormatException. Any xmlFormatter value
            // other than true, ignoring case, selects the simple formatter.
            this(pattern, Integer.parseInt(limit), Integer.parseInt(count),
                Boolean.valueOf(xmlFormatter).booleanValue());
        }

        public JavaLogFileHandler(String pattern, int limit, int count, boolean xmlFormatter)
            throws IOException, SecurityException {
            super(pattern, limit, count);
            // name keeps the pattern as given, not the resolved file. With count 2 and no %g in
            // the pattern, FileHandler writes, for example, trace.log.0 and trace.log.1.
            name = pattern;
            this.count = count;
            this.limit = limit;
            // Level ALL leaves the filtering to the logger.
            setLevel(Level.ALL);
            if (xmlFormatter)
                setFormatter(new XMLFormatter());
            else
                setFormatter(new SimpleFormatter());
        }
        public String getName() {return name;}
        public int getCount() {return count;}
        public int getLimit() {return limit;}
    }

    /**
     * This extends java.util.logging.SocketHandler, keeping the name of
     * the logger it is attached to, and removes itself from that logger
     * on a write or flush failure.
     *
     */
    public static class JavaLogSocketHandler extends SocketHandler {
        String loggerName;
        public JavaLogSocketHandler(
                String loggerName,
                String host,
                String port,
                String xmlFormatter)
            throws IOException, SecurityException {
            this(
                loggerName,
                host, Integer.parseInt(port),
                Boolean.valueOf(xmlFormatter).booleanValue());
        }
        public JavaLogSocketHandler(
                String loggerName,
                String host,
                int port,
                boolean xmlFormatter)
            throws IOException, SecurityException {
            // The superclass connects right away, so construction throws IOException if nothing is
            // listening at host and port.
            super(host, port);
            this.loggerName = loggerName;
            setLevel(Level.ALL);
            if (xmlFormatter)
                setFormatter(new XMLFormatter());
            else
                setFormatter(new SimpleFormatter());
        }
        /**
         * Only write and flush failures are acted on. Every other error, close failures included,
         * is dropped without the default report to System.err. Removing the handler stops the
         * logger from retrying a dead connection on every record.
         */
        protected void reportError(String msg, Exception ex, int code) {
            if (code == ErrorManager.WRITE_FAILURE
                    ||
                code == ErrorManager.FLUSH_FAILURE) {
                // The handler is looked up by the name saved at construction, so it must be
                // attached to the logger of that name.
                Logger logger =
                    APLogManager.getLogger(
                        this.loggerName);
                logger.removeHandler(this);
            }
        }
    }


    /**
     * Table mapping handler class names to handler types.
     *
     */
    private static Map handlerTypes = new HashMap();

    /**
     * Table mapping handler types to handler classes.
     *
     */
    private static Map handlerClasses;

    static {
        // The two maps are kept as inverses: class name to type, and type to class.
        handlerTypes.put(
            JavaLogFileHandler.class.getName(),
            FILE_HANDLER_TYPE);
        handlerTypes.put(
            JavaLogSocketHandler.class.getName(),
            SOCKET_HANDLER_TYPE);
        handlerClasses = new HashMap();
        handlerClasses.put(FILE_HANDLER_TYPE, JavaLogFileHandler.class);
        handlerClasses.put(SOCKET_HANDLER_TYPE, JavaLogSocketHandler.class);
    }

    /**
     * The type of a handler is guaranteed to be non null, but may
     * be the unknown handler type for handlers not registered with
     * this utility package.
     *
     * @param handler the java.util.logging Handler
     * @return the type of the handler.
     */
    public synchronized static String getHandlerType(Handler handler) {
        // This needs an exact class-name match, so a subclass of a registered handler reports
        // UnknownHandler.
        String type = (String)handlerTypes.get(handler.getClass().getName());
        return type == null ? UNKNOWN_HANDLER_TYPE : type;
    }

    /**
     * Return the java logging handler class associated with a given
     * handler type.
     *
     * @param handlerType the handler type.
     * @return the java.util.logging.Handler class
     */
    public synchronized static Class getClassForHandlerType(String handlerType) {
        // null is returned for a type never registered.
        return (Class)handlerClasses.get(handlerType);
    }

    /**
     * Register a java logging handler class under a given
     * handler type.
     *
     * @param type the handler type (any string).
     * @param handler the java.util.logging.Handler class
     */
    public synchronized static void addHandlerType(String type, Class handler) {
        // Registering an existing type again replaces its class, but the old class name stays in
        // handlerTypes and still maps to that type.
        handlerTypes.put(handler.getName(), type);
        handlerClasses.put(type, handler);
    }

}
