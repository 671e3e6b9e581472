package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

import com.sonymobile.cs.generic.os.UnsupportedOsException;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;

import java.io.IOException;

/**
 * Stand-in for the client's API, which is not here: checks for and applies updates.
 */
public interface ApplicationUpdater
{
    boolean isBusy();

    UpdateStatus checkForNewVersion(String... pBlockingFiles);

    boolean update(ApplicationExecutionController pApplicationExecController, ProgressMonitor pProgressMonitor,
                   String pUpdateJobMessage) throws IOException, UnsupportedOsException, InvalidSignatureException;
}
