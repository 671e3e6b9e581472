package com.sonymobile.cs.generic.progress;

/**
 * Stand-in for the client's progress API, which is not here: one work unit a started kilobyte.
 */
public final class BytesToProgress
{
    private static final long BYTES_PER_WORK_UNIT = 1024;

    private BytesToProgress()
    {
    }

    public static int bytesToWorkUnits(final long pBytes)
    {
        return (int) Math.min(Integer.MAX_VALUE, (pBytes + BYTES_PER_WORK_UNIT - 1) / BYTES_PER_WORK_UNIT);
    }
}
