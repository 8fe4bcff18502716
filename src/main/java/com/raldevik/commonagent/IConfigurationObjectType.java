/*
 * Describes a configuration object type. ConfigurationObjectKey orders and prints keys by
 * getTypeName.
 */
package com.raldevik.commonagent;

/**
 *  Configuration Object type interface.
 */

public interface IConfigurationObjectType {
    public abstract String getTypeName();

    public abstract String getSimpleTypeName();

    public abstract boolean referencesCanOverride();
}
