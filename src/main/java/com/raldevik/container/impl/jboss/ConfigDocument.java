/*
 * Wraps a parsed XML configuration descriptor in a DocumentInstance and offers helpers to read and
 * edit its DOM. One constructor adopts an existing Document and the others parse a file into one.
 * Instance methods that change the DOM call rebuildSourceStreamFromDOM before the change, while
 * the static helpers act on any given element and leave the source stream alone. Element lookups
 * keep only direct element children and return them as a snapshot NodeList built by
 * getNodeListFromArrayList.
 */
package com.raldevik.container.impl.jboss;

import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigDocument {
    public ConfigDocument(Document xmlDocument) {
        _doc = DocumentInstanceFactory.create(xmlDocument, false);
    }
    /**
     * get the XML document instance of this configuration instance
     *
     * @return Document
     */
    public Document getXMLDocument() {
        // Edits made directly on the returned DOM do not call rebuildSourceStreamFromDOM, so
        // callers editing it this way must invalidate before relying on getSourceStream.
        return _doc.getDOM();
    }
    /**
     * Causes the <code>DocumentInstance</code> to invalidate it's existing <code>InputStream</code>,
     * so that the source stream is rebuilt from the DOM.
     */
    public void rebuildSourceStreamFromDOM() {
        _doc.invalidate();
    }

    /**
     * Returns the <code>InputStream</code> image of the underlying <code>DocumentInstance</code>.
     *
     * @return <code>InputStream</code> image of the current document.
     */
    public InputStream getSourceStream() {
        return _doc.getSourceStream();
    }
    /**
     * 返回此配置所使用的xml文档实例
     * @return DocumentInstance
     */
    public DocumentInstance getDocumentInstance() {
        return _doc;
    }
    /**
     * 构造函数(Constructor).
     *
     * @param descriptorFile
     * @throws InvalidDescriptorException
     */
    public ConfigDocument(File descriptorFile) throws InvalidDescriptorException {
        // A null file is rejected up front so the FileInputStream constructor never sees it.
        if (descriptorFile == null) {
            throw new InvalidDescriptorException("The configuration file instance can't be null.");
        } else {
            try {
                FileInputStream fis = new FileInputStream(descriptorFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                // The buffered stream is handed to the factory for parsing; a null result is
                // treated as a parse failure and reported with the file path.
                _doc = DocumentInstanceFactory.create(bis, false);
                if (_doc == null) {
                    throw new InvalidDescriptorException("Couldn't parse the file for unknown reasons! Please check the descriptor file: " + descriptorFile.getPath());
                }
            } catch (FileNotFoundException e) {
                // A missing file, malformed XML and read errors all surface as
                // InvalidDescriptorException with the original as cause, so callers handle a
                // single exception type.
                throw new InvalidDescriptorException(e);
            } catch (SAXException e) {
                throw new InvalidDescriptorException(e);
            } catch (IOException e) {
                throw new InvalidDescriptorException(e);
            }
        }
    }
    /**
     * 构造函数(Constructor).
     *
     * @param descriptorFilePath
     * @throws InvalidDescriptorException
     */
    public ConfigDocument(String descriptorFilePath) throws InvalidDescriptorException {
        // new File rejects a null path with NullPointerException, so a null string never reaches
        // the null check in the File constructor and no InvalidDescriptorException is thrown for
        // it.
        this(new File(descriptorFilePath));
    }

    public NodeList getAllDescendentElementsOfRoot() {
         Document doc = _doc.getDOM();
         // On a Document the wildcard matches every element in document order, including the root
         // itself and all nested levels, unlike the child-only lookups below; the result is the
         // DOM's own live list.
         return doc.getElementsByTagName("*");
    }
    
    public void appendChildElementOfRoot(Element child) {
        // The cached stream is invalidated first; the append then moves child under the root, and
        // DOM raises WRONG_DOCUMENT_ERR if child was created by another document.
        rebuildSourceStreamFromDOM();
        Document doc = _doc.getDOM();
        Element docRoot = doc.getDocumentElement();
        docRoot.appendChild(child);
    }

    public static void appendChildElement(Element parent, Element child) {
        // Does not touch any ConfigDocument's source stream; when parent belongs to one, call its
        // rebuildSourceStreamFromDOM as the instance methods do.
        parent.appendChild(child);
    }

    public void removeChildElementOfRoot(Element elm) {
        rebuildSourceStreamFromDOM();
        Document doc = _doc.getDOM();
        Element docRoot = doc.getDocumentElement();
        // DOM's removeChild throws NOT_FOUND_ERR when elm is not a direct child of the root.
        docRoot.removeChild(elm);
    }

    public static void removeChildElement(Element parent, Element elm) {
        parent.removeChild(elm);
    }

    public void replaceChildElementOfRoot(Element newElm, Element oldElm) {
        rebuildSourceStreamFromDOM();
        Document doc = _doc.getDOM();
        Element docRoot = doc.getDocumentElement();
        // Argument order follows DOM replaceChild: newElm takes oldElm's place, and oldElm must be
        // a direct child of the root.
        docRoot.replaceChild(newElm, oldElm);
    }

    public static void replaceChildElement(Element parent, Element newElm, Element oldElm) {
        parent.replaceChild(newElm, oldElm);
    }

    public void setAttributeOfChildElementOfRoot(Element child, String attribute, String value) throws IllegalAccessException {
        rebuildSourceStreamFromDOM();
        // Candidates are the root's direct children with the same local name, compared without
        // case; the loop then checks object identity, so only this exact node passes. For a
        // matching element nested two levels down, no candidate is the same object,
        // IllegalAccessException is thrown and the attribute stays unset.
        NodeList matchedElements = getAllChildElementsOfRootByTagName(child.getLocalName());
        boolean matchFound = false;
        for(int i=0; i<matchedElements.getLength(); i++) {
            if(matchedElements.item(i) == child) {
                child.setAttribute(attribute, value);
                matchFound = true;
                break;
            }
        }
        if(!matchFound) {
            throw new IllegalAccessException("The element '"+ child.getLocalName() + "' is not a child of the root config element.");
        }
    }
    
    public static void setAttributeOfChildElement(Element parent, Element child, String attribute, String value) throws IllegalAccessException {
        // Same identity check as the root variant but scoped to parent's direct children, and no
        // source stream is invalidated.
        NodeList matchedElements = getAllChildElementsByTagName(parent, child.getLocalName());
        boolean matchFound = false;
        for(int i=0; i<matchedElements.getLength(); i++) {
            if(matchedElements.item(i) == child) {
                child.setAttribute(attribute, value);
                matchFound = true;
                break;
            }
        }
        if(!matchFound) {
            throw new IllegalAccessException("The element '"+ child.getLocalName() + "' is not a child of the specified element: " + parent.getLocalName());
        }
    }

    public void setAttribute(Element elm, String attribute, String value) {
        rebuildSourceStreamFromDOM();
        // Unlike setAttributeOfChildElementOfRoot, elm is not checked against the root's children.
        elm.setAttribute(attribute, value);
    }

    /**
     * Return the child element of root element with the specific tag name
     * @param name - String, the name of the tag. No namespace prefix even this document is namespace aware
     * @return element - the element. NodeList could be empty if no child element
     *  and null will be return if it's parameter is incorrect
     */
    public NodeList getAllChildElementsOfRootByTagName(String name) {
        // Null or empty names yield null rather than an empty list, so callers must null-check;
        // "*" delegates to getAllChildElements for every element child of the root.
        if(name == null || name.equals("")) {
            return null;
        } else if(name.equals("*")) {
            Document doc = _doc.getDOM();
            return getAllChildElements(doc.getDocumentElement());
        }
        Document doc = _doc.getDOM();
        Element docRoot = doc.getDocumentElement();
        NodeList children = docRoot.getChildNodes();
        ArrayList selectedList = new ArrayList();
        for(int i=0; i<children.getLength(); i++) {
            // Text, comment and other non-element children are skipped; only element nodes are
            // compared.
            if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                // Matching ignores case on the local name, so "Connector" selects both <connector>
                // and <CONNECTOR>; a node whose getLocalName is null never matches, since
                // equalsIgnoreCase(null) is false.
                if(name.equalsIgnoreCase(children.item(i).getLocalName())) {
                    selectedList.add(children.item(i));
                }
            }
        }
        //
        // Construct an NodeList from ArrayList
        //
        return getNodeListFromArrayList(selectedList);
    }

    public static NodeList getAllChildElementsByTagName(Element parent, String name) {
        // A null parent and a null or empty name both return null; "*" returns every element child
        // of parent.
        if(parent == null) {
            return null;
        } else if(name == null || name.equals("")) {
            return null;
        } else if(name.equals("*")) {
            return getAllChildElements(parent);
        }
        NodeList children = parent.getChildNodes();
        ArrayList selectedList = new ArrayList();
        for(int i=0; i<children.getLength(); i++) {
            if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if(name.equalsIgnoreCase(children.item(i).getLocalName())) {
                    selectedList.add(children.item(i));
                }
            }
        }
        //
        // Construct an NodeList from ArrayList
        //
        return getNodeListFromArrayList(selectedList);
    }

    public static NodeList getAllChildElements(Element parent) {
        if(parent == null) {
            return null;
        }
        // Only direct children are collected; an element with no element children yields an empty
        // list, not null.
        NodeList children = parent.getChildNodes();
        ArrayList selectedList = new ArrayList();
        for(int i=0; i<children.getLength(); i++) {
            if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                selectedList.add(children.item(i));
            }
        }
        //
        // Construct an NodeList from ArrayList
        //
        return getNodeListFromArrayList(selectedList);
    }

    private static NodeList getNodeListFromArrayList(ArrayList selectedList) {
        // The result is a snapshot: stuffIt copies selectedList into the anonymous class's own
        // list, so later DOM edits or changes to selectedList do not alter getLength or item.
        return new NodeList() {
            ArrayList list = new ArrayList();
            NodeList stuffIt(ArrayList list) {
                this.list.addAll(list);
                return this;
            }
            public int getLength() {
                return list.size();
            }

            public Node item(int index) {
                // An index outside 0..getLength()-1 throws IndexOutOfBoundsException from
                // ArrayList instead of returning null.
                return (Node)list.get(index);
            }
            public String toString() {
                // Renders each element as its local name, its attributes as name = value lines or
                // "Attributes: none", then each child node's local name; text nodes have no local
                // name and print as <null>. An empty list renders as [].
                if(list.size() > 0) {
                    StringBuffer sbf = new StringBuffer("[\n");
                    for(Iterator iterator = selectedList.iterator(); iterator.hasNext();) {
                        Node node = (Node)iterator.next();
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            sbf.append("  <").append(node.getLocalName()).append(">\n");
                            Element elm = (Element)node;
                            NamedNodeMap attribs = elm.getAttributes();
                            if(attribs.getLength() > 0) {
                                Node attr = null;
                                String attrName = null;
                                String attrValue = null;
                                sbf.append("      Attributes:\n");
                                for(int i=0; i<attribs.getLength(); i++) {
                                    attr = attribs.item(i);
                                    attrName = attr.getLocalName();
                                    attrValue = attr.getNodeValue();
                                    sbf.append("          ").append(attrName).append(" = ").append(attrValue).append("\n");
                                }
                            } else {
                                sbf.append("      Attributes: none\n");
                            }
                            NodeList children = elm.getChildNodes();
                            if(children.getLength() > 0) {
                                Node child = null;
                                for(int i=0; i<children.getLength(); i++) {
                                    child = children.item(i);
                                    sbf.append("      <").append(child.getLocalName()).append(">\n");
                                }
                            } else {
                                sbf.append("      Children: none\n");
                            }
                            sbf.append("\n\n");
                        }
                    }
                    sbf.append("\n] ");
                    return sbf.toString();
                } else {
                    return "[]";
                }
            }
        }.stuffIt(selectedList);
    }
    /**
     * Set once by a constructor; every DOM access in this class goes through it.
     */
    private final DocumentInstance _doc;
    private static boolean _apDoNotTranslate;
}
