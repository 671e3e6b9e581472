package com.sonymobile.swup.network.httpclient.api;

/**
 * Stand-in for the client's HTTP client API, which is not here: the settings of a connection to a
 * server.
 */
public interface CommunicationConfiguration
{
    String getUserAgent();

    String getUsername();

    String getPassword();

    String getScheme();

    String getHost();

    int getPort();

    int getSocketTimeout();

    int getConnectionTimeout();

    int getMaxNbrConnections();

    boolean isCertificatePinningUsed();
}
