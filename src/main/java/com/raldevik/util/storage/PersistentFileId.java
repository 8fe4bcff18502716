/*
 * Identifies a stored file by URI and integer version, ordering ids by URI text first and by
 * version second; equality and hashing follow that same ordering, so ids behave consistently in
 * tree sets and hash maps.
 */
package com.raldevik.util.storage;

/**
 * Key into a Scope for a file.
 * Very simple -- essentially a URI and a version.
 * Provides a comparator suitable for sorting and putting into a tree set.
 */

public class PersistentFileId implements Comparable {
  String m_uri;
  int m_version;

  //-----------------------------------------------------------------------
  //
  public PersistentFileId(String uri, int version) {
    m_uri = uri;
    m_version = version;
  }

  //-----------------------------------------------------------------------
  //
  public String getUri() { return m_uri; }
  public int getVersion() { return m_version; }
  public boolean isSystemUri() { return m_uri.startsWith("apsoalocal:"); }

  //-----------------------------------------------------------------------
  //
  public int compareTo(Object o) {
    PersistentFileId other = (PersistentFileId) o;
    // When the URIs tie, the version difference decides, so "x#2" against "x#5" gives -3 and sorts
    // first.
    int rval = m_uri.compareTo(other.m_uri);
    if (rval == 0)
      rval = m_version - other.m_version;
    return rval;
  }

  //-----------------------------------------------------------------------
  //
  public boolean equals(Object o) {
    if (o instanceof PersistentFileId) {
      // Arguments of any other type return false here instead of reaching the cast in compareTo.
      return compareTo(o) == 0;
    } else {
      return false;
    }
  }

  //-----------------------------------------------------------------------
  //
  public int hashCode() {
    // Equal ids share both URI and version, so they always hash alike.
    return m_uri.hashCode() + m_version;
  }

  //-----------------------------------------------------------------------
  //
  public String toString() {
    return m_uri + "#" + m_version;
  }
}
