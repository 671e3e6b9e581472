package com.sonyericsson.cs.logging;

/**
 * Stand-in for the client's logging library, which is not here: an error code passed with a
 * warning. Enums implement it through their own name().
 */
public interface ErrorCode
{
    String name();
}
