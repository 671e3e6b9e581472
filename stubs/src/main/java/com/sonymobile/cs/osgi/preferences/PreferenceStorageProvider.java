package com.sonymobile.cs.osgi.preferences;

/**
 * Stand-in for the client's preference library, which is not here: hands out the one
 * {@link PreferenceStorage}.
 */
public final class PreferenceStorageProvider
{
    private static final PreferenceStorage STORAGE = new PreferenceStorage();

    private PreferenceStorageProvider()
    {
    }

    public static PreferenceStorage getStorageService()
    {
        return STORAGE;
    }
}
