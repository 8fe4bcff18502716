package com.raldevik.util;

/**
 * The context of the processing in progress.
 */
public interface IProcessingContext
{
    /** The global property of the given name, or null. */
    Object getGlobalProperty(String name);
}
