package com.raldevik.util.storage;

/** A storage that can be used by the repository. */
public interface PersistentStorage extends PersistentDirectory {

  /** Determine whether file collections are supported: the <code>createFileCollection</code>
   * and <code>openFileCollection</code> can be implemented and return non-null values.
   */
  boolean supportsFileCollections();
}
