package com.raldevik.commonagent;

import org.w3c.dom.Node;

/**
 *  Message action abstract class.  Different actions should be derived from this class
 *  and then used in the runtime processing code.
 */

public abstract class CommonAction implements CommonActionBase, IUnnamedConfigurationObjectUser, Cloneable {

    
    private Node _root;
    /**
     * Target of the forwarding methods below. They throw NullPointerException until
     * setInnerImplementingAction has been called.
     */
    private CommonActionBase _innerAction;
    
    public CommonAction (CommonConfigContext newConf, Node root) {
        _root = root;
    }
    
    public Node getRootNode() {
        return _root;
    }
    
    public void clearRootNode() {
        _root = null;
    }
    
    /**
     * The argument must implement CommonActionBase, or the cast throws ClassCastException.
     */
    public void setInnerImplementingAction(Object innerAction) {
        _innerAction = (CommonActionBase)innerAction;
    }
    
    public Object getInnerImplementingAction() {
        return _innerAction;
    }
    
    public boolean isAnyReference() {
        return _innerAction.isAnyReference();
    }
    
    public CommonAction resolveCommonAction() {
        return _innerAction.resolveCommonAction();
    }
    
    public String getResolvedName() {
        return _innerAction.getResolvedName();
    }
    
    
    // Processes a message with this action and returns how processing should continue.
    
    public abstract CommonAction.Result notify(CommonConfigContext conf, CommonMessageContext msg);


    /**
    * Result interface that is returned back from this notification.
    */

    public static final class Result {
        /**
         * The set of outcomes is fixed because the constructor is private, so compare results with
         * ==.
         */
        public static final Result CONTINUE_PHASE = new Result("Continue Processing");
        public static final Result STOP_PHASE = new Result("Stop processing current phase");
        public static final Result RETURN_FROM_ACTION_LIST = new Result("Return from action list");
        public static final Result PROCESSING_FAULT = new Result("Processing Fault during current phase");

        private final String description;

        private Result(String desc) {
           description = desc;
        }

        /**
         * Return a nice printable version of this object
         */
        public String toString() {
           return description;
        }
    }


    /**
     * Method to get a synopsis of this action. The synopsis of this action is done on a per-action
     * basis in derived classes.
     */

    public abstract String getSynopsis();
    
    /**
     * Required for IUnnamedConfigurationObjectUser 
     */
    
    public boolean hasInvalidRefs(IConfigurationObjectHolder conf) {
        // Default for actions that hold no references: nothing is invalid and there is nothing to
        // rewrite.
        return false;
    }
    
    /**
     * Required for IUnnamedConfigurationObjectUser 
     */
    
    public void updateReferences(IConfigurationObjectHolder conf, INamedConfigurationObjectUser n) {
 	    return;
    }

    /**
     * Shallow copy, so the clone shares the root node and the inner action. The catch cannot
     * trigger because this class implements Cloneable.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException c) {
            throw new IllegalStateException("Clone can not fail on this class.");
        }
    }
}
