package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Set;

/**
 * Stand-in for the client's API, which is not here: downloads manifests and the files they name.
 */
public interface ManifestService
{
    /**
     * Downloads a manifest, asking only for a newer one than pLastModified unless that is -1.
     *
     * @return the Last-Modified time of a downloaded manifest, or -1 when it was not modified
     * @throws java.io.FileNotFoundException when there is no manifest at pUrl
     */
    long downloadManifestFile(URL pUrl, Path pPath, long pLastModified) throws IOException;

    /**
     * Downloads one file and checks its md5 checksum and its signature; on a mismatch the file is
     * deleted and an IOException thrown.
     */
    void downloadFile(FileDownloaderFactory pFileDownloaderFactory, String pName, String pUrl, long pSize,
                      File pLocalFile, String pMd5, String pSha256Signature, Set<Path> pPublicKeys,
                      ProgressMonitor pProgressMonitor) throws IOException;
}
