/*
 * A DynamicMBean whose readable attributes are the entries of a map supplied by a test, so tests
 * can register host MBeans without host classes. Writes and operations throw
 * UnsupportedOperationException.
 */
package com.raldevik.container.impl;

import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

/**
 * An MBean of a host, made by a test: read-only attributes from a map.
 */
public class MapMBean implements DynamicMBean {
    /**
     * Kept by reference, so later changes to the caller's map show through.
     */
    private final Map m_attributes;

    public MapMBean(Map attributes) {
        m_attributes = attributes;
    }

    /**
     * A missing name throws, but a name mapped to null returns null.
     */
    public Object getAttribute(String name) throws AttributeNotFoundException {
        if (!m_attributes.containsKey(name)) {
            throw new AttributeNotFoundException(name);
        }
        return m_attributes.get(name);
    }

    /**
     * Unlike getAttribute, a missing name is not rejected: it yields an Attribute with a null
     * value.
     */
    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            list.add(new Attribute(names[i], m_attributes.get(names[i])));
        }
        return list;
    }

    public void setAttribute(Attribute attribute) {
        throw new UnsupportedOperationException();
    }

    public AttributeList setAttributes(AttributeList attributes) {
        throw new UnsupportedOperationException();
    }

    public Object invoke(String action, Object[] params, String[] signature) {
        throw new UnsupportedOperationException();
    }

    public MBeanInfo getMBeanInfo() {
        // Lists no attributes, yet getAttribute still answers for every key in the map.
        return new MBeanInfo(getClass().getName(), "", new MBeanAttributeInfo[0], null, null, null);
    }
}
