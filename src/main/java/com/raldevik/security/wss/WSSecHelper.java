package com.raldevik.security.wss;

import com.raldevik.util.DigestHelper;
import com.raldevik.util.Radix64;
import com.raldevik.util.soap.SOAPDom;
import com.raldevik.util.xml.DOM;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class WSSecHelper {
    /**
     * One generator is shared by all callers for id suffixes. Ids are not checked against ids
     * already in the document.
     */
    private static SecureRandom randomGenerator = new SecureRandom();

    public static final String WS_SEC_TAG  = "Security";
    public static final String WS_SEC_QTAG = "wsse:Security";

    public static final String NS_WSSE_ATTR = "xmlns:wsse";
    public static final String NS_WSU_ATTR  = "xmlns:wsu";

    private WSSecHelper() {}


    /** Takes node location n, which is either the wssecurity header or the
     * soap header; or is such that a wssecurity header can be appended to
     * it after creating soap:Envelope, soap:Header, wsse:Security in
     * that order.
     * @param n The root node of the document.
     * @throws IllegalArgumentException if document is not a SOAP document or node is not of type Header.
     * @returns the wssecurity header
     */
    public static Element getWSSecHdr(Node n) {
        Element soapHdr;
        // The Header shortcut applies only when n itself is a SOAP Header. Any other node, even
        // one inside the envelope, goes through the document element.
        SOAPDom helper = SOAPDom.getSoapDom(n);
        // n is either a header, or an envelope.
        if ((helper != null) && (DOM.isNodeNamed(n, helper.getEnvelopeNS(), "Header"))) {
            // header
            soapHdr = (Element)n;
        } else {
            // Throws if the document element is not a SOAP Envelope.
            Element soapEnv = ensureSoapEnv(n);
            soapHdr = ensureSoapHdr(soapEnv);
        }
        // Missing Header and Security elements are created, so this call can change the document.
        return ensureWSSecHdr(soapHdr);
    }

    /** Checks that the document element of n's document is a SOAP Envelope.
     * @param n Node of the document to check.
     * @throws IllegalArgumentException if the check fails.
     * @returns The root document element if the check passes.
     */
    public static Element ensureSoapEnv(Node n) {
        boolean isSoap = false;
        Document doc = DOM.getTheDocument(n);
        Element top  = doc.getDocumentElement();
        // A document with no document element fails the check like a non-SOAP one.
        if (top != null) {
            isSoap = (SOAPDom.getSoapDom(top) != null) && ("Envelope".equals(top.getLocalName()));
        }
        if (!isSoap) {
            throw new IllegalArgumentException("Message is not a SOAP message.");
        }
        return top;
    }

    /** Returns the Header element of the envelope, creating it with its namespace if it does not exist yet.
     * @param soapEnv The root document element.
     * @returns The SOAP Header element.
     */
    public static Element ensureSoapHdr(Element soapEnv) {
        String envUri     = soapEnv.getNamespaceURI();
        // The helper follows the envelope's namespace, so the Header gets the same SOAP version.
        // soapEnv must be a SOAP Envelope, as ensureSoapEnv checks, or the helper is null.
        SOAPDom helper    = SOAPDom.getSoapDom(envUri);
        Element soapHdr   = DOM.getChildElement(soapEnv, envUri, "Header");
        if (soapHdr == null) {
            Document doc = soapEnv.getOwnerDocument();
            soapHdr = doc.createElementNS(envUri, helper.prefixedName("Header"));
            DOM.addNamespaceAttr(soapHdr, helper.standardPrefix(), envUri);
            // add the header before the first actual element
            Node n;
            // Skips leading text and comments. If no element child exists, n ends as null and
            // insertBefore appends. Placing Header first keeps it ahead of Body.
            for (n = soapEnv.getFirstChild(); n != null && !(n instanceof Element); n = n.getNextSibling());
            soapEnv.insertBefore(soapHdr, n);
        }
        return soapHdr;
    }


    public static Element ensureWSSecHdr(Element soapHdr) {
        Element wssHdr = DOM.getChildElement(soapHdr,
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", WS_SEC_TAG);
        if (wssHdr == null) {
            Document doc = soapHdr.getOwnerDocument();
            wssHdr = doc.createElementNS(
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", WS_SEC_QTAG);
            // Declares wsse on the Security element itself, so the prefix in WS_SEC_QTAG is bound
            // wherever the element is serialized.
            DOM.addNamespaceAttr(wssHdr, "wsse",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
            // add the header before the first actual element
            Node n;
            // Security becomes the first header block, ahead of any existing ones.
            for (n = soapHdr.getFirstChild(); 
                 n != null && !(n instanceof Element); n = n.getNextSibling());
            soapHdr.insertBefore(wssHdr, n);
        }
        return wssHdr;
    }

    public static void addWssTokenElement(Element wssHdr, Element tokElem) {
        // add the security token before the first actual element (e.g. ds:Signature)
        Node n;
        // Each call puts its token first, so tokens end up in reverse order of insertion. Adding A
        // then B yields B, A, then the rest.
        for (n = wssHdr.getFirstChild(); n != null
                 && !(n instanceof Element); n = n.getNextSibling());
        wssHdr.insertBefore(tokElem, n);
    }

    public static void addWssTokenElement(Node node, Element tokElem) {
        Element wssHdr = getWSSecHdr(node);
        addWssTokenElement(wssHdr, tokElem);
    }

    public static Element addWssToken(Node node, WSSecToken tokObj) {
        // The header is ensured before toElement runs, so a non-SOAP document throws before any
        // token element is built.
        Element wssHdr = getWSSecHdr(node);
        // toElement receives the caller's node, not the Security header.
        Element tokElem = tokObj.toElement(node);
        addWssTokenElement(wssHdr, tokElem);
        return tokElem;
    }

    /**
       See getSecurityTokenElement()
       @return a list of the matching Element objects.  Does not return null.
    */
    public static List getAllSecurityTokenElements(Document doc, String ns, String localTagName) {
        List secToks = null;
        // looks the headers up without adding them: the inspected message stays as it is
        Element top = doc.getDocumentElement();
        // Only a Header directly under a SOAP document element is searched. A non-SOAP document,
        // or one without Header or Security, yields an empty list.
        Element soapHdr = (SOAPDom.getSoapDom(top) == null) ? null : DOM.getChildElement(top, top.getNamespaceURI(), "Header");
        Element wsSecElem = (soapHdr == null) ? null : DOM.getChildElement(soapHdr,
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", WS_SEC_TAG);
        if (wsSecElem != null) {
            Node[] nodes = DOM.getChildren(wsSecElem, ns, localTagName);
            // Arrays.asList gives a fixed-size list that callers cannot add to or remove from,
            // while the empty branch returns a modifiable ArrayList.
            secToks = Arrays.asList(nodes);
        } else {
            secToks = new ArrayList();
        }
        return secToks;
    }

    /** Returns the nth (by document order) security token element by the
        indicated namespace and local tag name.
        @param doc
        @param ns the namespace (e.g. the WSS secext namespace for an X.509
        security token)
        @param localTagName (e.g. WSSecBinarySecurityToken.BST_TAG for an
        element in an X509 security token whose value is a certificate)
        @return the matching Element object. Returns null if no such element
        exists.  If more such elements exist, use nth=1 to get the 2nd one, etc.
    */
    public static Element getSecurityTokenElement(Document doc, String ns,
                                   String localTagName, int nth) {
        Element secTok = null;
        List toks = getAllSecurityTokenElements(doc, ns, localTagName);
        // nth is zero-based and must not be negative. An index past the end gives null.
        if (toks.size() > nth) {
            secTok = (Element)toks.get(nth);
        }
        return secTok;
    }

    /** Returns the first security token element by the
        indicated namespace and local tag name.
        @param doc
        @param ns the namespace (e.g. the WSS secext namespace for an X.509
        security token)
        @param localTagName (e.g. WSSecBinarySecurityToken.BST_TAG for the
        element in an X509 security token whose value is a certificate)
        @return the matching Element object. Returns null if no such element
        exists.  If more such elements exist, use method
        getSecurityTokenElement(...nth...).
    */
    public static Element getSecurityTokenElement(Document doc, String ns,
                                   String localTagName) {
        return getSecurityTokenElement(doc, ns, localTagName, 0);
    }

    /**
      Generates a new wsu:Id/Id attribute value: the prefix followed by a
      random number.
    */
    public static String genNewWsuId(String prefix) {
        // A null prefix counts as empty. The number can be negative, e.g. prefix "id-" with -42
        // gives "id--42".
        if (prefix == null) {
            prefix = "";
        }
        return prefix + randomGenerator.nextLong();
    }

    /**
      Digest the concatenation of:
        1. WSS UP Password Digest: bytes of the nonce (base64 decoded)
        2. String wsu:Created time
        3. The user's (string) password
    */
    public static String digestNonceTimePwd(String nonce, String createdTime,
                                     String password) {
        // The order is nonce, created time, password, and changing it changes the digest. The
        // nonce enters as its decoded bytes, not its base64 text. A null created time or password
        // is left out.
        Object[] stuffToDigest = new Object[] {
                                          Radix64.radix64ToBytes(nonce),
                                          createdTime,
                                          password};
        return digestStuff(stuffToDigest);
    }

    /**
       Digest the array of objects.  A byte[] object is digested as is;
       other objects are digested as the UTF-8 bytes of their string form.
       null values are skipped.
    */
    public static String digestStuff(Object[] stuffToDigest) {
        // Items are hashed as one concatenated stream with no separators. So {"ab","c"} and
        // {"a","bc"} digest the same, and "" adds nothing, like null. An empty array digests no
        // data.
        DigestHelper digester = new DigestHelper();
        byte[] moreBytes = null;
        for (int i = 0; i < stuffToDigest.length; i++) {
            Object o = stuffToDigest[i];
            if (o == null) {
                continue;
            }
            if (o instanceof byte[]) {
                moreBytes = (byte[])o; // digest as is
            } else {
                String strToDigest = o.toString();
                moreBytes = getUTF8Bytes(strToDigest);
            }
            // Null only when getUTF8Bytes fails, in which case the item is skipped.
            if (moreBytes != null) {
                digester.addData(moreBytes);
            }
        }
        return digester.getDigestValue();
    }

    public static byte[] getUTF8Bytes(String s) {
        byte[] bray;
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run. s must
            // not be null.
            bray = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bray = null;
        }
        return bray;
    }
}
