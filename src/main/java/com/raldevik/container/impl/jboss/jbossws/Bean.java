/*
 * Wraps one "bean" element of a parsed config document and mirrors its "property" children in a
 * map from property name to Value, which pairs the current string with the element it came from.
 * Reads are served from the map. add, update and remove change both the map and the DOM, so the
 * document can later be serialized with the edits. getWSServerConfigBean finds the WSServerConfig
 * bean among the root's children, and load fills the map. It stores only properties for which
 * ConfigDocument.getAllChildElements finds no child elements, so get returns null for any other
 * property.
 */
package com.raldevik.container.impl.jboss.jbossws;

import com.raldevik.container.impl.jboss.ConfigDocument;
import com.raldevik.container.impl.jboss.InvalidDescriptorException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Bean {
  static final String TAGNAME_NAME = "name";
  static final String TAGNAME_PROPERTY = "property";
  static final String TAGNAME_BEAN = "bean";
  static final String TAGNAME_INJECT = "inject";
  static final String BEAN_WS_SERVER_CONFIG = "WSServerConfig";
  static final String PROP_WEBSERVICE_HOST = "webServiceHost";
  static final String PROP_MDFY_SOAPADDR = "modifySOAPAddress";
  static final String PROP_WEBSERVICE_SECURE_PORT = "webServiceSecurePort";
  static final String PROP_WEBSERVICE_PORT = "webServicePort";

  /**
   * Keeps the DOM element next to the value so that edits can find the node to change; update
   * repoints domRef when it rebuilds the element.
   */
  private static final class Value {
    private Object val;
    private Element domRef;
    
    public Value(Element domRef, Object val) {
      this.domRef = domRef;
      this.val = val;
    }
    
    public final Object getVal() {
      return val;
    }
    
    public final void setVal(Object val) {
      this.val = val;
    }

    public final Element getDomRef() {
      return domRef;
    }
    
    @Override
    public String toString() {
      return "Value:[" + val.toString() + "@" + domRef.getLocalName() + "." + (domRef.getAttribute(TAGNAME_NAME)) + "]";
    }
  }
  
  /**
   * Name-to-Value map over a raw HashMap, so entries are cast back to Value on read; ownerBean
   * gives add the bean element under which new property elements are appended.
   */
  private static final class PropertyMap {
    private final Bean ownerBean;
    
    public PropertyMap(Bean ownerBean) {
      this.ownerBean = ownerBean;
    }
    
    private Map map;

    {
      map = new HashMap();
    }
    
    public void putAll(PropertyMap propertyMap) {
      map.putAll(propertyMap.map);
    }
    
    public void put(String propName, Value val) {
      map.put(propName, val);
    }

    public boolean contains(String propName) {
      return map.containsKey(propName);
    }
    
    /**
     * Requires an existing entry and a String value. A text-only element has its text replaced in
     * place; otherwise the element is detached and a fresh text-only property element is appended
     * as the parent's last child, so its position among siblings changes.
     */
    public void update(String propName, Object value) {
      if(propName == null || propName.length() < 1)
        throw new IllegalArgumentException("Property to be updated must not have an empty name.");
      if(!map.containsKey(propName))
        throw new IllegalArgumentException("Property of given name does not exist.");
      if(!(value instanceof String))
        throw new UnsupportedOperationException("Only String type values supported.");
      Element propElm = ((Value)map.get(propName)).domRef;
      NodeList propChildren = ConfigDocument.getAllChildElements(propElm);
      // we assume there is only one node with only one value which is of type TEXT
      if(propChildren == null || propChildren.getLength() == 0) {
        // setTextContent replaces every child of the element with a single text node holding the
        // new value.
        propElm.setTextContent((String)value);
      } else {
        // remove the whole thing, and create a new one
        Node parent = propElm.getParentNode();
        parent.removeChild(propElm);
        Node txtNode = propElm.getOwnerDocument().createTextNode((String)value);
        propElm = propElm.getOwnerDocument().createElement(Bean.TAGNAME_PROPERTY);
        propElm.setAttribute(Bean.TAGNAME_NAME, propName);
        propElm.appendChild(txtNode);
        parent.appendChild(propElm);
        ((Value)map.get(propName)).domRef = propElm;
      }
      ((Value)map.get(propName)).val = value;
    }
    
    
    /**
     * An unknown name returns null and leaves the DOM untouched; otherwise the element is detached
     * first and the removed Value wrapper, not the bare string, is returned.
     */
    public Object remove(String propName) {
      if(propName == null || propName.length() < 1)
        throw new IllegalArgumentException("Property to be removed must not have an empty name.");
      if(!map.containsKey(propName))
        return null;
      Element propElm = ((Value)map.get(propName)).domRef;
      propElm.getParentNode().removeChild(propElm);
      return map.remove(propName);
    }
    
    /**
     * Acts as an upsert: a known name goes through update, a new one gets a property element
     * appended under the bean. For example, add("webServicePort", "8080") on a bean without that
     * property appends <property name="webServicePort">8080</property> as the bean's last child.
     */
    public void add(String propName, Object value) {
      if(propName == null || propName.length() < 1)
        throw new IllegalArgumentException("Property to be added must not have an empty name.");
      if(!(value instanceof String))
        throw new UnsupportedOperationException("Only String type values supported.");
      Element propElm;
      if(map.containsKey(propName))
        update(propName, value);
      else {
        Node parent = ownerBean.beanDOMElm;
        Node txtNode = parent.getOwnerDocument().createTextNode((String)value);
        propElm = parent.getOwnerDocument().createElement(Bean.TAGNAME_PROPERTY);
        propElm.setAttribute(Bean.TAGNAME_NAME, propName);
        propElm.appendChild(txtNode);
        parent.appendChild(propElm);
        Value val = new Value(propElm, value);
        map.put(propName, val);
      }
    }
    
    /**
     * Returns the stored value, or null when the name is absent, including properties that load
     * skipped for having child elements.
     */
    public Object get(String propName) {
      if(propName == null || propName.length() < 1)
        throw new IllegalArgumentException("Property name specified can not be empty.");
      if(!map.containsKey(propName))
        return null;
      Value value = ((Value)map.get(propName));
      return value.val;
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }
  

  private String name;
  private PropertyMap propertyMap;
  /**
   * Same element that the Value entries point into and under which add creates new properties.
   */
  private Element beanDOMElm;
  
  /**
   * The map must exist and the element must be set before load, which reads the element and fills
   * the map; a missing bean or property name aborts construction.
   */
  public Bean(Element beanDOMElm) throws InvalidDescriptorException {
    propertyMap = new PropertyMap(this);
    this.beanDOMElm = beanDOMElm;
    load();
  }
  
  public Bean(ConfigDocument ownerConfigDoc, String name, PropertyMap propertyMap) throws Exception {
    this.name = name;
    this.propertyMap.putAll(propertyMap);
    // TODO: implement creation of new bean-nodes
    throw new UnsupportedOperationException("Not implemented yet.");
  }
  
  public Element getDOMElement() {
    return this.beanDOMElm;
  }
  
  public String getName() {
    return this.name;
  }

  public void addProperty(String propName, Object value) {
    propertyMap.add(propName, value);
  }
  
  public void updateProperty(String propName, Object value) {
    propertyMap.update(propName, value);
  }
  
  public void removeProperty(String propName) {
    propertyMap.remove(propName);
  }

  public Object getPropertyValue(String propName) {
    return propertyMap.get(propName);
  }
  
  /**
   * Missing and non-String values are both reported through the same checked exception. After
   * trimming, the first character must be a digit, so "-1" and "+5" are rejected while " 8443 "
   * yields 8443. "99999999999" passes that check, but parseInt overflows and the
   * NumberFormatException is wrapped as the cause.
   */
  public int getPropertyValueAsInt(String propName) throws ValueNotAnIntegerException {
    Object obj = propertyMap.get(propName);
    if(obj == null)
      throw new ValueNotAnIntegerException("The the property doesn't seem to exist in the config file: " + propName);
    else if(!(obj instanceof String))
      throw new ValueNotAnIntegerException("The value of the property is not in TEXT format. Expected the property-child to be a TEXT that can be parsed as an integer, but perhaps is an ELEMENT.");
    String text = ((String)obj).trim();
    if(text.length() == 0 || !Character.isDigit(text.charAt(0)))
      throw new ValueNotAnIntegerException("The value of the property is not an integer.");
    try {
      return Integer.parseInt(text);
    } catch(NumberFormatException e) {
      throw new ValueNotAnIntegerException("The value of the property is not an integer.", e);
    }
  }
  
  /**
   * Bean names are compared case-insensitively, so "wsserverconfig" also matches. Beans without a
   * name are skipped, the first match wins, and no match throws.
   */
  public static Bean getWSServerConfigBean(ConfigDocument confDoc) throws InvalidDescriptorException {
    NodeList nList = confDoc.getAllChildElementsOfRootByTagName(Bean.TAGNAME_BEAN);
    int i;
    for(i = 0; i < nList.getLength(); i++) {
      Element beanItem = (Element)nList.item(i);
      String beanName = beanItem.getAttribute(Bean.TAGNAME_NAME);
      if(beanName == null || beanName.length() < 1) continue;
      if(beanName.equalsIgnoreCase(Bean.BEAN_WS_SERVER_CONFIG))
        return new Bean(beanItem);
    }

    throw new InvalidDescriptorException("The bean '" + Bean.BEAN_WS_SERVER_CONFIG + "' could not be found in the config document.");
  }

  /**
   * The stored value is the element's full text content, untrimmed; trimming happens only in
   * getPropertyValueAsInt.
   */
  private void addPropFromDOM(Element propElm, String propName) {
    NodeList propChildren = ConfigDocument.getAllChildElements(propElm);
    // we assume there is only one node with only one value which is of type TEXT
    if(propChildren == null || propChildren.getLength() == 0) {
      String propValue = propElm.getTextContent();
      Value val = new Value(propElm, propValue);
      propertyMap.put(propName, val);
    }
    
  }
  
  /**
   * One property without a name attribute fails the whole load, not just that property.
   */
  private void load() throws InvalidDescriptorException {
    String beanName = beanDOMElm.getAttribute(TAGNAME_NAME);
    if(beanName == null || beanName.length() < 1)
      throw new InvalidDescriptorException("Could not get the bean name from the XML document.");
    name = beanName;
    NodeList props = ConfigDocument.getAllChildElementsByTagName(beanDOMElm, Bean.TAGNAME_PROPERTY);
    int i;
    for(i = 0; i < props.getLength(); i++) {
      Element propElm = (Element)props.item(i);
      String propName = propElm.getAttribute(TAGNAME_NAME);
      if(propName == null || propName.length() < 1)
        throw new InvalidDescriptorException("The property name can't be null.");
      addPropFromDOM(propElm, propName);
    }
  }

  @Override
  public String toString() {
    return "Bean: Name=" + name + ", Map=" + propertyMap;
  }
}
