/*
 * A key that pairs a qualified name, inherited from QName, with a configuration object type, so
 * objects of different types can share a name. Each constructor builds the name part through the
 * matching super constructor and stores the type unchanged. Equality and ordering take the type
 * into account only when both sides are keys. The hash uses the name alone, so equal keys always
 * hash alike.
 */
package com.raldevik.commonagent;

import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.intrinsics.XPathObject;

import org.w3c.dom.Node;

/**
 *  Key class is used to key configuration objects for the validator.  It is keyed by Type+QName.
 */

public class ConfigurationObjectKey extends QName {

    private IConfigurationObjectType m_type;

    public ConfigurationObjectKey(IConfigurationObjectType type, String qname, Node context)
        throws UnknownNamespaceException {

        super(qname, context);
        m_type = type;
    }

    public ConfigurationObjectKey(IConfigurationObjectType type, String qname, Node context,
        String targetNamespace) throws UnknownNamespaceException {

        super(qname, context, targetNamespace);
        m_type = type;
    }

    public ConfigurationObjectKey(IConfigurationObjectType type, String namespaceURI, String name) {

        super(namespaceURI, name);
        m_type = type;
    }

    public ConfigurationObjectKey(IConfigurationObjectType type, String qnameString) {

        super(qnameString);
        m_type = type;
    }

    public ConfigurationObjectKey(IConfigurationObjectType type, QName name) {

        super(name.getNamespace(), name.getLocalname());
        m_type = type;
    }

    public ConfigurationObjectKey(IConfigurationObjectType type, XPathObject xobj)
        throws UnknownNamespaceException {

        super(xobj);
        m_type = type;
    }

    public IConfigurationObjectType getType() {
        return m_type;
    }

    /**
     * Against a plain QName only the name is compared, so a key can equal a QName. Between two
     * keys, the types must also be the same instance.
     */
    public boolean equals(Object other) {

        if (!(other instanceof QName)) {
            return false;
        } else if (!(other instanceof ConfigurationObjectKey)) {
            return super.equals(other);
        } else {

            ConfigurationObjectKey key = (ConfigurationObjectKey) other;

            return m_type == key.m_type && super.equals(other);
        }
    }

    /**
     * Keys with the same name but different types share a hash, and equals then tells them apart.
     */
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Keys sort by type name first and by QName only when the type names are equal. A non-QName
     * argument throws IllegalStateException.
     */
    public int compareTo(Object other) {

        if (!(other instanceof QName)) {
            throw new IllegalStateException("Non QName given to ConfigurationObjectKey compareTo");
        } else if (!(other instanceof ConfigurationObjectKey)) {
            return super.compareTo(other);
        } else {

            ConfigurationObjectKey key = (ConfigurationObjectKey) other;

            int rval = m_type.getTypeName().compareTo(key.m_type.getTypeName());
            if (rval == 0) {
                rval = super.compareTo(other);
            }
            return rval;
        }
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Unlike toString, this includes the type, in the form {typeName : name}.
     */
    public String toKeyString() {
        return "{" + m_type.getTypeName() + " : " + super.toString() + "}";
    }

}
