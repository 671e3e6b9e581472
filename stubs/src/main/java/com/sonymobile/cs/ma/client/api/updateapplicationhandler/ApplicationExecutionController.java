package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

/**
 * Stand-in for the client's API, which is not here: lets the updater shut the client down.
 */
public interface ApplicationExecutionController
{
    void aboutToLaunchUpdate();

    void shutdown();
}
