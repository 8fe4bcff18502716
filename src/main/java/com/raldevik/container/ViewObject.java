package com.raldevik.container;

/**
 * Tag interface for the viewObjects objects
 * used by the container.
 */

public interface ViewObject {

}
