package com.sonymobile.cs.generic.os;

/**
 * Stand-in for the client's OS helpers, which are not here: thrown for an OS that has no support.
 */
public class UnsupportedOsException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnsupportedOsException(final String pMessage)
    {
        super(pMessage);
    }
}
