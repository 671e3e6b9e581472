package com.sonymobile.cs.ma.client.api;

import java.nio.file.Path;
import java.util.Set;

/**
 * Stand-in for the client's API, which is not here: the client's keys and certificate pinning.
 */
public interface SecurityService
{
    Set<Path> getUaPublicKeyPaths();

    void enablePinning();
}
