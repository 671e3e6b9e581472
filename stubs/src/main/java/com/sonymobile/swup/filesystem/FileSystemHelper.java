package com.sonymobile.swup.filesystem;

import java.io.File;

/**
 * Stand-in for the client's file system helper, which is not here. The folders come from the
 * system properties client.appData and client.temp, by default under java.io.tmpdir, and are made
 * when asked for.
 */
public final class FileSystemHelper
{
    private static final FileSystemHelper INSTANCE = new FileSystemHelper();

    private FileSystemHelper()
    {
    }

    public static FileSystemHelper getInstance()
    {
        return INSTANCE;
    }

    public String getAppDataPath()
    {
        return getFolder("client.appData", "appdata");
    }

    public String getTempPath()
    {
        return getFolder("client.temp", "temp");
    }

    private static String getFolder(final String pProperty, final String pDefaultName)
    {
        final File vFolder = new File(System.getProperty(pProperty,
            new File(System.getProperty("java.io.tmpdir"), "ua-client/" + pDefaultName).getPath()));
        vFolder.mkdirs();
        return vFolder.getAbsolutePath();
    }
}
