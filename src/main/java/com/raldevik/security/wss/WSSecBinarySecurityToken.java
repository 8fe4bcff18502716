/*
 * Marks security tokens parsed from a BinarySecurityToken element, whose tag is BST_TAG.
 */
package com.raldevik.security.wss;

public interface WSSecBinarySecurityToken extends SecurityToken
{
    public static final String BST_TAG = "BinarySecurityToken";
}
