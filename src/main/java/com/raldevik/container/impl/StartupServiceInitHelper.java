/*
 * Holds startup services until a deployment unit is ready, then runs them: initServices calls each
 * queued service with the unit and remembers the unit, after which addService runs new services at
 * once instead of queuing them.
 */
package com.raldevik.container.impl;

import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.StartupService;

import java.util.ArrayList;
import java.util.Collection;

public class StartupServiceInitHelper {

    private ArrayList m_services = new ArrayList();
    private DeploymentUnit m_du = null;
    
    public synchronized void addService(StartupService svc) throws Exception {
        if(svc==null) {
            throw new IllegalArgumentException("svc parameter for StartupServiceInitHelper.addService can not be null");
        }
      
        // Once a unit is known, init runs immediately and its exception goes to the caller, unlike
        // in initServices.
        if(m_du!=null) {
            svc.init(m_du);
        } else {
            m_services.add(svc);
        }
    }

    public synchronized Collection initServices(DeploymentUnit du) {
        ArrayList rval = null;

        for(int i=0; i< m_services.size(); i++) {
            StartupService svc = (StartupService) m_services.get(i);
            
            try {
                svc.init(du);
            } catch (Exception e) { 
                //
                // collect the failure instead of aborting, so the remaining services still get initialized
                //
                if (rval==null) {
                    rval = new ArrayList();
                }
                rval.add(e);
            }
        }

        // The queue is not cleared, so a second initServices call runs the same services again
        // with the new unit.
        m_du = du;

        // Null when every service succeeded; otherwise the exceptions in service order.
        return rval;
    }
}
