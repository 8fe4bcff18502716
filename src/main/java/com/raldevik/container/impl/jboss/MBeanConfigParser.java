package com.raldevik.container.impl.jboss;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class for parsing a JBoss MBean configuration
 * file; it can be used to retrieve the &lt;mbean&gt; markups.
 * <P>At the time of instantiation, the file to be parsed
 * must be specified in the form of a <code>File</code> object.
 *
 */
public class MBeanConfigParser
{
    private static boolean _apDoNotTranslate;
	  protected static boolean isVerbose = JBossContainerInformation.isVerbose;
	  protected static Logger logger = JBossContainerInformation.logger;

public MBeanConfigParser(File MBeanConfigFile)
{
    this.MBeanConfigFile = MBeanConfigFile;
}

/**
 * Keys are the name attributes of element children. Non-element nodes are skipped, a missing name
 * gives the key "", and a duplicate name keeps the last mbean.
 */
static HashMap getMBeanMap(NodeList nList)
{
    if (nList == null || nList.getLength() == 0)
        return new HashMap();

    HashMap map = new HashMap();
    for (int i = 0; i < nList.getLength(); i++)
    {
        if (nList.item(i).getNodeType() == Element.ELEMENT_NODE)
        {
            Element mbeanNode = (Element)nList.item(i);
            String mbeanName = mbeanNode.getAttribute(ATTRIBUTE_NAME);
            map.put(mbeanName, mbeanNode);
        }
    }
    return map;
}

/**
 * The file is read anew on every call; nothing is cached.
 */
public Map parseMBeans() throws InvalidDescriptorException
{
    ConfigDocument dd = new ConfigDocument(MBeanConfigFile);
    // Only direct children of the root are collected.
    NodeList nList = dd.getAllChildElementsOfRootByTagName(TAGNAME_MBEAN);
    if (isVerbose)
       JBossContainerInformation.out(" ** Number of markups <mbean> = " + nList.getLength());
    return getMBeanMap(nList);
}

static final String TAGNAME_MBEAN = "mbean";
static final String ATTRIBUTE_NAME = "name";

private final File MBeanConfigFile;
}
