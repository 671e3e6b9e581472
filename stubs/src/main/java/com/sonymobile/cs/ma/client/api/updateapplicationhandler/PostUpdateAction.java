package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

import java.io.IOException;

/**
 * Stand-in for the client's API, which is not here: a service that other bundles register to act
 * when an update is performed.
 */
public interface PostUpdateAction
{
    void performAction() throws IOException;
}
