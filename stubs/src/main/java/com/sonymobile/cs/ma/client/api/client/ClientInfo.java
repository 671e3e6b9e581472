package com.sonymobile.cs.ma.client.api.client;

import com.sonymobile.cs.generic.os.OsTools;

/**
 * Stand-in for the client's API, which is not here: what the client tells about itself.
 */
public class ClientInfo
{
    private final Version aVersion;
    private final String aUpdateApplicationName;
    private final OsTools.OS aOs;
    private final String aExecName;
    private final boolean aUsingGUI;
    private final String aFriendlyName;

    public ClientInfo(final String pVersion, final String pUpdateApplicationName, final OsTools.OS pOs,
                      final String pExecName, final boolean pUsingGUI, final String pFriendlyName)
    {
        aVersion = new Version(pVersion);
        aUpdateApplicationName = pUpdateApplicationName;
        aOs = pOs;
        aExecName = pExecName;
        aUsingGUI = pUsingGUI;
        aFriendlyName = pFriendlyName;
    }

    public Version getVersion()
    {
        return aVersion;
    }

    public String getUpdateApplicationName()
    {
        return aUpdateApplicationName;
    }

    public OsTools.OS getOs()
    {
        return aOs;
    }

    public String getExecName()
    {
        return aExecName;
    }

    public boolean isUsingGUI()
    {
        return aUsingGUI;
    }

    public String getFriendlyName()
    {
        return aFriendlyName;
    }

    /**
     * The client's version.
     */
    public static class Version
    {
        private final String aVersion;

        public Version(final String pVersion)
        {
            aVersion = pVersion;
        }

        public String getVersion()
        {
            return aVersion;
        }
    }
}
