package com.raldevik.util.tracelogging;

import java.util.logging.Level;

/**
 * The logging levels of the product (those of java.util.logging.Level).
 */
public class APLevel extends Level
{
    protected APLevel(String name, int value)
    {
        super(name, value);
    }
}
