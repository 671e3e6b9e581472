package com.sonymobile.cs.generic.os;

import java.util.Locale;

/**
 * Stand-in for the client's OS helpers, which are not here.
 */
public final class OsTools
{
    /**
     * The operating systems that a client may run on.
     */
    public enum OS
    {
        WINDOWS,
        MACOS,
        LINUX;

        /**
         * @return the lower-case name, as used in update URLs
         */
        public String getOsName()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private OsTools()
    {
    }
}
