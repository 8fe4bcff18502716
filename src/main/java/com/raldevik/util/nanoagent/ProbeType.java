/*
 * Represents probe kinds as shared objects: a registry maps each name to one instance and holds
 * both the predefined constants and any names first seen through getInstance. getInstance returns
 * the registered object or creates and registers a non-predefined one, so the same name always
 * gives the same instance. Each type can also carry a default endpoint genre that is set after
 * creation.
 */
package com.raldevik.util.nanoagent;

import java.util.HashMap;
import java.util.Map;

public final class ProbeType
{

  /**
   * Must stay above the constants: static fields initialize in textual order, and each constant's
   * constructor puts itself into this map, which would otherwise still be null.
   */
  private static final Map elements = new HashMap();

  public static final ProbeType JMS = new ProbeType("JMS");
  public static final ProbeType JDBC = new ProbeType("JDBC");
  public static final ProbeType EJB = new ProbeType("EJB");
  public static final ProbeType JAVA = new ProbeType("JAVA");
  public static final ProbeType RMI  = new ProbeType("RMI");
  public static final ProbeType JAXRPC = new ProbeType("JAXRPC");
  public static final ProbeType ESS = new ProbeType("ESS");
  public static final ProbeType JAXWS = new ProbeType("JAXWS");
  public static final ProbeType OSB = new ProbeType("OSB");
  public static final ProbeType ASPNET = new ProbeType("ASPNET");
  public static final ProbeType WCF = new ProbeType("WCF");
  public static final ProbeType BIZTALK = new ProbeType("BIZTALK");
  public static final ProbeType ADONET = new ProbeType("ADONET");
  public static final ProbeType SOA_SUITE = new ProbeType("SOA_SUITE");
  public static final ProbeType WEB_APP = new ProbeType("WEB_APP");
  public static final ProbeType AXIS2 = new ProbeType("AXIS2");
  public static final ProbeType BW = new ProbeType("BW");
  public static final ProbeType OEG = new ProbeType("OEG");
  public static final ProbeType JAXRS = new ProbeType("JAXRS");
  public static final ProbeType BI = new ProbeType("BI");
  public static final ProbeType WTC = new ProbeType("WTC");
  public static final ProbeType DELEGATE = new ProbeType("DELEGATE");

  private final String _name;
  private final boolean _predefined;
  /**
   * Not final, and null until setDefaultEPGenre is called.
   */
  private EndpointGenre _defaultGenre;

  private ProbeType(String name)
  {
    this(name, true);
  }

  private ProbeType(String name, boolean isPredefined)
  {
    _name = name;
    _predefined = isPredefined;
    elements.put(_name, this);
  }

  public static synchronized ProbeType getInstance(String name)
  {
    if (name == null)
      throw new IllegalArgumentException("null-probeId");

    // An unknown name is registered for good, so each new distinct name passed here adds an entry
    // to the map.
    ProbeType probeType = (ProbeType) elements.get(name);
    if (probeType == null)
    {
      probeType = new ProbeType(name, false);
    }
    return probeType;
  }

  public static Map getKnownProbeTypes()
  {
    // Returns the live map, not a copy.
    return elements;
  }

  public String toString()
  {
    // Gives e.g. "JMS:true" for a constant and "X:false" for a created type.
    return _name + ":" + _predefined;
  }

  public boolean isPredefined()
  {
    return _predefined;
  }

  public String getName() { return _name; }

  public EndpointGenre getDefaultEPGenre()
  {
    return _defaultGenre;
  }

  public void setDefaultEPGenre(EndpointGenre defaultGenre)
  {
    _defaultGenre = defaultGenre;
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

    // Same camel-casing as GenreBase.getXmlStyleName: "SOA_SUITE" gives "soaSuite", "WEB_APP"
    // gives "webApp", and a name without separators is only lower-cased, so "JAXRS" becomes
    // "jaxrs".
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
