package com.raldevik.commonagent;

/**
 *  Interface to define a configuration object that can contain references.
 */

public interface IUnnamedConfigurationObjectUser extends Cloneable, IReconfigurationRelocatable {

    public boolean hasInvalidRefs(IConfigurationObjectHolder validator);

    public void updateReferences(IConfigurationObjectHolder validator, INamedConfigurationObjectUser user);

    /**
     * Redeclared public because Object.clone is protected. CommonAction implements it as a shallow
     * copy.
     */
    public Object clone();
}
