/*
 * Turns one policy alternative element into two strings. The first holds its assertion children,
 * each serialized without an XML declaration and wrapped together in a single all element. The
 * second holds the serialized first element child of its app-namespace MetaData element. WSPolicy
 * builds one of these for each All element it finds, and both strings are fixed once the
 * constructor returns.
 */
package com.raldevik.util.wspolicy;

import com.raldevik.util.readers.DocumentElement;
import com.raldevik.util.wsdl.WSDLReader;
import com.raldevik.util.xmlaccess.IdentityTransformer;
import com.raldevik.util.xmlaccess.XSLTFactory;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PolicyAlternative extends DocumentElement {
	private final String policyAssertions;
	private String metaDataDoc = null;

	PolicyAlternative(WSPolicyReader reader, Element policyAlternativeElement)
		throws TransformerException
	{
		super(reader);

		boolean seenMetaData = false;
		IdentityTransformer docTransform = XSLTFactory.newIdentityTransformer();
		IdentityTransformer elemTransform = XSLTFactory.newIdentityTransformer();
		// Omitting the declaration keeps the joined assertions a well-formed fragment, because
		// each child is serialized on its own inside the shared wrapper.
		elemTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		StringBuffer assertionBuffer = new StringBuffer();
		assertionBuffer.append("<all>\n");

		for (Node child = policyAlternativeElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String uri = child.getNamespaceURI();
				String elementName = child.getLocalName();

				if (uri != null && WSPolicyReader.APP_URI.equals(uri) && WSPolicy.METADATA_TAG.equals(elementName)) {
					// Only the first MetaData counts: later ones are reported and skipped, so
					// metaDataDoc keeps the content of the first one.
					if (seenMetaData) {
						// multiple metadata ac elements
						reader.reportErrorWithID(
							ErrorList.ERROR,
							policyAlternativeElement,
							null,
							"multiple-metadata");
						continue;
					}
					seenMetaData = true;

					// dereference ac:MetaData > child
					for (Node metaDataChild = child.getFirstChild(); metaDataChild != null; metaDataChild = metaDataChild.getNextSibling()) {
						if (metaDataChild.getNodeType() == Node.ELEMENT_NODE) {
							// Uses the transformer with default output properties, unlike the
							// assertion serializer; if MetaData has no element child, metaDataDoc
							// stays null.
							metaDataDoc = docTransform.transformToString(metaDataChild);
							break;
						}
					}
				} else {
					// keep these other elements as just XML.
					String assertions = elemTransform.transformToString(child);
					assertionBuffer.append(assertions);
					assertionBuffer.append('\n');
				}
			}
		}
		// An alternative with no assertions still yields "<all>\n</all>".
		assertionBuffer.append("</all>");
		policyAssertions = assertionBuffer.toString();
	}

	public String getPolicyAssertions() {
		return policyAssertions;
	}

    public String getMetaData() {
        return metaDataDoc;
    }

	/** Nothing to resolve for a policy alternative. */
	public void resolve(WSDLReader reader, Element elm) {
	}
}
