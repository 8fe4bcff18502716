package com.raldevik.util.storage;

import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlschema.XSUriFinder;

/**
 * Interface used to construct a collection of files.
 */

public interface PersistentFileCollector {

  /** Get the URI finder associated with this collection of files. */
  XSUriFinder getUriFinder();

  /** Add the document with the given uri. */
  void addDocument(String uri, DocumentInstance doc);

  /** Add the document with the given uri and content. */
  void addDocument(String uri, String content);

  /** Accept all documents in this collection. */
  void acceptFiles();
}
