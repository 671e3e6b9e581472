package stubs.host;

import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction.FileAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the client's update application protocol service, which is not here: reads the
 * manifests of {@link Manifests} and works out what an update changes.
 */
public class UpdateApplicationProtocolServiceImpl implements UpdateApplicationProtocolService
{
    @Override
    public String getVersionFromManifest(final Path pManifestPath) throws IOException
    {
        return Manifests.read(pManifestPath).getVersion();
    }

    /**
     * DOWNLOAD_FILE for each server file whose install path is new or whose md5 differs, then
     * DELETE_FILE for each installed file that the server manifest no longer has. A missing
     * installed manifest holds no files.
     */
    @Override
    public List<UpdateFileAction> calculateUpdateActions(final File pInstalledManifest, final File pServerManifest,
                                                         final ManifestService pManifestService) throws IOException
    {
        final Map<String, ApplicationFile> vInstalled = new HashMap<>();
        final List<ApplicationFile> vInstalledFiles = pInstalledManifest.exists()
            ? Manifests.read(pInstalledManifest.toPath()).getFiles() : List.of();
        vInstalledFiles.forEach(pFile -> vInstalled.put(pFile.getRelativeInstallPath(), pFile));

        final List<UpdateFileAction> vActions = new ArrayList<>();
        final Map<String, ApplicationFile> vServer = new HashMap<>();
        for (ApplicationFile vFile : Manifests.read(pServerManifest.toPath()).getFiles()) {
            vServer.put(vFile.getRelativeInstallPath(), vFile);
            final ApplicationFile vInstalledFile = vInstalled.get(vFile.getRelativeInstallPath());
            if (vInstalledFile == null || !vInstalledFile.getMd5Checksum().equalsIgnoreCase(vFile.getMd5Checksum())) {
                vActions.add(new UpdateFileAction(vFile, FileAction.DOWNLOAD_FILE));
            }
        }
        for (ApplicationFile vFile : vInstalledFiles) {
            if (!vServer.containsKey(vFile.getRelativeInstallPath())) {
                vActions.add(new UpdateFileAction(vFile, FileAction.DELETE_FILE));
            }
        }
        return vActions;
    }

    @Override
    public void verifyManifest(final File pManifest, final Set<Path> pPublicKeys,
                               final ManifestService pManifestService) throws IOException, InvalidSignatureException
    {
        if (!Manifests.isSigned(pManifest.toPath(), pPublicKeys)) {
            throw new InvalidSignatureException("No trusted key verifies the manifest " + pManifest);
        }
    }

    @Override
    public long getDownloadSize(final List<UpdateFileAction> pActions)
    {
        return pActions.stream()
            .filter(pAction -> pAction.getFileAction() == FileAction.DOWNLOAD_FILE)
            .mapToLong(pAction -> pAction.getApplicationFile().getSizeInBytes())
            .sum();
    }

    @Override
    public long getDownloadFiles(final List<UpdateFileAction> pActions)
    {
        return count(pActions, FileAction.DOWNLOAD_FILE);
    }

    @Override
    public long getDeletedFiles(final List<UpdateFileAction> pActions)
    {
        return count(pActions, FileAction.DELETE_FILE);
    }

    private static long count(final List<UpdateFileAction> pActions, final FileAction pFileAction)
    {
        return pActions.stream().filter(pAction -> pAction.getFileAction() == pFileAction).count();
    }

    @Override
    public String getFilename(final String pPath)
    {
        return pPath.substring(pPath.lastIndexOf('/') + 1);
    }

    @Override
    public String getFilepath(final ApplicationFile pApplicationFile)
    {
        return pApplicationFile.getRelativeInstallPath();
    }

    @Override
    public String getFullUrl(final String pBaseUrl, final String pRelativeUrl)
    {
        return pBaseUrl + "/" + pRelativeUrl;
    }
}
