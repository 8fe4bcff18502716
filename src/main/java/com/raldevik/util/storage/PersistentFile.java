package com.raldevik.util.storage;

import com.raldevik.util.xmlschema.XSUriFinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * A file stored in a Scope.  Files have an associated version and a
 * collection of included files.
 */

public interface PersistentFile {

  /**
   * Ids order by URI, then version, so all versions of one URI sort together with lower versions
   * first.
   */
  PersistentFileId getId();

  String getUri();
  int getVersion();

  /** Retrieve the collection of include files. */
  Collection getIncludes();

  /** Add an included file. */
  void addInclude(PersistentFile inc) throws PersistentFileVersionException;

  /** Find an included file by its original URI.
   *@param origUri the uri recorded for the included file.
   */
  PersistentFile findInclude(String origUri);

  /** Retrieve the URI finder used to resolve this file. */
  XSUriFinder getFinder();

  /** Retrieve the URI finder used to resolve a particular URI. */
  XSUriFinder getFinder(String dst);

  /** Produce an input stream for this file. */
  InputStream getInputStream() throws IOException;
}
