package com.raldevik.commonagent;

/**
 *  Marker interface for relocatable configuration objects.
 */

public interface IReconfigurationRelocatable {
}
