package com.raldevik.util.storage;

import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlschema.XSUriFinder;

import java.io.IOException;
import java.util.Collection;

import javax.xml.transform.TransformerException;

/**
 * Interface representing a collection of files.
 */
public interface PersistentFileCollection {

  /** Access a top-level (system-based) file, given its URI. */
  PersistentFile getTopLevelFile(String uri);

  /** Get a collection containing all the top-level files. */
  Collection getAllTopLevelFiles();

  /** Import a file into this collection as a top-level file. */
  PersistentFile importTopLevelFile(PersistentFile src) throws PersistentFileVersionException;

  /** Import a file into this collection as a top-level file under a new URI. */
  PersistentFile importRenameTopLevelFile(PersistentFile src, String newUri)
      throws PersistentFileVersionException;

  /** Obtain a collector that can accumulate files into this top-level file collection. */
  PersistentFileCollector getCollector(XSUriFinder finder);

  /**
   * Start a new version of the file collection.
   * @param newVersion the version to give to the top-level files in this collection.
   */
  PersistentFileCollection newVersion(String newVersion);

  /** Store this file collection to persistent storage.
   *@return the XML document representing the index for this file collection.
   */
  DocumentInstance commit() throws IOException, TransformerException;

  /** Release any file locks owned by this file collection. */
  void reclaimFiles();

  /** Retrieve the index document associated with this file collection. */
  DocumentInstance getIndexDocument();
}
