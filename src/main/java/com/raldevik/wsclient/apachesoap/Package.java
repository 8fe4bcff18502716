/*
 * Holds the package's shared TextManager instances, looked up by package name: errors uses the
 * "Error" set and is given the util package's errors manager, texts uses the "Text" set with none;
 * cname qualifies a simple class name with the package name.
 */
package com.raldevik.wsclient.apachesoap;

/**
 *  Provides a reusable TextManager instance for all classes in the package.
 */
public final class Package
{

  private Package() {}

  final static String PACKAGE = "com.raldevik.wsclient.apachesoap";

  final static String cname (String className)
  {
    return PACKAGE + "." + className;
  }

   public final static com.raldevik.util.text.TextManager errors =
       com.raldevik.util.text.TextManager.getTextManager(
   PACKAGE, "Error", com.raldevik.util.Package.errors,
   com.raldevik.wsclient.apachesoap.Package.class);

	public final static com.raldevik.util.text.TextManager texts =
			com.raldevik.util.text.TextManager.getTextManager(
		PACKAGE, "Text", null,
		com.raldevik.wsclient.apachesoap.Package.class);

} // Package
