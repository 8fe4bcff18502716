/*
 * Maps a BinarySecurityToken element to a token object by its ValueType attribute: the X.509 v3
 * type parses a certificate token, three session-token types pick their subclasses, and anything
 * else becomes BSTUnfamiliar.
 */
package com.raldevik.security.wss;

import com.raldevik.security.wss.x509.WssX509Token_2004_01;

import java.security.cert.CertificateException;

import org.w3c.dom.Element;

public class WSSecBinarySecurityTokenFactory {
    public WSSecBinarySecurityTokenFactory() {
    }

    /**
       @throws WSSecTokenRuntimeException if the bst couldn't be processed.
     */
    public WSSecBinarySecurityToken getBST(Element tokElem) throws WSSecTokenRuntimeException  {
        // Read without a namespace; a missing attribute gives the empty string, which matches no
        // known type and so falls through to BSTUnfamiliar.
        String valueType = tokElem.getAttribute("ValueType"); // unqualified

        WSSecBinarySecurityToken bstObj;
        if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(valueType)) {
            try {
                bstObj = new WssX509Token_2004_01(tokElem);
            } catch (CertificateException e) {
                // Certificate parse failures are rethrown unchecked with the localized
                // bst-process-error message, keeping the cause.
                throw new WSSecTokenRuntimeException(Package.errors.getText("bst-process-error", e.getLocalizedMessage()), e);
            }
        } else if (SiteMinderSessionToken.VALUE_TYPE.equals(valueType)) {
            bstObj = new SiteMinderSessionToken(tokElem);
        } else if (OblixSessionToken.VALUE_TYPE.equals(valueType)) {
            bstObj = new OblixSessionToken(tokElem);
        } else if (RSASessionToken.VALUE_TYPE.equals(valueType)) {
            bstObj = new RSASessionToken(tokElem);
        } else {
            bstObj = new BSTUnfamiliar(tokElem);
        }
        return bstObj;
    }
}
