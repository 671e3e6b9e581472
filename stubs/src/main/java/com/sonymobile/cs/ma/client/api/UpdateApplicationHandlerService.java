package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;

import java.net.URL;
import java.util.Optional;

/**
 * Stand-in for the client's API, which is not here: the service that the update application
 * handler bundle registers and the client calls.
 */
public interface UpdateApplicationHandlerService
{
    void setClientInfo(ClientInfo pClientInfo, FileDownloaderFactory pFileDownloaderFactory);

    Optional<ApplicationUpdater> getApplicationUpdater() throws IllegalStateException;

    Optional<URL> getApplicationUpdateUrl();

    void performUpdate();

    long getPeriodicUpdateInterval();
}
