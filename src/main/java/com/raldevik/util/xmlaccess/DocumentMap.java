package com.raldevik.util.xmlaccess;

/**
 * A collection of documents that a message can belong to.
 */
public interface DocumentMap {
}
