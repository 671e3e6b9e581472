package com.sonymobile.cs.ma.client.eventservice.api.communication;

/**
 * Stand-in for the client's event service API, which is not here: creates connection events.
 */
public final class ConnectionEventBuilder
{
    private ConnectionEventBuilder()
    {
    }

    public static AbstractConnectionEvents createOnlineEvent()
    {
        return new AbstractConnectionEvents("Online")
        {
        };
    }

    public static AbstractConnectionEvents createOfflineEvent(final OfflineEvent.Cause pCause)
    {
        return new OfflineEvent(pCause);
    }
}
