/*
 * Holds this package's name and its error TextManager, which is created with the parent wsclient
 * package's error manager passed in.
 */
package com.raldevik.wsclient.jms.amber;

import com.raldevik.util.text.TextManager;

public final class Package {
    public static final String NAME = "com.raldevik.wsclient.jms.amber";    	
    
    private Package() {
    	
    }

    public static final TextManager errors = TextManager.getTextManager(NAME, "Error", com.raldevik.wsclient.Package.errors, 
    Package.class);
        
}
