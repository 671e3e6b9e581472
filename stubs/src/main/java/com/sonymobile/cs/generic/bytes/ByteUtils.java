package com.sonymobile.cs.generic.bytes;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Stand-in for the client's byte helpers, which are not here.
 */
public final class ByteUtils
{
    private ByteUtils()
    {
    }

    /**
     * Encodes a string.
     *
     * @param pLength the length to cut or pad the bytes to, or -1 for all of them
     * @param pNullTerminated whether a zero byte is appended
     */
    public static byte[] stringToBytes(final String pString, final int pLength, final Charset pCharset,
                                       final boolean pNullTerminated)
    {
        byte[] vBytes = pString.getBytes(pCharset);
        if (pLength >= 0) {
            vBytes = Arrays.copyOf(vBytes, pLength);
        }
        return pNullTerminated ? Arrays.copyOf(vBytes, vBytes.length + 1) : vBytes;
    }
}
