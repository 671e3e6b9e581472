package com.sonymobile.cs.generic.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the client's charset constants, which are not here.
 */
public final class StandardCharset
{
    public static final Charset ISO_8859_1_CHARSET = StandardCharsets.ISO_8859_1;

    private StandardCharset()
    {
    }
}
