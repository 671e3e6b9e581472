package com.sonymobile.cs.ma.client.eventservice.api.communication;

import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;

/**
 * Stand-in for the client's event service API, which is not here: an event that tells whether
 * the client is online.
 */
public abstract class AbstractConnectionEvents extends AbstractEvent
{
    private final String aLabel;

    protected AbstractConnectionEvents(final String pLabel)
    {
        aLabel = pLabel;
    }

    public String getLabel()
    {
        return aLabel;
    }
}
