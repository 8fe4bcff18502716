package com.raldevik.container;

import com.raldevik.util.text.TextManager;

/**
 * Base implementation of a deployment unit initialization callback.
 * Starts the deferred action returned by {@link #initializeGlobalObjects(DeploymentUnit)} on a
 * separate thread, and supports cancellation while waiting for the deferred action to complete.
 * Checking for actual {@link #isCancelled cancellation} is left to the deferred action.
 *
 */
public abstract class DeploymentUnitInitializationCallback
{
    /** TextManager instance for error messages. */
    private static TextManager errors = Package.errors;
    /** object used for synchronization. */
    protected Object m_lock = new Object();
   
    /**
     * Volatile because the worker thread and the deferred action (through isCancelled) read it
     * without taking m_lock.
     */
    private volatile boolean m_cancel = false;
    /**
     * True from the start of start() until the deferred action returns, or until start() finds
     * there is no action left running.
     */
    private boolean m_actionRunning = false;
    
    /**
     * Kept only while a deferred action may still be alive; a non-null handle makes the next
     * start() with a deferred action fail.
     */
    private Thread m_thread;
    private DeploymentUnit m_du;

    /**
     * Field indicating the max number of seconds to be allowed
     * to complete termination of an asynchronous action.
     */
    public static final int DEFAULT_END_TIMEOUT = 120;

    /**
     * Initialize global objects and optionally return a deferred action
     * to be run asynchronously; null if nothing remains to be done.
     */
    public abstract Runnable initializeGlobalObjects(DeploymentUnit du);

    /**
     * Creates a new callback for the given DeploymentUnit.
     */
    protected DeploymentUnitInitializationCallback(DeploymentUnit du)
    {
        m_du = du;
    }

    /** Default constructor explicitly hidden: we don't want anyone calling it. */
    @SuppressWarnings("unused")
    private DeploymentUnitInitializationCallback()
    {}

    /**
     * Wraps the deferred action and resets the state flags when it finishes.
     */
    private class RunnableWrapper implements Runnable
    {
        /** The actual action to execute. */
        Runnable m_actual = null;

        /**
         * Disable the default ctor.
         */
        @SuppressWarnings("unused")
        private RunnableWrapper()
        {
        }

