/*
 * Contract for a model object. It exposes its ConfigurationObjectKey, global and internal flags,
 * and compile, read-step and duplicate-report hooks that receive the holder.
 * isConfigurationObjectUser returns an IConfigurationObjectUser rather than a boolean.
 */
package com.raldevik.commonagent;

/**
 *  Configuration Object interface. This interface advertises a model object.
 */

public interface IConfigurationObject extends IReconfigurationRelocatable {

    public ConfigurationObjectKey getKey();

    public boolean isGlobal();

    public void compile(IConfigurationObjectHolder validator);

    public void atReadStep(IConfigurationObjectHolder validator);

    public void reportDuplicateError(IConfigurationObjectHolder validator, IConfigurationObject object);

    public boolean isInternal();

    public IConfigurationObjectUser isConfigurationObjectUser();

}
