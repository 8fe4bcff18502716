package com.raldevik.util.rest;

import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class manages the available REST signature implementations
 * and applies the signature when requested to.  Other modman modules
 * can extend the set of available signature implementations by registering
 * their implementations of the RESTSignature interface here, using
 * the <code>addSignature</code> method.
 */
public class RESTSignatureModule implements ModmanModule {

  //---------------------------------------------------------------------
  /**
   * Called by the modman backplane to initialize this module.
   * We register our built-in signatures.
   */
  public void initialize(IModmanBackplane modmanBackplane) {
    addSignature("Amazon Simple Storage Service", new AmazonSSSSignature());
    // One instance serves both names.
    AzureBlobAndQueueSignatures abqs = new AzureBlobAndQueueSignatures();
    addSignature("Azure Blob Service", abqs);
    addSignature("Azure Queue Service", abqs);

        // Sample signatures, only registered when the system property is set
        if (System.getProperty("apAddHelloWorldSigs") != null) {
      addSignature("Spanish", new Spanish());
      addSignature("French", new French());
    }
  }

  //---------------------------------------------------------------------
  /**
   * Called by the modman backplane when all modules have been
   * initialized.  Nothing to do.
   */
  public void initializationComplete(IModmanBackplane modmanBackplane) {
  }

  //---------------------------------------------------------------------
  /**
   * Called by the modman backplane to destroy this module.
   * Nothing to do.
   */
  public void destroy(IModmanBackplane modmanBackplane) {
  }

  //---------------------------------------------------------------------
  /**
   * Interface for the listeners who want to be notified when a new
   * signature is added.  This listener must first be added by calling
   * the <code>addListener</code> static method.
   */
  public static interface Listener {
        /**
         * Runs on the thread that called addSignature, after its lock is released.
         */
        void signatureAdded(String sigName);
  }

  //---------------------------------------------------------------------
  private static Map signatures = new HashMap();
  private static List listeners = new ArrayList();

  // nothing else installs this module: register the built-in signatures on first use
  static {
    // This block must stay below the two field initializers, or addSignature would find a null
    // map. initialize ignores its backplane argument, so passing null works.
    new RESTSignatureModule().initialize(null);
  }

  //---------------------------------------------------------------------
  public static void addSignature(String name, RESTSignature sig) {
    List toNotify = null;
    // This one lock guards both the map and the listener list.
    synchronized (signatures) {
      // Re-registering an existing name replaces its signature without notifying anyone. Only a
      // new name reaches the listeners.
      if (signatures.put(name, sig) == null) {
        // New signature -- notify the listeners
        toNotify = new ArrayList(listeners);
      }
    }
    // Listeners run outside the lock, on a copy, so a listener may call addSignature or
    // addListener without blocking or changing the list under iteration.
    if (toNotify != null) {
      for (Iterator iter = toNotify.iterator(); iter.hasNext();) {
        RESTSignatureModule.Listener l = (RESTSignatureModule.Listener)iter.next();
        l.signatureAdded(name);
      }
    }
  }

  //---------------------------------------------------------------------
  public static Map applySignature(String sigName, String verb, String user, String password,
      String targetUrl, Map headers, byte[] content)
    throws RESTSignatureException
  {
    RESTSignature sig = getSignature(sigName);
    return sig.sign(verb, user, password, targetUrl, headers, content);
  }

  //---------------------------------------------------------------------
  private static RESTSignature getSignature(String sigName) throws RESTSignatureException {
    RESTSignature sig;
    synchronized (signatures) {
      sig = (RESTSignature) signatures.get(sigName);
    }
    // An unknown name fails here rather than at signing time.
    if (sig == null) {
      throw new RESTSignatureException(
          Package.errors.getText("no-signature-defined", sigName));
    }
    return sig;
  }

  //---------------------------------------------------------------------
  /**
   * Helper method to check that a signature of the given type is defined.
   */

  public static void checkSignatureType(String sigName) throws RESTSignatureException {
    // The signature itself is discarded; only the exception matters.
    getSignature(sigName);
  }

  //---------------------------------------------------------------------
  /**
   * Helper method to add listener along with the snapshot of current known
   * signatures.
   */
  public static List addListener(Listener newListener) {
    // The add and the snapshot share the lock taken in addSignature. A concurrently added name is
    // therefore either in the returned list or announced to the new listener, never both or
    // neither.
    synchronized (signatures) {
      listeners.add(newListener);
      return new ArrayList(signatures.keySet());
    }
  }


  //=====================================================================
  /**
   * Sample signatures, enabled by the apAddHelloWorldSigs system property.
   */
  static class French implements RESTSignature {
    public Map sign(
        String verb,
        String user,
        String password,
        String targetUrl,
        Map headers,
        byte[] content)
      throws RESTSignatureException
    {
      // Inputs are ignored; the result is one fixed header.
      Map map = new HashMap();
      map.put("ap-language", "french");
      return map;
    }
  }

  static class Spanish implements RESTSignature {
    public Map sign(
        String verb,
        String user,
        String password,
        String targetUrl,
        Map headers,
        byte[] content)
      throws RESTSignatureException
    {
      Map map = new HashMap();
      map.put("ap-language", "spanish");
      return map;
    }
  }

}
