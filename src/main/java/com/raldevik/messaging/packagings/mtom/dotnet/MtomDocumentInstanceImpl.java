/*
 * Holds one content-type getter, which always throws UnsupportedOperationException.
 */
package com.raldevik.messaging.packagings.mtom.dotnet;

public class MtomDocumentInstanceImpl {

    public String getContentType() {
        throw new UnsupportedOperationException();
    }

    private static boolean _apDoNotTranslate;

}
