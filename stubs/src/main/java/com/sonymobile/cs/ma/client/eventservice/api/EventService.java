package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * Stand-in for the client's event service API, which is not here: takes the events that bundles
 * post.
 */
public interface EventService
{
    void postEvent(AbstractEvent pEvent);
}
