package com.sonymobile.cs.generic.filedownload;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the client's download library, which is not here: what the client hands in to
 * fetch the files of an update.
 */
public interface FileDownloaderFactory
{
    /**
     * Fetches pSource into pTarget, replacing what is there.
     */
    void download(URL pSource, File pTarget) throws IOException;
}
