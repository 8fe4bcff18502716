package com.raldevik.messaging.packagings.dime;

import com.raldevik.util.text.TextManager;

import java.util.HashMap;

public final class DimeUtils
{
  private DimeUtils() {}

  //
  // Maps DIME types to internet media types.
  //
  private static HashMap s_typeMap = new HashMap();

  //
  // SOAP (TYPE_T) token
  //
  public static final String SOAP_MEDIA_TYPE = "text/xml";

  //
  // Default TYPE token, indicating unregistered data types.
  // "application/octet-stream"
  //
  public static final String DEFAULT_MEDIA_TYPE =
    "application/octet-stream";

  /**
   * Declared above the static block because registerDimeType reads it, as it does s_typeMap.
   */
  private static TextManager errors = Package.errors;

  //
  // DIME body, to be used in the TYPE field of a child multipart
  // entity, to indicate a DIME-encoded body part.
  //
  public static final String DIME_MEDIA_TYPE = "application/dime";

  static {
    // Register well-known SOAP URIs
    registerDimeType("http://schemas.xmlsoap.org/soap/envelope/",
		     SOAP_MEDIA_TYPE);
    registerDimeType("http://www.w3.org/2003/05/soap-envelope",
		     SOAP_MEDIA_TYPE);
  }

  /**
   * Both arguments are required; registering the same DIME type again replaces its earlier
   * mapping.
   */
  public static void registerDimeType(String dimeType, String mediaType) {
	    if(dimeType == null) {
	        throw new NullPointerException(errors.getText("Dime-Null-Exception"));
	    }
	    if(mediaType == null) {
	        throw new NullPointerException(errors.getText("Dime-Null-Exception2"));
	    }
	    s_typeMap.put(dimeType, mediaType);
	}

  /**
   * Unregistered types, including null, yield defaultType, which may itself be null.
   */
  public static String mapDimeType(String dimeType, String defaultType) {
	    String s = (String)s_typeMap.get(dimeType);
	    if(s == null) s = defaultType;
	    return s;
	}
}
