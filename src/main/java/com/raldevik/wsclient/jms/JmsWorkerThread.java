package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.Assert;
import com.raldevik.util.StackTrace;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles detailed JMS connect, message receipt, and disconnect logic, 
 * including server interruption.<p>
 * In a JmsWorkerThread, handler calls to connect and disconnect are serialized
 * and pair up.<p> 
 * The connect and disconnect are initiated from the embedded thread
 * on behalf of the user thread.<p>
 * 
 * <p>State changes are made while holding <code>m_lock</code>.
 * 
 */
public final class JmsWorkerThread implements Runnable {

    
    private static boolean _apDoNotTranslate;
    
    
    // package static fields and methods (shared by all connections)
    private static final String CLASS = "JmsWorkerThread";
    private static final String FQ_CLASS = Package.cname(CLASS);
    private static final Logger LOG = APLogManager.getLogger(FQ_CLASS);
    private static final Level LEVEL = Level.FINE;

    // max time to wait for thread to perform connect and notify when the 
    // thread is started
    private static final long STARTUP_WAIT_SEC = 10L;
    /**
     * 10 seconds = 10000 ms, the whole budget start waits for connect or an error.
     */
    private static final long STARTUP_WAIT_MSEC = 1000L*STARTUP_WAIT_SEC;

    // states
    private static final int STOPPED = 0;
    private static final int STARTED_DISCONNECTED = 1;
    private static final int STARTED_CONNECTED = 2;

    private static TextManager errors = Package.errors;

    
    private Thread m_thread;            // non-null while running
    private JmsHandler m_handler;
    protected final Object m_lock = new Object(); // for synchronized blocks
    
    private int m_state = STOPPED;
    private boolean m_running;
    private boolean m_connected;
    private TransportException m_error;
    private boolean m_halt = false;
    
    /**
     * checks invariant consistency of field values against the current state.
     */
    private void assertClassInvariant() {
        // State to flags: STOPPED means neither running nor connected, STARTED_DISCONNECTED means
        // running and not connected, STARTED_CONNECTED means both. Being connected also rules out
        // a recorded error.
        Assert.check(m_handler != null, "missing handler");
        switch (m_state) {
        case STOPPED:
            Assert.check(! m_running, "thread not running");
            Assert.check(! m_connected, "not connected");
            break;
        case STARTED_DISCONNECTED:
            Assert.check(m_running, "thread running");
            Assert.check(! m_connected, "not connected");
            break;
        case STARTED_CONNECTED:
            Assert.check(m_running, "thread running");
            Assert.check(m_connected, "connected");
            break;
        default:
            throw new IllegalStateException(
                    errors.getText(
                            "JmsWorker-Illegal-Exception", 
                            new Object[]{CLASS}));
        }

        if (m_connected && m_error != null) {
            throw new IllegalStateException(
                    errors.getText(
                            "JmsWorker-Illegal-Exception2", 
                            new Object[]{CLASS}));
        }
    }


    public JmsWorkerThread(JmsHandler handler) {
        m_handler = handler;
        assertClassInvariant();
    }

    public String getName() {
        return m_handler.getName();
    }
    
    /**
     * Start the worker thread - it begins looping, waiting for messages.
     * 
     * <p> The end condition for this function is either the start is successful
     * and the handler is connected, start fails <b>immediately</b> or start fails
     * in a timeout. (<b>STARTUP_WAIT_SEC</b>, as a field of this class)
     * 
     * @throws TransportException if failure or timeout still prevails.
     */
    public void start() throws TransportException {
        synchronized (m_lock) {
            assertClassInvariant();
    
            // Set before the thread starts, so the invariant already holds when run first takes
            // the lock.
            m_state = STARTED_DISCONNECTED; // before thread begins executing
            m_running = true;
            m_halt = false;
            m_error = null; // an error of an earlier run does not stand for this one
            m_thread = new Thread(this, "JMS-Listener-" + nextListenerNumber());
            
            // m_lock is still held, so connect in run blocks until lockWait releases it. Its
            // notify therefore cannot come before start is waiting.
            m_thread.start(); // tell run to begin
            
            // wait for notification of error, or connection
            long now = System.currentTimeMillis();
            long target = now + STARTUP_WAIT_MSEC;
            
            // The loop absorbs early or spurious wakeups and waits only for the time left, for
            // example 10000 - 3200 = 6800 ms after 3.2 s.
            while (!m_connected && m_error == null && now < target) {
                lockWait(target - now);
                now = System.currentTimeMillis();
            }
            
            // A timeout is turned into the error start throws, with code 1.
            if (! m_connected && m_error == null) {
                m_error = new TransportException(
                        1, 0, 
                        errors.getText(
                                "JmsWorker-Illegal-Exception3", 
                                new Object[]{getName(), new Long(STARTUP_WAIT_SEC)}));
            }
    
            assertClassInvariant();
    
            if (m_error != null) {
                throw m_error;
            }
        }
    }