        /**
         * Ctor storing the action to wrap.
         * @param actual action to wrap.
         */
        public RunnableWrapper(Runnable actual)
        {
            m_actual = actual;
        }
        
        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // in case we were cancelled while starting, bail
            if(DeploymentUnitInitializationCallback.this.m_cancel)
            {
                // Cancelled before the action began: both flags are reset so the callback looks
                // idle and carries no stale cancel request.
                DeploymentUnitInitializationCallback.this.m_actionRunning = false;
                DeploymentUnitInitializationCallback.this.m_cancel = false;
                return;
            }
            try
            {
                this.m_actual.run();
            }
            finally
            {
                // Reset in finally so the flags are cleared even when the action throws.
                DeploymentUnitInitializationCallback.this.m_actionRunning = false;
                DeploymentUnitInitializationCallback.this.m_cancel = false;
            }
        }
    }

    /**
     * Invoke {@link #initializeGlobalObjects(DeploymentUnit)} with the DeploymentUnit passed on
     * construction. If it returns a deferred action, start a separate daemon thread to execute it.
     * Any error encountered causes an {@code IllegalStateException} to be thrown.
     */
    public void start()
    {
        synchronized(this.m_lock)
        {
            // Set before initializeGlobalObjects runs, so isActionRunning() is true during the
            // synchronous part as well.
            this.m_actionRunning = true;
        }
        try
        {
            Runnable deferedAction = this.initializeGlobalObjects(this.m_du);
            
            // if the action object is not null, that means it wants asynch initialization
            if(null != deferedAction)
            {
                // we currently support only one asynchronous initialization
                if(null != this.m_thread)
                {
                    // Only one deferred action per instance; the catch below turns this into an
                    // IllegalStateException with a localized message.
                    throw new IllegalStateException("m_thread is not null");
                }
                Runnable runnable = new RunnableWrapper(deferedAction);
                this.m_thread = new Thread(runnable);
                // Daemon, so a still-running initialization does not keep the JVM from exiting.
                this.m_thread.setDaemon(true);
                this.m_thread.start();
            }
        }
        catch (Exception e)
        {
            // Every failure, including the one thrown above, leaves as IllegalStateException; the
            // finally block still runs first.
            throw new IllegalStateException(errors.getText("async-thread-init-exception", e));
        }
        finally
        {
            // no thread was started
            if(null == this.m_thread)
            {
                // No deferred action was started, so the work finished synchronously.
                this.m_actionRunning = false;
            }
            // non-null thread handle...
            else
            {
                // ...but the thread has already finished
                if(false == this.m_thread.isAlive())
                {
                    try
                    {
                        // The thread is already dead, so this returns at once; the one-second
                        // bound only limits the wait. Dropping the handle lets a later start()
                        // launch a new thread.
                        this.m_thread.join(1000);
                    }
                    catch (Exception e)
                    {
                        throw new IllegalStateException(errors.getText("state-async_action-join-fail"));
                    }
                    finally
                    {
                        synchronized(this.m_lock)
                        {
                            this.m_actionRunning = false;
                        }
                        this.m_thread = null;
                    }
                }
            }
        }
    }

    /**
     * Cancel the asynchronous initialization (if it exists), waiting up to the given number of
     * seconds for it to finish.
     */
    public void end(int timeoutSecs) throws Exception
    {
        synchronized(this.m_lock)
        {
            // if the running action has already completed on its own, 
            if(!this.m_actionRunning)
            {
                if(null != this.m_thread)
                {
                    this.m_thread.join(1000);
                }
                return;
            }
        }
        
        try
        {
            // a deferred action is supposed to be running but there is no thread
            if(null == this.m_thread)
            {
                throw new IllegalStateException(errors.getText("state-incoherence"));
            }
            // notify any running action to look at the cancel flag
            synchronized(this.m_lock)
            {
                // The flag is set before the interrupt so an action woken by the interrupt already
                // sees the cancel request.
                this.m_cancel = true;
            }
            try
            {

                // Interrupting wakes an action blocked in sleep, wait or join; a busy action only
                // notices cancellation by polling isCancelled().
                this.m_thread.interrupt();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(errors.getText("thread-interuption-exception"));
            }
            // convert to milliseconds, capped at Integer.MAX_VALUE
            int effectiveTimeout;
            if(0 < timeoutSecs)
            {
                // Seconds to milliseconds without int overflow: 120 gives 120000;
                // Integer.MAX_VALUE / 1000 is 2147483, and any value at or above it gives
                // Integer.MAX_VALUE. Zero or a negative value falls back to DEFAULT_END_TIMEOUT,
                // 120000 ms.
                effectiveTimeout = (timeoutSecs < (Integer.MAX_VALUE / 1000)) ? (timeoutSecs * 1000) : Integer.MAX_VALUE;
            }
            // no valid timeout given, use the default
            else
            {
                effectiveTimeout = DEFAULT_END_TIMEOUT * 1000;
            }
            try
            {
                // Returns after the timeout even if the thread is still alive; that case raises no
                // error here.
                this.m_thread.join(effectiveTimeout);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(errors.getText("state-async_action-join-fail"));
            }
         }
        finally
        {
            synchronized(this.m_lock)
            {
                // an action still running keeps its thread handle and the cancel request
                if(null == this.m_thread || !this.m_thread.isAlive())
                {
                    // Only a finished thread is forgotten, which lets a later start() create a new
                    // one.
                    this.m_thread = null;
                    // part of the object invariant, reset cancel flag.
                    this.m_cancel = false;
                }
            }
        }
    }
    
    /**
     * @return true if {@link #end(int)} has requested cancellation of the deferred action.
     */
    public final boolean isCancelled()
    {
        // Deferred actions poll this to stop early; it is cleared again once the action ends.
        return this.m_cancel;
    }

    /**
     * @return true if the action has been started/is running.
     */
    public boolean isActionRunning()
    {
        // Read without m_lock.
        return this.m_actionRunning;
    }
}
