/*
 * Keeps the registered destroy listeners and calls each one, in registration order, with the unit
 * being destroyed. Both methods synchronize on the helper, so a registration cannot interleave
 * with a notification pass.
 */
package com.raldevik.container.impl;

import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.DeploymentUnitDestroyListener;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Notifies the registered listeners when a DeploymentUnit is destroyed.
 */
public class DestroyHelper
{
    private Logger contLogger = APLogManager.getLogger("com.raldevik.container");
    private ArrayList m_listeners = new ArrayList();
    
    
    public synchronized void addDUDestroyListener(DeploymentUnitDestroyListener listener)
    {
        // A listener added twice is kept twice and called twice per notification.
        m_listeners.add(listener);
    }

    
    public synchronized void notifyDUDestroyListeners(DeploymentUnit du)
    {
        Iterator listeners = m_listeners.iterator();
        while (listeners.hasNext())
        {
            DeploymentUnitDestroyListener listener = (DeploymentUnitDestroyListener)listeners.next();
            try
            {
                listener.destroy(du);
            }
            catch (Exception e)
            {                
                // A failing listener is logged and skipped, so the later listeners are still
                // notified.
                contLogger.severe("Error during deployment unit destruction notification : " + e);
            }
            
        }
        // Listeners are dropped after one pass, so a second notification reaches none unless they
        // register again.
        m_listeners.clear();   
    }

}
