/*
 * Tests ConfigBuilderUtil by building a security configuration DOM, turning it into a string,
 * parsing it back and checking the re-parsed elements. It also tests how ConfigurationObjectKey
 * instances order and compare. The checks run on the re-parsed document, so a prefix or reference
 * that only existed in the in-memory tree would fail them.
 */
package com.raldevik.commonagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.XSLTFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ConfigBuilderUtilTest {

    private static final String AMF = "http://namespace.raldevik.com/amf";

    /**
     * Builds a type whose full and simple names are both the given name, so type("a") and
     * type("b") differ only in that name, which the ordering test relies on.
     */
    private static IConfigurationObjectType type(final String name) {
        return new IConfigurationObjectType() {
            public String getTypeName() { return name; }
            public String getSimpleTypeName() { return name; }
            public boolean referencesCanOverride() { return false; }
        };
    }

    /**
     * Returns the first element with this local name in the AMF namespace, or null when there is
     * none.
     */
    private static Element first(Document doc, String local) {
        return (Element) doc.getElementsByTagNameNS(AMF, local).item(0);
    }

    @Test
    void securitySettingsAreBuiltAndTheirKeystoreReferencesResolve() throws Exception {
        Document doc = DocumentInstanceFactory.newDocument();
        Element config = ConfigBuilderUtil.createAPElement(doc, "securityConfig");
        // Binds the prefix ap to the AMF namespace on the root element before any child is added
        // under it.
        DOM.addNamespaceAttr(config, "ap", AMF);
        doc.appendChild(config);
        ConfigBuilderUtil.ensureKeystore(config, ConfigBuilderUtil.SIGNATURE_STORE);
        ConfigBuilderUtil.addXMLDSigConfig(config, "signer", ConfigBuilderUtil.TRUST_MODEL_CAs, false, false);
        ConfigBuilderUtil.addXMLEncryptionConfig(config, ConfigBuilderUtil.ENCRYPTION_STORE, null);
        // One CRL location and one blank entry; the test later expects exactly one location
        // element in the whole document, so the blank entry must produce none.
        ConfigBuilderUtil.addCertRevocationSettings(config, false, Arrays.asList("http://crl.example/ca.crl", " "));
        // The soap prefix in the XPath comes with its namespace; the later lookupNamespaceURI
        // check requires that this binding be in scope at the xpath element after the round trip.
        ConfigBuilderUtil.addEncrypt(config, ConfigBuilderUtil.REQUEST, "true", true, "//soap:Body",
            Map.of("soap", "http://schemas.xmlsoap.org/soap/envelope/"));

        // Serialise and re-parse, so the checks below see only what survives as text.
        String xml = XSLTFactory.newIdentityTransformer().transformToString(doc);
        Document back = DocumentInstanceFactory.create(xml, false).getDOM();

        Element useKeystore = first(back, "useKeystore");
        IConfigurationObjectType keystore = type("keystore");
        // Given a reference string and a context element, the key constructor resolves the
        // reference's prefix against that element; the result must equal a key built from the
        // security facility namespace and the signature store name.
        ConfigurationObjectKey ref = new ConfigurationObjectKey(keystore, useKeystore.getAttribute("ref"), useKeystore);
        assertEquals(new ConfigurationObjectKey(keystore, ConfigBuilderUtil.SECURITY_FACILITY_NS,
            ConfigBuilderUtil.SIGNATURE_STORE), ref);
        // The signer name must be the text of the first KeyName element in the XML Signature
        // namespace.
        assertEquals("signer", back.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyName")
            .item(0).getTextContent());
        assertEquals(1, back.getElementsByTagNameNS(AMF, "location").getLength());
        assertEquals("http://schemas.xmlsoap.org/soap/envelope/", first(back, "xpath").lookupNamespaceURI("soap"));
        // The prefix nope has no namespace in scope at the element, so the constructor throws
        // instead of building a key.
        assertThrows(QName.UnknownNamespaceException.class,
            () -> new ConfigurationObjectKey(keystore, "nope:" + ConfigBuilderUtil.TRUST_STORE, useKeystore));
    }

    @Test
    void keysAreOrderedByTypeThenNamespaceThenName() throws Exception {
        IConfigurationObjectType a = type("a");
        IConfigurationObjectType b = type("b");
        // The TreeSet sorts four distinct keys; none is dropped as a duplicate.
        List keys = new ArrayList(new TreeSet(Arrays.asList(
            new ConfigurationObjectKey(b, "urn:x", "one"),
            new ConfigurationObjectKey(a, "{urn:y}one"),
            new ConfigurationObjectKey(a, "urn:x", "two"),
            new ConfigurationObjectKey(a, new QName("urn:x", "one")))));
        // Order: type a before type b, then namespace, then name, so the type b key comes last
        // even though {urn:x}one sorts first by namespace and name.
        assertEquals("[{urn:x}one, {urn:x}two, {urn:y}one, {urn:x}one]", keys.toString());
        assertEquals(b, ((ConfigurationObjectKey) keys.get(3)).getType());
        // Keys with the same namespace and name but different types are not equal.
        assertNotEquals(keys.get(0), keys.get(3));
        // The comparison starts from a plain QName, so it ignores the type and returns 0 for the
        // type b key.
        assertEquals(0, new QName("urn:x", "one").compareTo(keys.get(3)));
    }
}
