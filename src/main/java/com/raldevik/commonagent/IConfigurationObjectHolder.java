/*
 * A registry that stores and finds configuration objects by ConfigurationObjectKey and receives
 * errors tagged with a severity. The isInValid and getValidObject overloads come in matching pairs
 * by argument type: unnamed users, configuration objects, XPath expressions and XPath
 * destinations. Each getValidObject also takes the named user that the result is saved to.
 */
package com.raldevik.commonagent;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.XPathDestination;
import com.raldevik.util.xmlaccess.XPathExpression;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Node;

public interface IConfigurationObjectHolder {

    public abstract void reportError(ErrorList.Severity severity,
        Node contextNode, Throwable e, TextManager text, String str, Object[] args);

    public abstract IConfigurationObject findConfigurationObject(ConfigurationObjectKey key);

    public abstract void addConfigurationObject(IConfigurationObject selection);

    public boolean isInValid(IUnnamedConfigurationObjectUser user);

    public boolean isInValid(IConfigurationObject user);

    public boolean isInValid(XPathExpression user);

    public boolean isInValid(XPathDestination user);

    public IUnnamedConfigurationObjectUser getValidObject(IUnnamedConfigurationObjectUser user,
        INamedConfigurationObjectUser saveTo);

    public IConfigurationObject getValidObject(IConfigurationObject user,
        INamedConfigurationObjectUser saveTo);

    public XPathExpression getValidObject(XPathExpression user,
        INamedConfigurationObjectUser saveTo);

    public XPathDestination getValidObject(
        XPathDestination user, INamedConfigurationObjectUser saveTo);

}
