/*
 * Keeps a process-wide registry of genre objects: each constructor call stores the new instance in
 * two static maps, one keyed by full genre id and one by short id, so subclasses only need to
 * create instances for the lookups to find them. The static lookups return the registered object
 * or null. getXmlStyleName turns the friendly name into a camel-case tag name.
 */
package com.raldevik.util.nanoagent;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a functional genre: the functional nature of an endpoint or a service.
 */
public abstract class GenreBase
{
  public static final String ASC_IMAGE_URL_SCHEME = "asc://";

  /**
   * Both maps are filled by the constructor; a later genre with an id already in use replaces the
   * earlier entry under that key.
   */
  protected static final Map elements = new HashMap();

  protected static final Map elementsByShortId = new HashMap();

  private final String _genreId;
  private final String _shortGenreId;
  private final String _name;
  private final boolean _predefined;

  private GenreBase(String genreId, String shortGenreId, boolean predefined)
  {
    this(genreId, shortGenreId, shortGenreId, predefined);
  }

  protected GenreBase(String genreId, String shortGenreId, String friendlyName, boolean predefined)
  {
    _genreId = genreId;
    _shortGenreId = shortGenreId;
    _name = friendlyName;
    _predefined = predefined;
    elements.put(genreId, this);
    elementsByShortId.put(shortGenreId, this);
  }

  public static synchronized GenreBase getInstance(String genreId)
  {
    if (genreId == null)
      throw new IllegalArgumentException("null-genre");
    GenreBase genre = null;
    if (elements.containsKey(genreId))
      genre = (GenreBase) elements.get(genreId);
    return genre;
  }

  public static synchronized GenreBase getInstanceByShortId(String shortId)
  {
    if (shortId == null)
      throw new IllegalArgumentException("null-genre-shortId");
    GenreBase genre = null;
    if (elementsByShortId.containsKey(shortId))
      genre = (GenreBase) elementsByShortId.get(shortId);
    return genre;
  }

  public static Map getKnownGenres()
  {
    // Returns the live map itself, not a copy, so callers see genres added later.
    return elements;
  }

  public abstract GenreApplicableTo getAppliesTo();

  public String toString()
  {
    return _genreId + ":" + _shortGenreId + ":" + getAppliesTo() + ":" + _predefined;
  }

  public boolean isPredefined()
  {
    return _predefined;
  }

  public String getGenreId()
  {
    return _genreId;
  }

  public String getShortGenreId()
  {
    return _shortGenreId;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Converts a human readable string to an xml style readable string.
   * I.e. such that "human readable" can be used as a tag name.
   * e.g. "Message Listener" is converted to "messageListener".
   *
   * @return XML style name
   */
  public String getXmlStyleName()
  {
    StringBuffer buf = new StringBuffer(_name.toLowerCase());
    boolean sawWordSep = false;

    // Starts at index 1, so a separator in the first position is kept. Each separator is deleted,
    // with i stepped back so the shifted character is checked, and the next kept character is
    // upper-cased. Consecutive separators keep the flag set, so "A--b" becomes "aB".
    for (int i = 1; i < buf.length(); i ++)
    {
      if (' ' == buf.charAt(i) || '_' == buf.charAt(i) ||
          '-' == buf.charAt(i) || '.' == buf.charAt(i))
      {
        sawWordSep = true;
        buf.deleteCharAt(i --);
      }
      else if (sawWordSep)
      {
        sawWordSep = false;
        buf.setCharAt(i, Character.toUpperCase(buf.charAt(i)));
      }
    }

    return buf.toString();
  }

}
