package com.raldevik.util.xml;

/**
 * A namespace in scope for a configuration lookup. The tree uses it as a type only.
 */
public class Namespace {
}
