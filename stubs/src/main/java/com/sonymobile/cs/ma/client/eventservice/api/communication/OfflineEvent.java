package com.sonymobile.cs.ma.client.eventservice.api.communication;

/**
 * Stand-in for the client's event service API, which is not here: the client went offline.
 */
public class OfflineEvent extends AbstractConnectionEvents
{
    /**
     * Why the client went offline.
     */
    public enum Cause
    {
        Connection_Lost
    }

    OfflineEvent(final Cause pCause)
    {
        super("Offline (" + pCause + ")");
    }
}
