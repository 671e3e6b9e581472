package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the client's API, which is not here: reads update application manifests.
 */
public interface UpdateApplicationProtocolService
{
    String getVersionFromManifest(Path pManifestPath) throws IOException;

    /**
     * The actions that take the installed manifest's files to the server manifest's files.
     */
    List<UpdateFileAction> calculateUpdateActions(File pInstalledManifest, File pServerManifest,
                                                  ManifestService pManifestService) throws IOException;

    void verifyManifest(File pManifest, Set<Path> pPublicKeys, ManifestService pManifestService)
        throws IOException, InvalidSignatureException;

    long getDownloadSize(List<UpdateFileAction> pActions);

    long getDownloadFiles(List<UpdateFileAction> pActions);

    long getDeletedFiles(List<UpdateFileAction> pActions);

    String getFilename(String pPath);

    String getFilepath(ApplicationFile pApplicationFile);

    String getFullUrl(String pBaseUrl, String pRelativeUrl);
}
