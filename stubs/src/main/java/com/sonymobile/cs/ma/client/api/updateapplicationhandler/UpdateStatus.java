package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

/**
 * Stand-in for the client's API, which is not here: the result of a version check.
 */
public enum UpdateStatus
{
    NO_UPDATE,
    UPDATE_AVAILABLE,
    UPDATE_BLOCKED
}
