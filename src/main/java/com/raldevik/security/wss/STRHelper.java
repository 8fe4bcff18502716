/*
 * Reads SecurityTokenReference elements: getRefURI finds the Reference child's URI, getRefId keeps
 * it only as a same-document fragment, and isReferenceTo compares that id with a token's id. Other
 * helpers collect reference elements under a KeyInfo element and test which reference form a
 * reference element holds.
 */
package com.raldevik.security.wss;

import com.raldevik.security.wss.x509.WssX509Token;
import com.raldevik.util.xml.DOM;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class STRHelper {
    private STRHelper() {}

    /**
       Determines if the WssX509Token is referenced by the strElem.
     */
    public static boolean isReferenceTo(Element strElem, WssX509Token xTok) {
        return isReferenceTo(strElem, xTok.getId());
    }

    /**
       Determines if the token with the given id is referenced by the strElem.
     */
    public static boolean isReferenceTo(Element strElem, String tokId) {
        boolean isRef = false;
        String refId = getRefId(strElem);
        // With no Reference child or a non-fragment URI there is no id, so the result is false
        // whatever tokId is.
        if (refId != null) {
            isRef = refId.equals(tokId);
        }
        return isRef;
    }

    public static String getRefURI(Element strElem) {
        String refURI = null;
        String ns = strElem.getNamespaceURI();
        // Reference is looked up in the reference element's own namespace, whereas
        // containsReference uses the fixed secext namespace.
        Element refElem = DOM.getChildElement(strElem, ns, "Reference");
        if (refElem != null) {
            // A Reference without a URI gives the empty string here, not null; getRefId then
            // returns null because it lacks a leading hash.
            refURI = refElem.getAttribute("URI");
        }
        return refURI;
    }

    public static String getRefId(Element strElem) {
        String refId = null;
        String refURI = getRefURI(strElem);
        if (refURI != null && refURI.startsWith("#")) {
            // For example "#cert-1" becomes "cert-1"; a lone "#" yields the empty string.
            refId = refURI.substring(1); // it's a fragment!
        }
        return refId;
    }

    public static List getSecurityTokenReferences(Element kiElem) {
        ArrayList strList = new ArrayList();
        NodeList nList = kiElem.getChildNodes();
        int numNodes = nList.getLength();
        for (int i = 0; i < numNodes; i++) {
            Node n = nList.item(i);
            // Only direct child elements are examined, matched by local name alone in any
            // namespace; the list may be empty but is never null.
            if (n instanceof Element) {
                Element e = (Element)n;
                if (e.getLocalName().equals("SecurityTokenReference")) {
                    strList.add(e);
                }
            }
        }
        return strList;
    }

    public static boolean containsKeyIdentifier(Element strElem) {
        // A null element holds nothing, so each contains helper returns false for it.
        if (strElem != null) {
            Element keyIdentifierElem = DOM.getChildElement(strElem,
                                                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                                            "KeyIdentifier");
            return keyIdentifierElem != null;
        }
        return false;
    }

    public static boolean containsReference(Element strElem) {
        if (strElem != null) {
            Element referenceElem = DOM.getChildElement(strElem,
                                                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                                        "Reference");
            return referenceElem != null;
        }
        return false;
    }

    public static boolean containsDsX509Data(Element strElem) {
        if (strElem != null) {
            Element dsX509DataElem = DOM.getChildElement(strElem, "http://www.w3.org/2000/09/xmldsig#", "X509Data");
            return dsX509DataElem != null;
        }
        return false;
    }
}
