package com.sonymobile.cs.osgi.preferences;

import java.util.List;

/**
 * Stand-in for the client's preference library, which is not here: adds the defaults of
 * preference keys to a {@link PreferenceStorage}.
 */
public class PreferenceDefaults
{
    private final PreferenceStorage aStorage;
    private final PreferenceMergeListener aListener;

    public PreferenceDefaults(final PreferenceStorage pStorage, final PreferenceMergeListener pListener)
    {
        aStorage = pStorage;
        aListener = pListener;
    }

    public void addDefaults(final List<PreferenceKey<?>> pKeys)
    {
        for (PreferenceKey<?> vKey : pKeys) {
            aStorage.setDefault(vKey);
            aListener.merged("Added " + vKey.getScope() + " preference " + vKey.getName() + " = "
                + vKey.getDefaultValue());
        }
    }
}
