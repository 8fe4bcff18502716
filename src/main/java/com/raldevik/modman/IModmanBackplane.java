package com.raldevik.modman;

/**
 * The module backplane that starts and stops ModmanModules.
 */
public interface IModmanBackplane
{
}
