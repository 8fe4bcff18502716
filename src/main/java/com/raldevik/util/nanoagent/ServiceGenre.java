/*
 * Defines the predefined service genres as constants and lets callers look up or add genres in the
 * registry kept by GenreBase. Each constant's id is GENRE_PREFIX plus its short id, e.g.
 * "urn:com.raldevik.servicegenres:DATABASE". Each is registered under both keys when ServiceGenre
 * is initialized, so lookups through GenreBase alone find these constants only after this class
 * has been initialized.
 */
package com.raldevik.util.nanoagent;

import static com.raldevik.util.nanoagent.NanoAgentConstants.GENRE_PREFIX;

/**
 * Describes the purpose of a service.
 */
public final class ServiceGenre extends GenreBase
{

  /**
   * The friendly name can differ from the short id; getXmlStyleName turns "JMS Message Consumer"
   * into "jmsMessageConsumer".
   */
  public static final ServiceGenre MESSAGING = new ServiceGenre(GENRE_PREFIX + "MESSAGING",
      "MESSAGING", "JMS Message Consumer");

  public static final ServiceGenre DATABASE = new ServiceGenre(GENRE_PREFIX + "DATABASE",
      "DATABASE", "Database");

  public static final ServiceGenre ENTERPRISE_BEAN = new ServiceGenre(GENRE_PREFIX + "ENTERPRISE_BEAN",
      "ENTERPRISE_BEAN", "Enterprise Bean");

  public static final ServiceGenre REMOTE_OBJECT = new ServiceGenre(GENRE_PREFIX + "REMOTE_OBJECT",
      "REMOTE_OBJECT", "Remote Object");

  public static final ServiceGenre WEB_SERVICE = new ServiceGenre(GENRE_PREFIX + "WEB_SERVICE",
      "WEB_SERVICE", "Web Service");

  public static final ServiceGenre BUSINESS_PROCESS = new ServiceGenre(GENRE_PREFIX + "BUSINESS_PROCESS",
      "BUSINESS_PROCESS", "Business Process");

  public static final ServiceGenre MESSAGE_ROUTER = new ServiceGenre(GENRE_PREFIX + "MESSAGE_ROUTER",
      "MESSAGE_ROUTER", "Message Router");

  public static final ServiceGenre RULES_ENGINE = new ServiceGenre(GENRE_PREFIX + "RULES_ENGINE",
      "RULES_ENGINE", "Rules Engine");

  public static final ServiceGenre BINDING_COMPONENT = new ServiceGenre(GENRE_PREFIX + "BINDING_COMPONENT",
      "BINDING_COMPONENT", "SCA Binding Component");

  public static final ServiceGenre WEB_APP = new ServiceGenre(GENRE_PREFIX + "WEB_APP",
      "WEB_APP", "Web Application");
  
  public static final ServiceGenre EVENT_PROCESS = new ServiceGenre(GENRE_PREFIX + "EVENT_PROCESS",
      "EVENT_PROCESS", "Event Process");
  
  public static final ServiceGenre ESS = new ServiceGenre(GENRE_PREFIX + "ESS",
      "ESS", "ESS");
  
  public static final ServiceGenre MESSAGE_LISTENER = new ServiceGenre(GENRE_PREFIX + "MESSAGE_LISTENER",
      "MESSAGE_LISTENER", "Message Listener");
  
  public static final ServiceGenre JMS_RESOURCE = new ServiceGenre(GENRE_PREFIX + "JMS_RESOURCE",
      "JMS_RESOURCE", "JMS Resource");

  public static final ServiceGenre HUMAN_WORKFLOW = new ServiceGenre(GENRE_PREFIX + "HUMAN_WORKFLOW",
      "HUMAN_WORKFLOW", "Human Workflow");
  
  public static final ServiceGenre BIP_COMPONENT = new ServiceGenre(GENRE_PREFIX + "BIP_COMPONENT",
      "BIP_COMPONENT", "BI Publisher Component");

  public static final ServiceGenre JCA_BINDING = new ServiceGenre(GENRE_PREFIX + "JCA_BINDING",
      "JCA_BINDING", "JCA Binding");
  
  public static final ServiceGenre WTC_SERVICE = new ServiceGenre(GENRE_PREFIX + "WTC_SERVICE",
      "WTC_SERVICE", "WTC");

  private ServiceGenre(String genreId, String shortGenreId, String name)
  {
    this(genreId, shortGenreId, name, true);
  }

  private ServiceGenre(String genreId, String shortGenreId, String name, boolean isPredefined)
  {
    super(genreId, shortGenreId, name, isPredefined);
  }

  public static synchronized ServiceGenre getInstance(String genreId)
  {
    // Shares the registry with every GenreBase subclass, so an id registered by another subclass
    // makes this cast throw ClassCastException; an unknown id gives null.
    return (ServiceGenre) GenreBase.getInstance(genreId);
  }

  public static synchronized ServiceGenre getOrCreateInstance(String genreId , String shortId)
  {
    if (genreId == null || shortId == null)
      throw new IllegalArgumentException("null-genre");

    // Unlike getInstance, a genre from another subclass is reported with IllegalArgumentException
    // instead of a cast failure.
    GenreBase genre = GenreBase.getInstance(genreId);
    if (genre != null)
    {
      if (!(genre instanceof ServiceGenre))
        throw new IllegalArgumentException("not-ep-genre");
      return (ServiceGenre) genre;
    }
    // The new genre uses the short id as its friendly name and registers itself through the
    // GenreBase constructor, replacing any earlier entry with the same short id; a later call with
    // the same genreId returns it.
    return new ServiceGenre(genreId, shortId, shortId, false/*not predefined*/);
  }

  public GenreApplicableTo getAppliesTo()
  {
    // Fixed for all service genres and shown as the third part of toString.
    return GenreApplicableTo.SERVICE;
  }

}
