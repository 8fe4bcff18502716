/*
 * Static helpers that build a DOM configuration tree. Each add method creates an element with the
 * ap prefix and namespace through createAPElement, appends it under the given parent in that
 * parent's owner document, and returns it so callers can nest further elements. The xmldsig and
 * xmlenc builders assemble whole sections and link them to keystores and revocation settings by
 * secf-prefixed ref values. Those values match names such as SIGNATURE_STORE and
 * CERT_REVOCATION_SETTINGS_NAME, which ensureKeystore and addCertRevocationSettings write as name
 * attributes. The class is abstract and every method is static, so it is used without instances.
 */
package com.raldevik.commonagent;

import com.raldevik.util.xml.DOM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ConfigBuilderUtil {
    
    /**
     * Keystore and settings names. The xmldsig builder refers to SIGNATURE_STORE, TRUST_STORE and
     * CERT_REVOCATION_SETTINGS_NAME in the form secf:Name.
     */
    public static final String ENCRYPTION_STORE = "EncryptionStore";
    public static final String DECRYPTION_STORE = "DecryptionStore";
    public static final String SIGNATURE_STORE = "SignatureStore";
    public static final String TRUST_STORE = "TrustStore";
    public static final String SAMLTRUST_STORE = "SAMLTrustStore";
    public static final String CERT_REVOCATION_SETTINGS_NAME = "CertRevocationSettings";
    
    /**
     * Local names of the sections created by addXMLEncryptionConfig, addXMLDSigConfig and
     * addCertRevocationSettings.
     */
    public static final String XMLENC_CONFIG = "xmlencConfiguration";
    public static final String XMLDSIG_CONFIG = "xmldsigConfiguration";
    public static final String CERT_REVOCATION_SETTINGS = "certRevocationSettings";

    public static final String CLIENT_POLICIES = "clientPolicies";
    
    public static final String WSP_POLICY = "Policy";
    public static final String WSP_EXACTLY_ONE = "ExactlyOne";
    public static final String WSP_ALL = "All";
    
    
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
    
    public static final String NAME = "name";
    public static final String TYPE = "type";
    
    /**
     * Declared on the xmlenc and xmldsig section elements, so secf-prefixed ref values inside them
     * resolve to this namespace.
     */
    public static final String SECURITY_FACILITY_NS = "urn:com.raldevik.amf.settings.security";
    public static final String SECURITY_FACILITY_PREFIX = "secf";
    
    /**
     * TRUE is written to the enabled attribute of both section elements.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    
    public static final String TRUST_MODEL_IDs = "trustIDs";
    public static final String TRUST_MODEL_CAs = "trustCAs";
    
    public static final String POLICY_CLIENT_SIDE_NS_PRELUDE="urn:com.raldevik.agent.clientPolicies";
    public static final String CSA_POLICY_HASH_ATTR="csaHashValue";


    /**
     * The namespace URI and the qualified form ap:elementName are both fixed here, so every
     * element built through this helper lands in the same namespace.
     */
    public static Element createAPElement(Document doc, String elementName) {
        return doc.createElementNS(
            "http://namespace.raldevik.com/amf",
            ElementNS("ap", elementName));
    }

    /**
     * These return prefixed strings only and bind no namespace. For example, APElement("sign")
     * gives "ap:sign".
     */
    public static String APElement(String name) {
        return "ap:" + name;
    }

    public static String WSPElement(String name) {
        return "wsp:" + name;
    }

    public static String CAElement(String name) {
        return "ca:" + name;
    }

    /**
     * Joins prefix and name with a colon, so ElementNS("ds", "KeyInfo") yields "ds:KeyInfo".
     * Neither part is checked for being empty.
     */
    public static String ElementNS(String prefix, String name) {

        StringBuffer sb = new StringBuffer(prefix);
        sb.append(":");
        sb.append(name);

        return sb.toString();
    }

    /**
     * Always appends a new ap:keystore with the given name attribute and does not look for an
     * existing one, so two calls with the same name give two sibling elements.
     */
    public static Element ensureKeystore(Element root, String name) {
        Element elt = createAPElement(root.getOwnerDocument(), "keystore");
        elt.setAttribute(NAME, name);
        root.appendChild(elt);
        return elt;
    }

    /**
     * Builds the xmldsig section under configElt and returns it. When both skip flags are true it
     * returns null and leaves the tree unchanged. With skipSignature false it adds signingKeys,
     * which uses SIGNATURE_STORE, and signatureParameters. With skipCheckSignature false it adds a
     * trustModel of the given type that uses TRUST_STORE and checks revocation against
     * CERT_REVOCATION_SETTINGS_NAME.
     */
    public static Element addXMLDSigConfig(Element configElt, String signatureKey, String trustModel,
            boolean skipSignature, boolean skipCheckSignature) {

        Element sigElt = null;

        Document doc = configElt.getOwnerDocument();

        // Runs if either part is wanted. For example, skipSignature true and skipCheckSignature
        // false yields a section holding only trustModel.
        if (!skipSignature || !skipCheckSignature) {

            // now add the xmldsig subtree
            sigElt = createAPElement(doc, XMLDSIG_CONFIG);
            sigElt.setAttribute("enabled", TRUE);

            // add the secredentials prefix
            DOM.addNamespaceAttr(sigElt, SECURITY_FACILITY_PREFIX, SECURITY_FACILITY_NS);

            configElt.appendChild(sigElt);

            // skip creating the signing keys?
            if (!skipSignature) {
                Element elt = createAPElement(doc, "signingKeys");
                sigElt.appendChild(elt);
                // and reference signature store
                addUseKeystore(elt, SIGNATURE_STORE);

                elt = createAPElement(doc, "signatureParameters");
                // The ds prefix is declared on signatureParameters, the ancestor of any ds:KeyInfo
                // added below it.
                DOM.addNamespaceAttr(elt, "ds", "http://www.w3.org/2000/09/xmldsig#");
                sigElt.appendChild(elt);

                // A null or empty signatureKey leaves signatureParameters with no children.
                // Otherwise it holds an ap:signingKey wrapping a ds:KeyInfo that names the key.
                if (signatureKey != null && signatureKey.length() > 0) {
                    Element subElt = createAPElement(doc, "signingKey");
                    elt.appendChild(subElt);
                    addKeyInfo(subElt, signatureKey);
                }
            }

            if (!skipCheckSignature) {
                Element elt = createAPElement(doc, "trustModel");
                elt.setAttribute(TYPE, trustModel);
                sigElt.appendChild(elt);

                addUseKeystore(elt, TRUST_STORE);
                addCheckForRevocation(elt, CERT_REVOCATION_SETTINGS_NAME);
            }
        }

        return sigElt;
    }


    /**
     * Appends certRevocationSettings named CERT_REVOCATION_SETTINGS_NAME, the name that the
     * xmldsig trustModel refers to. When skipCrlChecking is true the element stays empty.
     * Otherwise it gets a useCRLs child, plus a knownCRLLocations list only if at least one
     * non-blank location is given.
     */
    public static void addCertRevocationSettings(Element configElt, boolean skipCrlChecking, List crlLocations) {

        Element certRevocationSettingsElt = addElement(configElt, CERT_REVOCATION_SETTINGS);

        certRevocationSettingsElt.setAttribute(NAME, CERT_REVOCATION_SETTINGS_NAME);

        if (skipCrlChecking) {
            return;
        }

        Element useCRLsElem = addElement(certRevocationSettingsElt, "useCRLs");

        // skip blank locations
        List meaningfulLocations = new ArrayList();

        if (crlLocations != null) {
            for (Iterator it = crlLocations.iterator(); it.hasNext();) {

                String thisLoc = (String) it.next();
                if (!"".equals(thisLoc.trim())) {
                    meaningfulLocations.add(thisLoc);
                }
            }
        }

        // A null or all-blank list leaves useCRLs empty.
        if (!meaningfulLocations.isEmpty()) {

            Element knownCRLLocationsElem = addElement(useCRLsElem, "knownCRLLocations");

            for (Iterator it = meaningfulLocations.iterator(); it.hasNext();) {
                Element locationElem = addElement(knownCRLLocationsElem, "location");
                locationElem.setAttribute("url", (String) it.next());
            }
        }
    }

    /**
     * Builds the xmlenc section and returns it. When both store names are null it returns null and
     * changes nothing; an empty string counts as given, since only null is tested. The encryption
     * part adds an empty encryptionParameters and an encryptionKeys element. The decryption part
     * adds decryptionKeys. Each keys element references its store as secf:storeName.
     */
    public static Element addXMLEncryptionConfig(Element configElt, String encryptionStore, String decryptionStore) {

        Element encElt = null;

        Document doc = configElt.getOwnerDocument();

        if (encryptionStore != null || decryptionStore != null) {

            // now add the xmlenc subtree
            encElt = createAPElement(doc, XMLENC_CONFIG);
            encElt.setAttribute("enabled", TRUE);

            // add the secredentials prefix
            DOM.addNamespaceAttr(encElt, SECURITY_FACILITY_PREFIX, SECURITY_FACILITY_NS);

            configElt.appendChild(encElt);

            if (encryptionStore != null) {
                Element elt = createAPElement(doc, "encryptionParameters");
                encElt.appendChild(elt);

                elt = createAPElement(doc, "encryptionKeys");
                encElt.appendChild(elt);

                // reference encryption store
                addUseKeystore(elt, encryptionStore);
            }

            if (decryptionStore != null) {
                Element elt = createAPElement(doc, "decryptionKeys");
                encElt.appendChild(elt);
                // reference decryption store
                addUseKeystore(elt, decryptionStore);
            }
        }

        return encElt;
    }

    /**
     * Adds ap:useKeystore whose ref is the store name prefixed with secf, for example
     * secf:TrustStore. In both section builders the prefix resolves through the namespace declared
     * on the enclosing section element.
     */
    private static void addUseKeystore(Element elt, String storeName) {
        Element subElt;
        subElt = createAPElement(elt.getOwnerDocument(), "useKeystore");
        subElt.setAttribute("ref", SECURITY_FACILITY_PREFIX + ":" + storeName);
        elt.appendChild(subElt);
    }

    /**
     * Follows the same pattern as addUseKeystore but points at revocation settings by name.
     */
    private static void addCheckForRevocation(Element elt, String settingsName) {
        Element subElt;
        subElt = createAPElement(elt.getOwnerDocument(), "checkForRevocation");
        subElt.setAttribute("ref", SECURITY_FACILITY_PREFIX + ":" + settingsName);
        elt.appendChild(subElt);
    }

    /**
     * Appends ap:sign for the named document, with signatureRefId already present as an empty
     * attribute.
     */
    public static Element addSign(Element elt, String document) {
        Document root = elt.getOwnerDocument();
        Element signElt = createAPElement(root, "sign");
        signElt.setAttribute("document", document);
        signElt.setAttribute("signatureRefId", "");

        elt.appendChild(signElt);
        return signElt;
    }

    /**
     * Same as the seven-argument form with no dataXPath, so no signedData element is added.
     */
    public static Element addEncrypt(Element elt, String document, String contentsOnly, boolean useXpath,
            String key, Map namespaces) {
        return addEncrypt(elt, document, contentsOnly, useXpath, key, namespaces, null);
    }

    /**
     * Appends ap:encrypt with document, contentsOnly and an empty encryptionRefId. It then adds
     * signedData/xpath holding dataXPath if that is given, and always adds
     * encryptionParameters/encryptionKey. The key is written as an xpath pattern when useXpath is
     * true, or as ds:KeyInfo/ds:KeyName otherwise. A null or empty key leaves encryptionKey empty
     * whatever useXpath is.
     */
    public static Element addEncrypt(Element elt, String document, String contentsOnly, boolean useXpath,
            String key, Map namespaces, String dataXPath) {

        Document root = elt.getOwnerDocument();
        Element encryptElt = createAPElement(root, "encrypt");

        encryptElt.setAttribute("document", document);
        encryptElt.setAttribute("contentsOnly", contentsOnly);
        encryptElt.setAttribute("encryptionRefId", "");

        elt.appendChild(encryptElt);

        // use signedData/xpath/@pattern to reduce the amount of encrypted data
        if (dataXPath != null) {
            Element sdElt = addElement(encryptElt, "signedData");
            addXPath(sdElt, dataXPath, namespaces);
        }

        // now that we've added the top level element, let's iterate thru other elements.
        Element newElt = ConfigBuilderUtil.addElement(encryptElt, "encryptionParameters");
        newElt = ConfigBuilderUtil.addElement(newElt, "encryptionKey");

        if (useXpath && ConfigBuilderUtil.isDefined(key)) {
            addXPath(newElt, key, namespaces);
        } else if (ConfigBuilderUtil.isDefined(key)) {
            addKeyInfo(newElt, key);
        }

        return encryptElt;
    }

    /**
     * Creates ap:xpath with the pattern attribute and declares each map entry on it as a
     * prefix-to-namespace-URI binding. Keys and values are cast to String, so other types throw
     * ClassCastException. A null map adds no declarations.
     */
    private static void addXPath(Element toElt, String xPath, Map namespaces) {
        Element xpathElt = addElement(toElt, "xpath");
        xpathElt.setAttribute("pattern", xPath);

        if (namespaces != null) {
            for (Iterator iterator = namespaces.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry me = (Map.Entry) iterator.next();

                String prefix = (String) me.getKey();
                String ns = (String) me.getValue();

                DOM.addNamespaceAttr(xpathElt, prefix, ns);
            }
        }
    }

    /**
     * required is stored exactly as given, as a string attribute.
     */
    public static Element addDecrypt(Element elt, String document, String required) {
        Document root = elt.getOwnerDocument();
        Element decryptElt = createAPElement(root, "decrypt");

        decryptElt.setAttribute("document", document);
        decryptElt.setAttribute("required", required);

        elt.appendChild(decryptElt);
        return decryptElt;
    }

    /**
     * Appends ap:checkSignature with its four settings stored verbatim as string attributes.
     */
    public static Element addCheckSignature(Element elt, String document, String forAuthentication,
            String isRequired, String trustNeeded) {

        Document root = elt.getOwnerDocument();
        Element checkSigElt = createAPElement(root, "checkSignature");

        checkSigElt.setAttribute("document", document);
        checkSigElt.setAttribute("forAuthentication", forAuthentication);
        checkSigElt.setAttribute("isRequired", isRequired);
        checkSigElt.setAttribute("trustNeeded", trustNeeded);

        elt.appendChild(checkSigElt);
        return checkSigElt;
    }

    /**
     * Builds ds:KeyInfo containing ds:KeyName with keyValue as its text, both in the XML Signature
     * namespace, and returns the outer KeyInfo element.
     */
    public static Element addKeyInfo(Element elt, String keyValue) {
        Element newElt = addElementNS(elt, ElementNS("ds", "KeyInfo"),
                "http://www.w3.org/2000/09/xmldsig#");

        Element subElt = addElementNS(newElt, ElementNS("ds", "KeyName"),
                "http://www.w3.org/2000/09/xmldsig#");

        addText(subElt, keyValue);

        return newElt;
    }

    /**
     * Unlike addElement, the child takes the namespace the caller passes instead of the ap
     * namespace.
     */
    public static Element addElementNS(Element elt, String element, String namespace) {
        Document root = elt.getOwnerDocument();

        Element childElt = createElementNS(root, element, namespace);
        elt.appendChild(childElt);
        return childElt;
    }

    public static Element createElementNS(Document doc, String elementName, String namespace) {
        return doc.createElementNS(namespace, elementName);
    }

    public static void addText(Element elt, String value) {
        elt.appendChild(elt.getOwnerDocument().createTextNode(value));
    }

    /**
     * A null text gives an empty element, while an empty string still appends an empty text node.
     */
    public static Element addElementWithText(Element elt, String element, String text) {
        Document root = elt.getOwnerDocument();

        Element childElt = createAPElement(root, element);
        elt.appendChild(childElt);

        if (text != null) {
            addText(childElt, text);
        }

        return childElt;
    }

    /**
     * Shortcut for appending an empty ap child element.
     */
    public static Element addElement(Element elt, String element) {
        return addElementWithText(elt, element, null);
    }

    /**
     * True only for a non-null, non-empty value. Whitespace such as " " counts as defined.
     */
    public static boolean isDefined(String value) {
        return value != null && !value.equals("");
    }


}
