package com.sonymobile.cs.generic.security;

/**
 * Stand-in for the client's security helpers, which are not here: no trusted key verifies a
 * signature.
 */
public class InvalidSignatureException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidSignatureException(final String pMessage)
    {
        super(pMessage);
    }
}
