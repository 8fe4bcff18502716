package com.raldevik.messaging.packagings.mtom;

import com.raldevik.util.xmlaccess.DocumentInstance;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public final class MtomUtils {
    private static boolean _apDoNotTranslate;
    private MtomUtils() {
    }

    public static DocumentInstance parseMtom(String rootContentType, byte[] asBytes) throws SAXException {
        throw new UnsupportedOperationException();
    }

    public static DocumentInstance parseMtom(String rootContentType, InputStream strm) throws IOException, SAXException {
        throw new UnsupportedOperationException();
    }

    public static byte[] getBytesFromMtom(DocumentInstance xmlPartDoc, String contentType) throws Exception {
        throw new UnsupportedOperationException();
    }

}
