/*
 * Reference queries that CommonAction forwards to its inner implementing action.
 */
package com.raldevik.commonagent;

public interface CommonActionBase {
    public boolean isAnyReference();
    public CommonAction resolveCommonAction();
    public String getResolvedName();
}
