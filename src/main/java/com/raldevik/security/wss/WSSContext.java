package com.raldevik.security.wss;

import java.util.HashMap;
import java.util.Map;

/** This class holds the input context and the output context
    for each document, indexed by document name.
*/
public final class WSSContext {

    /** Each value is an input context for a doc, or null, indexed by docName
     */
    private final Map _inputCtxByDocName = new HashMap();
    /** Each value is an output context for a doc, or null, indexed by docName
     */
    private final Map _outputCtxByDocName = new HashMap();


    /**
     * Replaces any earlier context for docName. A null ctxInfo is stored, and a later get cannot
     * tell it apart from a docName never set.
     */
    public void setInputContext(String docName, Object ctxInfo) {
        _inputCtxByDocName.put(docName, ctxInfo);
    }

    public void setOutputContext(String docName, Object ctxInfo) {
        _outputCtxByDocName.put(docName, ctxInfo);
    }

    public Object getInputContext(String docName) {
        return _inputCtxByDocName.get(docName);
    }

    public Object getOutputContext(String docName) {
        return _outputCtxByDocName.get(docName);
    }
}
