package com.raldevik.wsclient.jms;

import com.raldevik.util.Assert;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Session;

/**
 * Thread session pool for use in the JMS client sender.
 * <p>
 * Sessions are stored per thread and per connection factory key, so that
 * requests sent from a thread can reuse the session that the thread's
 * listener handler defined when receiving an inbound message.
 * <p>
 * On the client sender side, a one-way request started in a thread that has
 * a defined session uses that session. Otherwise the sender creates its own
 * session, which is not stored in the pool.
 */
public class JmsSessionPool
{
  /**
   * Define class name and get framework logger.
   */
  private static final String CLASS = "JmsSessionPool";
  private static final String FQ_CLASS = Package.cname(CLASS);
  private static final Logger LOG = APLogManager.getLogger(FQ_CLASS);
  private static final Level LEVEL = Level.FINEST;
  
  /**
   * Map used to store session thread by thread.
   */
  private static final HashMap threadMap = new HashMap();
  
  /**
   * Define a session for the current thread.
   * @param epc the configuration object of this session (endpoint specific)
   */
  public static void defineSession(JmsEndpointConfig epc, Session sess)
  {
      // One session per thread and factory key. Defining again for the same key replaces the
      // earlier session.
      Thread t = Thread.currentThread();
      JmsEndpointConfig.Key key = epc.getFactoryKey();
      LOG.log(LEVEL, "Thread {0} define session {1}", new Object[] {t.getName(), JmsUtils.getIdentityString(sess)});
      
      // Every access to threadMap and its inner maps is synchronized on threadMap, since HashMap
      // is not thread-safe.
      synchronized (threadMap)
      {
      	HashMap map = (HashMap)threadMap.get(t);
      	
      	if (map == null)
      	{
      		map = new HashMap();
      		threadMap.put(t, map);
      	}
      	map.put(key,sess);
      }
  }
  

  /**
   * Undefine the current session for the current thread.
   * @param epc the configuration object of this session (endpoint specific)
   */
  public static void undefineSession(JmsEndpointConfig epc, Session sess)
  {
      Thread t = Thread.currentThread();
      JmsEndpointConfig.Key key = epc.getFactoryKey();
      LOG.log(LEVEL, "Thread {0} undefine session {1}", new Object[] {t.getName(), JmsUtils.getIdentityString(sess)});
      
      synchronized (threadMap)
      {
      	HashMap map = (HashMap)threadMap.get(t);
      	
      	if (map != null)
      	{
      		// Removes by key alone; sess is only logged.
      		map.remove(key);
      		// Empty maps are dropped so that the Thread is no longer referenced and getNumThreads
      		// counts only threads that hold sessions.
      		if (map.size() == 0)
      		{
      		    threadMap.remove(t);      		    
      		}
      	}
      }
  }
  
  /**
   * Get the session for the current thread (or null if none if defined).
   * @param epc the configuration object of this session (endpoint specific)
   */
  public static Session getSession(JmsEndpointConfig epc)
  {
      Thread t = Thread.currentThread();
      JmsEndpointConfig.Key key = epc.getFactoryKey();
      
      synchronized (threadMap)
      {
    	HashMap map = (HashMap)threadMap.get(t);
        // Null when nothing is defined, which makes the sender create its own session.
        return (map == null) ? null : (Session)map.get(key);
      }
  }

  /**
   * Return a session to the pool; sessions stay defined for their
   * thread, so nothing is done here.
   * @param epc the configuration object of this session (endpoint specific)
   */
  public static void putSession(JmsEndpointConfig epc, Session session)
  {
    // No-op: defined sessions stay with their thread until undefineSession.
    Assert.unusedArg(epc);
    Assert.unusedArg(session);
  }
  
  // ====== Stats methods ======
  
  /**
   * Return the number of threads.
   */
  public static int getNumThreads()
  {
  	synchronized (threadMap)
  	{
	    return threadMap.size();	
  	}
  }

  /**
   * Return the number of Sessions.
   */
  public static int getNumSessions()
  {
  	Iterator iter;
  	int sessions = 0;
  	
  	synchronized (threadMap)
  	{
		iter = threadMap.values().iterator();
	  	while (iter.hasNext())
	  	{
	  		HashMap map = (HashMap)iter.next();
	  		if (map != null)
	  			sessions += map.size();
	  	}
  	}
  	
    return sessions;
  }
  
}
