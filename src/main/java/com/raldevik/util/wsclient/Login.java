/*
 * Holds a username and password, given directly or taken from another credentials object;
 * HTTPSession sets it on each sender it creates.
 */
package com.raldevik.util.wsclient;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.UserPasswordCredentials;

/**
 * Login object.
 * Same as BasicUserPassword
 */
public class Login extends BasicUserPassword
{
    public Login(String username, String password)
    {
        super(username, password);
    }
    
    public Login(UserPasswordCredentials usrPwd)
    {
        super(usrPwd);
    }
}
