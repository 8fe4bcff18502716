package com.raldevik.commonagent;

/**
 *  Interface to define a configuration object that can contain named references.
 */

public interface INamedConfigurationObjectUser extends Cloneable, IReconfigurationRelocatable {

    public boolean hasInvalidRefs(IConfigurationObjectHolder validator);

    /**
     * Unlike the unnamed variant, this is given no user to record references into.
     */
    public void updateReferences(IConfigurationObjectHolder validator);

    public void reportUnknownObject(IConfigurationObjectHolder validator, IConfigurationObject ref);

    /**
     * Redeclared public because Object.clone is protected.
     */
    public Object clone();
}
