package com.sonymobile.cs.osgi.preferences;

/**
 * Stand-in for the client's preference library, which is not here: told of each default that is
 * added.
 */
public interface PreferenceMergeListener
{
    void merged(String pMessage);
}
