package com.raldevik.container;

/**
 * Container notifies this listener when view objects
 * are inited and when they are about to be destroyed.
 *
 */

public interface ViewObjectLifeCycleEventListener {    
    
    /**
     * Notifies this listener when view objects are inited.
     *
     * @param viewObject The view object that was inited.
     *
     * @param diCb Call the configuring(), or error() method
     * of this object after all the work is complete.
     *
     * @exception If any excpetion is thrown, the "error"
     * branch of this method is taken.
     */
    
    public void viewObjectInited(ViewObject viewObject,
                                 DeploymentUnitInitializationCallback diCb)
        throws Exception;
    
    /**
     * The view object is about to be destroyed.
     *
     * @exception If an exception is thrown, the container behaves
     * as if the destory was succesfull anyway.
     *
     */
    
    public void viewObjectDestroy(ViewObject viewObject) throws Exception;


    /**
     * Signals that the container we are connecting to
     * requires "explicit" destroy.
     */
    public void requireExplicitDestroy();
    
}
