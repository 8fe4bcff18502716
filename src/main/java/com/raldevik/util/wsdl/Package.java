package com.raldevik.util.wsdl;

import com.raldevik.util.text.TextManager;

/**
 * <p>Package information and error texts for the WSDL reader
 * component.
 */
public final class Package {
	private Package(){}
	public static final String NAME = "com.raldevik.util.wsdl";

	public static final TextManager errors = TextManager.getTextManager(
		NAME, "Error", com.raldevik.util.Package.errors, Package.class);
}
