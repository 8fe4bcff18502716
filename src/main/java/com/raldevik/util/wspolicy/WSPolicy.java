/*
 * Parses one WS-Policy Policy element. It builds the policy's URI from xml:base or the document
 * URI plus a wsu Id, reads an optional TargetNamespace, keeps serialized Settings and MetaData
 * content from the app namespace, and builds a PolicyAlternative for each All element found under
 * policy-namespace children. Duplicates and unknown elements are reported to the reader rather
 * than thrown, and parsing continues past them, while malformed URIs and transformer failures are
 * thrown from the constructor. All state is set in the constructor and only read afterwards.
 */
package com.raldevik.util.wspolicy;

import com.raldevik.util.readers.DocumentElement;
import com.raldevik.util.wsdl.WSDLReader;
import com.raldevik.util.xmlaccess.IdentityTransformer;
import com.raldevik.util.xmlaccess.XSLTFactory;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSPolicy extends DocumentElement {

	public static final String POLICY_TAG = "Policy";
	public static final String EXACTLYONE_TAG = "ExactlyOne";
	public static final String ALL_TAG = "All";

	public static final String SETTINGS_TAG = "Settings";
	public static final String METADATA_TAG = "MetaData";
	public static final String CSA_POLICY_HASH_TAG = "CSAPolicyID";

	private static final String BASE_ATTR = "base";
	private static final String ID_ATTR = "Id";
	private static final String TNS_ATTR = "TargetNamespace";

	/**
	 * Stays null when neither a base, a document URI nor an Id supplies any text.
	 */
	private URI policyURI;
	private URI targetNamespace = null;
	private String settingsDoc = null;
	private String metaDataDoc = null;
	private List policyAlternatives = new ArrayList();

	WSPolicy(WSPolicyReader reader, Element policyElement, URI docURI)
		throws URISyntaxException, TransformerException
	{
		super(reader);

        IdentityTransformer transform = XSLTFactory.newIdentityTransformer();

		// read policy URI
		String baseURI = policyElement.getAttributeNS(XMLConstants.XML_NS_URI, BASE_ATTR);
		// Under DOM, getAttributeNS returns an empty string for an absent attribute, so the length
		// check is what triggers the fallback to the document URI.
		if (baseURI == null || baseURI.length() == 0) {
			baseURI = (docURI == null) ? "" : docURI.toString();
		}
		String policyId = policyElement.getAttributeNS(WSPolicyReader.WSU_URI, ID_ATTR);
		if (policyId != null && policyId.length() != 0) {
			// Example: document URI file:/p/a.xml with Id P1 gives file:/p/a.xml#P1, while no
			// document URI with Id P1 gives just #P1.
			baseURI += "#" + policyId;
		}
		if (baseURI.length() != 0) {
			policyURI = new URI(baseURI);
		}

		// read the target namespace
		String targetNS = policyElement.getAttribute(TNS_ATTR);
		if (targetNS != null && targetNS.length() != 0) {
			targetNamespace = new URI(targetNS);
		}

		// read all of the relevant child elements
		boolean seenSettings = false;
		boolean seenMetaData = false;
		boolean seenExactlyOne = false;
		for (Node child = policyElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			boolean knownElement = false;
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String uri = child.getNamespaceURI();
				String elementName = child.getLocalName();
				
				// Unqualified children are matched as if they were in the target namespace, so
				// with TargetNamespace equal to APP_URI a plain Settings element is accepted.
				if (uri == null && targetNamespace != null) {
					uri = targetNamespace.toString();
				}
				
				if (WSPolicyReader.APP_URI.equals(uri)) {
					// settings and metadata
					if (SETTINGS_TAG.equals(elementName)) {
						knownElement = true;
						if (seenSettings) {
							// multiple Settings elements
							reader.reportErrorWithID(
								ErrorList.ERROR,
								policyElement,
								null,
								"multiple-settings");
							continue;	
						}
						seenSettings = true;
				        // The whole Settings element is serialized, including its own tag, not
				        // just its content.
				        settingsDoc = transform.transformToString(child);
					} else if (METADATA_TAG.equals(elementName)) {
						knownElement = true;
						if (seenMetaData) {
							// multiple MetaData elements
							reader.reportErrorWithID(
								ErrorList.ERROR,
								policyElement,
								null,
								"multiple-metadata");
							continue;	
						}
						seenMetaData = true;

						// keep the first element child of MetaData
						for (Node metaDataChild = child.getFirstChild(); metaDataChild != null; metaDataChild = metaDataChild.getNextSibling()) {
							if (metaDataChild.getNodeType() == Node.ELEMENT_NODE) {
								metaDataDoc = transform.transformToString(metaDataChild);
								break;
							}
						}
					}
				} else if (WSPolicyReader.WSP_URI.equals(uri)) {
                    // ExactlyOne and policy alternatives
                    if (EXACTLYONE_TAG.equals(elementName)) {
                        knownElement = true;
                        // A second ExactlyOne is reported as not-normal-form, and its alternatives
                        // are not read.
                        if (seenExactlyOne) {
                            reader.reportErrorWithID(
                                    ErrorList.ERROR,
                                    policyElement,
                                    null,
                                    "not-normal-form");
                            continue;
                        }
                        seenExactlyOne = true;
                    }
                    // Grandchildren are matched by their own namespace, without the
                    // target-namespace fallback used above. Each All becomes an alternative in
                    // document order, and any other element is reported with its namespace and
                    // name.
                    for (Node policyChoice = child.getFirstChild(); policyChoice != null; policyChoice = policyChoice.getNextSibling()) {
                        if (policyChoice.getNodeType() == Node.ELEMENT_NODE) {
                            String childUri = policyChoice.getNamespaceURI();
                            String childName = policyChoice.getLocalName();
                            if (WSPolicyReader.WSP_URI.equals(childUri) && ALL_TAG.equals(childName)) {
                                PolicyAlternative pa = new PolicyAlternative(reader, (Element) policyChoice);
                                policyAlternatives.add(pa);
                            } else {
                                reader.reportErrorWithID(
                                        ErrorList.ERROR,
                                        policyElement,
                                        null,
                                        "unexpected-element",
                                        new Object[] {childUri, childName});
                            }
                        }
                    }
                }
				
				// Reached for element children outside both namespaces or with an unrecognised
				// name; text, comments and other node types are passed over silently.
				if (!knownElement) {
					reader.reportErrorWithID(
						ErrorList.ERROR,
						policyElement,
						null,
						"unexpected-element",
						new Object[] {uri, child.getLocalName()});
					continue;
				}
				
			}
		}
	}

	public URI getURI() {
		return policyURI;
	}

	public URI getTargetNamespace() {
		return targetNamespace;
	}

	public String getSettings() {
		return settingsDoc;
	}

    public String getMetaData() {
        return metaDataDoc;
    }

	/**
	 * Returns the internal list itself, so callers see the stored alternatives and can change
	 * them.
	 */
	public List getPolicyAlternatives() {
		return policyAlternatives;
	}

	/** Nothing to resolve for a policy. */
	public void resolve(WSDLReader reader, Element elm) {
	}
}
