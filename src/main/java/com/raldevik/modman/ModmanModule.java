package com.raldevik.modman;

/**
 * A module (transport, packaging, signature, container adapter) that the
 * backplane initializes and destroys.
 */
public interface ModmanModule
{
    /** Called when the module is loaded. */
    void initialize(IModmanBackplane backplane);

    /** Called when all modules are initialized. */
    void initializationComplete(IModmanBackplane backplane);

    /** Called when the module is unloaded. */
    void destroy(IModmanBackplane backplane);
}
