package com.raldevik.container;

import com.raldevik.util.StackTrace;
import com.raldevik.util.soa.utils.DeploymentUnitLifecycleListener;
import com.raldevik.util.soa.utils.IDeploymentUnitLifecycleListener;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DeploymentUnitLifecycleDriver allows multiple DeploymentUnitLifecyleListeners
 * to be driven with a good degree of independence. In summary what this class does:
 * </br>1. Allow multiple listeners to register for the resume, pause and destroy callbacks.
 * </br>2. Cancel any outstanding initializations requests when the application is destroyed.
 * </br>3. Keeps ref count of the number of parts in an application, and makes sure that pause is 
 * </br> only called after the last viewObject has been asked for a destroy.
 * </br>4. Keeps an internal state of the app, that can be queried by the outside world.
 *
 */
public class DeploymentUnitLifecycleDriver implements
    ViewObjectLifeCycleEventListener, APApplicationLifecycleEventListener, 
    	IDeploymentUnitLifecycleListener
{
	/**
     * A map of view object class names to ArrayLists holding the callbacks 
     * that were registered for that part of application, in registration order.
     */
    private final Map m_viewObjMap = new HashMap();
    
    /**
     * Callbacks whose asynchronous initialization may still be in progress; these
     * are cancelled when the application is destroyed.
     */
    private final ArrayList m_runningCbList = new ArrayList();

    /**
     * The logger.
     */
    protected static Logger m_logger = APLogManager.getLogger("com.raldevik.container");

	/**
     * The initial state of an application.
     */
    private DeploymentUnitState m_currState = DeploymentUnitState.UNINITIALIZED;
    
    /**
     * The list of objects that we call resume, pause and destroy on.
     */
    private final ArrayList m_lifecycleListenerList = new ArrayList();

    /**
     * If true, the application is destroyed as soon as the last view object is destroyed.
     */
    private boolean m_implicitDestroy = true;
    
    /**
     * While view objects are being destroyed, holds the view objects that are still
     * active in the application and are capable of keeping the app alive.
     */
    private Map m_remainingPauseViewObjectMap;
    
    /**
     * The singleton; destroy() clears it, so the next getInstance() builds a fresh driver in
     * UNINITIALIZED with no listeners or registrations.
     */
    private static DeploymentUnitLifecycleDriver m_ref;
    
    /**
     * This call can be called by the agent if the user wants to do a complete shutdown 
     * of the application.
     */
    public static void destroy()
    {
    	// try driving pause. If it fails, do as much as we can.
		try
		{
			// getInstance() must have been called first, since m_ref is dereferenced directly.
			// Unlike applicationDestroyed(), this path skips the state check and the cancellation
			// of async initializations and leaves m_currState unchanged; the whole driver is
			// discarded instead. Destroy runs even if pause throws, and m_ref is cleared even if
			// destroy throws.
			m_ref.callPause();
		}
		finally 
		{
			try
			{
		    	m_ref.callDestroy();
			}
			finally
			{
				m_ref = null;
			}
		}
    }
    
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static DeploymentUnitLifecycleDriver getInstance()
    {
    	if (null == m_ref)
    	{
    		m_ref = new DeploymentUnitLifecycleDriver();
    	}
    	return m_ref;
    }
    
    // Singleton.
	private DeploymentUnitLifecycleDriver()
	{
	}
	
	
	private Object readResolve() throws ObjectStreamException
	{
    	// On deserialization the current singleton replaces the read copy; this is null after
    	// destroy().
    	return m_ref;
	}

    public void addDeploymentUnitLifecycleListener(DeploymentUnitLifecycleListener listener)
    {
        synchronized (this)
    	{
                // Duplicates (by equals) are ignored so each listener receives each callback once.
                if(m_lifecycleListenerList.contains(listener))
                {
                    if (m_logger.isLoggable(Level.INFO))
    		{
                        m_logger.log(Level.INFO, " {0} has been encountered earlier", listener);
                    }
                   return; 
                }
		m_lifecycleListenerList.add(listener);
    	}
    }


    /**
     * Starts the callback, unless it is already running.
     */
    private void callInitCb(String className, DeploymentUnitInitializationCallback depCb)
    {
		
    	synchronized (this)
    	{
               // A callback still tracked as running is not started a second time.
               if(m_runningCbList.contains(depCb))
               {
                    if (m_logger.isLoggable(Level.INFO))
    		    {
                        m_logger.log(Level.INFO, "Class {0} has been encountered earlier", className);
                    }
                   return; 
               }
    	}
    	// keeping it outside sync block for perf reasons.
    	depCb.start();
        
        synchronized (this)
    	{
	    	// start() leaves the action flagged as not running when there was no deferred action
	    	// or it had already finished; only callbacks with a live thread are tracked for
	    	// cancellation.
	    	if (!depCb.isActionRunning())
                {
                        // the method completed synchronously
                        return;
                }

                // If another thread registered the same callback meanwhile,
                // we should not try keeping references twice.
                if (!m_runningCbList.contains(depCb))
                {
                     m_runningCbList.add(depCb);
                }
    	}
		
    }
	
    public DeploymentUnitState getCurrState()
    {
    	// Read without the lock, so the value may be stale while another thread is changing state.
    	return m_currState;
    }
    
    /*
     * Registers the callback for this view object class.  Returns false if the
     * callback was already registered for it.
     */
    boolean checkAndRegisterViewObjects(ViewObject vwObject, DeploymentUnitInitializationCallback depCb)
    {
	    // Registrations are keyed by class name, so instances of one class share a list; each
	    // distinct callback adds one entry, which later serves as the reference count for
	    // destroys. Callers hold the driver lock, since m_viewObjMap is a plain HashMap.
	    if (null == vwObject || null == depCb)
	    {
	    	throw new IllegalArgumentException("Incomplete argument passed to viewObjectInited");
	    }
	    // Find if the viewObject has already registered, if not then create one.
	    if (!m_viewObjMap.containsKey(vwObject.getClass().getName()))
	    {
	    	   ArrayList arLst = new ArrayList();
	    	   arLst.add(depCb);
	    	   m_viewObjMap.put(vwObject.getClass().getName(),arLst);
	    	   return true;
	    }
	    else
	    {
	    	   ArrayList arLst = (ArrayList)m_viewObjMap.get(vwObject.getClass().getName());
	    	   // Uses equals, so re-registering the same callback for the same class does not
	    	   // raise the count.
	    	   if (!arLst.contains(depCb))
	    	   {
	    	      	arLst.add(depCb);
	    	      	return true;
	    	   }
	    	   // This callback had already been registered earlier.
	    	   else
	    	   {
	    	   		return false;
	    	   }
	    }
    }
    
    
    public void viewObjectInited(ViewObject vwObject, DeploymentUnitInitializationCallback depCb) throws Exception
    {
    	if (null == vwObject || null == depCb)
	    {
	    	throw new IllegalArgumentException("Incomplete argument passed to viewObjectInited");
	    }
    	if ((DeploymentUnitState.UNINITIALIZED == m_currState) || 
    			(DeploymentUnitState.INITED == m_currState))
    	{
    		synchronized(this)
    		{
    			// The app status is considered inited as soon as one view object
    			// registers.  The actual callbacks are done only when the
    			// registration is a new one.
    			m_currState = DeploymentUnitState.INITED;
    			
    			// Registration happens under the lock, while callInitCb below runs outside it so a
    			// slow start() does not block other callers.
    			boolean res = checkAndRegisterViewObjects(vwObject,depCb);
	    		
	    	    if (!res)
	    	    {
	    	    	if (m_logger.isLoggable(Level.WARNING))
	    			{
	    	    		m_logger.log(Level.WARNING, "Class {0} has been encountered earlier",
						    vwObject.getClass().getName());
	    	    	}
	    			return;
	    	    }        
        	}
    		
	    	callInitCb(vwObject.getClass().getName(),depCb);
			
    	}
    	// A view object may be initialized again after the application was paused;
    	// the state then goes back to 'resume'.
    	else if (DeploymentUnitState.PAUSED == m_currState)
		{
    		// drive any resume callbacks, unless the view objects were still being
    		// destroyed and the listeners were never paused.
    		if (null == m_remainingPauseViewObjectMap)
    			callResume();
    		
    		synchronized(this)
			{
    			m_currState = DeploymentUnitState.RESUMED;
    			// Clearing the map abandons any partly counted destroy round; the next
    			// viewObjectDestroy takes a fresh snapshot of every registered view object. depCb
    			// is neither registered nor started on this path.
    			m_remainingPauseViewObjectMap = null;
			}
		}
    	else if (DeploymentUnitState.RESUMED != m_currState)
    	{
    		// In RESUMED the call is accepted but registers and starts nothing; any other state,
    		// such as DESTROYED, is rejected.
    		m_logger.log(Level.SEVERE,"Error: Init received in state {0} from class {1}",
					new String[] {m_currState.toString(), vwObject.getClass().getName()});
    		throw new IllegalStateException("View Object init received in "+m_currState.toString());
    		
    	}
    	
    }
    
    private void callResume()
    {
    	int i = 0;
    	ArrayList actionLstnrList;
    	synchronized (this)
    	{
    		// A snapshot, so listeners run without the lock and may register more listeners
    		// without disturbing the loop.
    		actionLstnrList = (ArrayList)m_lifecycleListenerList.clone();
    	}
    	
    	for (; i < actionLstnrList.size(); i++)
    	{
    		DeploymentUnitLifecycleListener lstnr = (DeploymentUnitLifecycleListener)actionLstnrList.get(i);
    		try
    		{
    			// Each failure is only logged, so one listener cannot stop the rest from being
    			// resumed.
    			lstnr.resume();
    		}
    		catch (Throwable t)
    		{
    			if (m_logger.isLoggable(Level.WARNING))
    			{
		    		m_logger.log(Level.WARNING,
		    	 	    " {0} has been encountered while calling resume on {1}",
		    		    new Object[] {t.toString(),lstnr.getClass().getName()});
    			}
    		}
    	}
    }
    
    private void callPause()
    {
    	int i;
    	ArrayList actionLstnrList;
    	synchronized (this)
    	{
    		actionLstnrList = (ArrayList)m_lifecycleListenerList.clone();
    	}
    	
    	// Pause runs in reverse registration order, so the listener registered last is paused
    	// first.
    	for (i = actionLstnrList.size()-1; i >= 0; i--)
    	{
    		DeploymentUnitLifecycleListener lstnr = (DeploymentUnitLifecycleListener)actionLstnrList.get(i);
    		try
    		{
    			lstnr.pause();
    		}
    		catch (Throwable t)
    		{
    			if (m_logger.isLoggable(Level.WARNING))
    			{
		    		m_logger.log(Level.WARNING,
		    	 	    " {0} has been encountered while calling pause on {1}",
		    		    new Object[] {t.toString(),lstnr.getClass().getName()});
    			}
    		}
    	}
    }
    
    // Calls destroy on the listeners, in reverse registration order, and clears the list.
    private void callDestroy()
    {

    	ArrayList actionLstnrList;
    	synchronized (this)
    	{
	    	actionLstnrList = (ArrayList)m_lifecycleListenerList.clone();
    		// Cleared under the same lock as the copy, so each listener is destroyed at most once
    		// even with concurrent callers; listeners must register again afterwards.
    		m_lifecycleListenerList.clear();  
    	}
    	for (int i = actionLstnrList.size() - 1; i >= 0; i--)
    	{
    		DeploymentUnitLifecycleListener lstnr = (DeploymentUnitLifecycleListener)actionLstnrList.get(i);
    		try
    		{
    			lstnr.destroy();
    		}
    		catch (Throwable t)
    		{
    			if (m_logger.isLoggable(Level.WARNING))
    			{
		    		m_logger.log(Level.WARNING,
		    	 	    "Error encountered while calling destroy on {0}:\n{1}",
		    		    new Object[] {lstnr.getClass().getName(),StackTrace.getStackTrace(t)});
    			}
    		}
    	}
    }
    
	
    public void requireExplicitDestroy()
    {
    	// From now on the last view object destroy only pauses the application;
    	// applicationDestroyed() has to be called separately.
    	m_implicitDestroy = false;
    	StackTrace.getStackTrace();
    }
    
    /**
     * Called when a view object is destroyed; pauses (and, unless explicit destroy is
     * required, destroys) the application once the last view object is destroyed.
     * @see com.raldevik.container.ViewObjectLifeCycleEventListener#viewObjectDestroy(com.raldevik.container.ViewObject)
     */
    public void viewObjectDestroy(ViewObject vwObject) throws Exception
    {
    	if (null == vwObject)
    	{
    		throw new IllegalArgumentException("The ViewObject passed is null");
    	}
    	    	
		// PAUSED is accepted only while a destroy round is counting, that is, while the snapshot
		// map exists.
		if (!((DeploymentUnitState.INITED == m_currState) ||
				(DeploymentUnitState.RESUMED == m_currState) ||
				(DeploymentUnitState.PAUSED == m_currState && null != m_remainingPauseViewObjectMap)))
		{
			m_logger.log(Level.SEVERE,"Error: Destroy received in state {0} from class {1}",
					new String[] {m_currState.toString(), vwObject.getClass().getName()});
            throw new IllegalStateException("View Object destroy received in "+m_currState.toString());
		}
		
        synchronized (this)
        {
	        // The first destroy of a round snapshots the registrations and switches to PAUSED
	        // before the listeners are actually paused.
	        if (null == m_remainingPauseViewObjectMap)
	        {
	        	// Get a clone of the VWObjectMap here.
	        	m_remainingPauseViewObjectMap = getVWObjectMapClone();
	    		m_currState = DeploymentUnitState.PAUSED; 
	        }
    	}

    	// See if this is the last view object
    	synchronized (this)
    	{
    		// Each call removes one reference; pause proceeds only once the snapshot is empty.
    		if (!isThisLastVWObjectDestroy(vwObject))
    		{
    			return;
    		} 
    	}
		
		// Do not propagate exceptions.
		try
		{
			// callPause already logs listener failures; this catch makes sure the state update and
			// the implicit destroy below are always reached.
			callPause();
		}
		catch (Throwable t) {}
		
		synchronized (this)
   		{
			// Now set the app to 'PAUSED'. The app is not considered running anymore.
    		m_currState = DeploymentUnitState.PAUSED;
    		// PAUSED with a null map now means the listeners were paused, so a later re-init will
    		// resume them.
    		m_remainingPauseViewObjectMap = null;
   		}

		if (m_implicitDestroy)
		{
			// Exceptions from applicationDestroyed() propagate to the caller of viewObjectDestroy.
			applicationDestroyed();
		}
    	
    }
    
    /**
     * Get a hashmap of View Objects to List of callbacks
     */
    private HashMap getVWObjectMapClone()
    {
		// The lists are copied, so counting destroys never changes the registrations, while the
		// callbacks inside them are shared. Example: class A registered with c1 and c2 and class B
		// with c3 needs three destroys (A, A, B in any order) before pause.
		Map cloneViewObjectMap = new HashMap();
		Map.Entry entry = null;
    	Iterator iter = m_viewObjMap.entrySet().iterator();
	    while(iter.hasNext()) 
	    {
			entry = (Map.Entry)iter.next(); 
			String vwClsName = (String)entry.getKey();
			ArrayList cbList = (ArrayList)entry.getValue();
			cloneViewObjectMap.put(vwClsName,cbList.clone());
		}
	    return (HashMap)cloneViewObjectMap;
    }
    
    /**
     * Removes one reference for the view object and returns true if no view objects remain.
     */
    private boolean isThisLastVWObjectDestroy(ViewObject vwObject)
    {
    	// The caller holds the lock and has created the snapshot map. An unknown class is logged,
    	// but the result still reflects whether other view objects remain.
    	if(m_remainingPauseViewObjectMap.containsKey(vwObject.getClass().getName()))
    	{
    		List cbList = (List)m_remainingPauseViewObjectMap.get(vwObject.getClass().getName());
    		if (null != cbList)
    		{
    			// The size check avoids remove(0) on an empty list.
    			if (cbList.size() > 0)
    				cbList.remove(0);
    			if (0 == cbList.size())
    				m_remainingPauseViewObjectMap.remove(vwObject.getClass().getName());
    		}
    		else
    		{
    			m_logger.log(Level.SEVERE,
    					"Error: Problem with ref counting. No callback elements existed for "+
    					vwObject.getClass().getName()+".");
    		}
    	}
    	else
    	{
    		m_logger.log(Level.SEVERE,
    				"Error: View Object "+ vwObject.getClass().getName()+
    				" was not encountered earlier.");
    	}
    	return m_remainingPauseViewObjectMap.isEmpty();
    }
    
    // Part of the destroy process: cancels any asynchronous initializations still running.
    private void stopPreviousInitAsyncOperations()
    {
    	// for perf reasons avoid hanging on to the sync block.
    	// Start from the last one.
    	while(true)
    	{
    		// Callbacks are popped from the end under the lock, which is released before end()
    		// because each end() call may wait up to DEFAULT_END_TIMEOUT seconds. Callbacks that
    		// are no longer running are simply dropped.
    		boolean stopNow = false;
    		DeploymentUnitInitializationCallback cb;
    		synchronized (this)
			{
                if(0 >= m_runningCbList.size())
                {
                    // since we removed the last elements of the list on every iteration, nothing is left to process...
                    break;
                }
    			cb = (DeploymentUnitInitializationCallback)m_runningCbList.get(m_runningCbList.size() - 1);
    			m_runningCbList.remove(m_runningCbList.size()-1);
                if(true == cb.isActionRunning())
                {
                    stopNow = true;
                }
			}
    		if (stopNow && null != cb)
    		{
    			try 
    			{
    				// Failures are logged so the remaining callbacks are still stopped.
    				cb.end(DeploymentUnitInitializationCallback.DEFAULT_END_TIMEOUT);
				}
    			catch (Exception e)
				{
    				if (m_logger.isLoggable(Level.WARNING))
    				{
    					m_logger.log(Level.WARNING,
        					"Exception {0} while stopping the asynch init operation. StackTrace:  "+ 
        						StackTrace.getStackTrace(e),e);
    	        	}
    			}
    		}
    	}
    }
    
    
	/**
	 * Destroys the application; valid only in the PAUSED state.
	 * @see APApplicationLifecycleEventListener#applicationDestroyed()
	 */
	public void applicationDestroyed() throws Exception
	{
		// Allowed only from PAUSED. The order is: cancel async initializations first, then destroy
		// the listeners, then clear the registrations; after DESTROYED, viewObjectInited and
		// viewObjectDestroy both throw.
		if ( DeploymentUnitState.PAUSED == m_currState)
		{
			stopPreviousInitAsyncOperations();
			callDestroy();
        	synchronized(this)
            {
		    	// Also drops callbacks that callInitCb added while destruction was in progress.
		    	m_runningCbList.clear();
	        	m_viewObjMap.clear();
	        	m_currState = DeploymentUnitState.DESTROYED;
            }
        }
		else
		{
			m_logger.log(Level.SEVERE, "Error application was destroyed in state {0}", m_currState);
			throw new IllegalStateException(
			    "Error: Destroy was called when application state was " + m_currState.toString());
		}
	}
}