    /**
     * Stops this work thread and its associated JMS connection.  
     * Wait for the thread to exit before returning.
     * <b>No messages can be received on this connection after this call completes.</b>
     * 
     * @throws TransportException
     */
    public void stop() throws TransportException {
        boolean join;
        synchronized (m_lock) {
            // m_halt is set under the lock, but the join happens outside it. The worker needs the
            // lock to see m_halt and to disconnect.
            m_halt = true;
            join = m_running;
        }
        if (join) {
            // Interrupts are ignored; this returns only once the worker thread has ended.
            while (m_thread.isAlive()) {
                try {
                    m_thread.join();
                } catch (InterruptedException e) {
                    // continue...
                }
            }
        }
        synchronized (m_lock) {
            m_thread = null;
            m_running = false;
            m_state = STOPPED;

            assertClassInvariant();

            // An error recorded by the worker, such as a failed connect or disconnect, is thrown
            // here. It stays set until the next start clears it.
            if (m_error != null) {
                throw m_error;
            }
        }        
    }

    /** main body of thread */
    public void run() {
        try {
            // disconnect runs only after a successful connect. After a failed connect the worker
            // exits without looping.
            if (connect()) {
                loop();
                disconnect();
            }
        } catch (Throwable t) {
            // Any failure, even inside handleMessage, is recorded and wakes a waiting start. The
            // handler is then unwound.
            synchronized (m_lock) {
                m_error = new TransportException(
                        1, 0,                         
                        errors.getText(
                                "JmsWorker-Illegal-Exception4", 
                                new Object[]{m_thread.getName(), getName(), StackTrace.getStackTrace(t)}),
                                t);
                lockNotify();
            }
            unwind();

            LOG.log(Level.SEVERE, "{0}", m_error.toString());
            // ThreadDeath is rethrown so a stopped thread still terminates.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
        }
    }

    /**
     * @return true if connected inside the lock, else false (exception)
     */
    private boolean connect() {
        // The handler connects while m_lock is held, so start and stop block until the attempt
        // finishes.
        synchronized (m_lock) {
            try {
                m_handler.connect();
                m_connected = true;
                m_state = STARTED_CONNECTED;
            } catch (TransportException ex) {
                m_error = ex;
                // unwind takes m_lock again; Java monitors are reentrant, so this does not
                // deadlock.
                unwind();
            }
            lockNotify();
            assertClassInvariant();
            return m_connected;
        }
    }
    
    private void disconnect() {
        synchronized (m_lock) {
            try {
                m_handler.disconnect();
                m_connected = false;
                m_state = STARTED_DISCONNECTED;
            } catch (TransportException ex) {
                m_error = ex;
                unwind();
            }
            lockNotify();
            assertClassInvariant();        
        }
    }

    /**
     * loop to receive messages until stop is called
     */
    private void loop() {
        boolean keepRunning;
        synchronized (m_lock) {
            LOG.log(LEVEL, "JMS started new worker {0} for {1}",
                new Object[]{
                    m_thread.getName(),
                    m_handler.getJmsEndpointConfig().getEndpointName(),});
            keepRunning = !m_halt;
            assertClassInvariant();
        }
        // handleMessage runs without the lock so stop can set m_halt. The halt is seen only after
        // the current call returns, and stop waits that long.
        while (keepRunning) {
            m_handler.handleMessage();
            synchronized (m_lock) {
                keepRunning = !m_halt;
            }
        }
        synchronized (m_lock) {
            LOG.log(LEVEL, "JMS stopped new worker {0} for {1}", 
                new Object[]{
                    m_thread.getName(),
                    m_handler.getJmsEndpointConfig().getEndpointName(),});
            assertClassInvariant();
        }
    }

    /**
     * discard any state into a quiescent state.
     */
    private void unwind() {
        synchronized (m_lock) {
            m_handler.unwind();
            m_connected = false;
            m_state = STARTED_DISCONNECTED;
            assertClassInvariant();        
        }
    }

    /**
     * Must be called while holding m_lock. An interrupt just ends the wait early, and the caller's
     * loop rechecks.
     */
    private void lockWait(long timeout) {
        try {
            m_lock.wait(timeout);
        } catch (InterruptedException ex) {
        }
    }

    private void lockNotify() {
        m_lock.notifyAll();
    }

    private static int listenerNumber = 0;
    /**
     * Synchronized on the class because the counter is shared by all workers. Names start at
     * "JMS-Listener-1".
     */
    private static synchronized int nextListenerNumber() {
        return ++listenerNumber;
    }
}
