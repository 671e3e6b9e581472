package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * Stand-in for the client's event service API, which is not here: an event posted to the
 * {@link EventService}.
 */
public abstract class AbstractEvent
{
}
