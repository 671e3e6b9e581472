package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.servicelookup.LookupServices;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.UpdateStatus;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The class that checks the application for updates.
 *
 */
class UpdateChecker
{
    /**
     * Keeps state across checks: the last server timestamp, and a flag that stays set once an
     * update has been found.
     */
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    /**
     * -1 means no manifest has been downloaded yet. It is replaced only when the service reports a
     * new timestamp.
     */
    private long aRemoteVersionFileLastModified = -1;
    /**
     * Once set, later checks without blocking files return UPDATE_AVAILABLE without downloading
     * the manifest; checks with blocking files download it again to test them.
     */
    private boolean aUpdateFound;
    protected final String aServerManifestURL;
    private final String aTempPath;
    private final ManifestService aManifestService;
    private final UpdateApplicationProtocolService aUpdateApplicationProtocolService;

    UpdateChecker(String pServerManifestURL, String pTempPath)
    {
        aServerManifestURL = pServerManifestURL;
        aUpdateFound = false;
        aTempPath = pTempPath;
        final BundleContext vBundleContext = OSGiServiceLookUpUtil.getBundleContextFromClass(getClass());
        // Both services are looked up only when the class belongs to a bundle with a context;
        // otherwise they stay null.
        aUpdateApplicationProtocolService =
            vBundleContext != null ? LookupServices
                .getService(getClass(), UpdateApplicationProtocolService.class) : null;
        aManifestService =
            vBundleContext != null ? LookupServices
                .getService(getClass(), ManifestService.class) : null;
    }

    /**
     * Checks if there is any updates available by comparing the version in the
     * configuration with the version in the downloaded manifest file.
     *
     * @param pUpdateConfig configuration for the update
     * @param pBlockingFiles array of file names that must not be updated. Optional.
     * Files names that are to be updated but are in this list will cause an UPDATE_BLOCKED status.
     * @return the resulting update status
     */
    UpdateStatus checkForApplicationUpdates(final UpdateConfig pUpdateConfig, final String... pBlockingFiles)
    {
        final UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        // Tested before the found flag, so disabling version checks yields NO_UPDATE even after an
        // update was found.
        if (!vUACommunicationConfiguration.isVersionCheckEnabled()) {
            aLogger.info("Version check disabled. Will not check for updates");
            return UpdateStatus.NO_UPDATE;
        }

        if (aUpdateFound && pBlockingFiles.length == 0) {
            return UpdateStatus.UPDATE_AVAILABLE;
        }

        Path vManifestPath = null;
        try {
            // The temporary file uses default prefix and suffix in the configured temp directory,
            // and the finally block deletes it on every path.
            vManifestPath = Files.createTempFile(new File(aTempPath).toPath(), null, null);
            // After an update was found the manifest is fetched whole, as a 304 leaves nothing to
            // test the blocking files against.
            long vNewLastModified =
                aManifestService.downloadManifestFile(getManifestURL(), vManifestPath,
                    aUpdateFound ? -1 : aRemoteVersionFileLastModified);
            // A -1 result keeps the earlier timestamp instead of resetting it.
            if (vNewLastModified != -1) {
                aRemoteVersionFileLastModified = vNewLastModified;
            }

            // An empty file means no manifest content was downloaded
            if (vManifestPath.toFile().length() == 0) {
                return UpdateStatus.NO_UPDATE;
            }
            final String vRemoteVersion = getVersionFromManifest(vManifestPath);
            // Must be set before isBlocked, which only diffs manifests when this flag is true.
            aUpdateFound = isVersionUpdated(vRemoteVersion, pUpdateConfig.getApplicationVersion());

            // Blocked takes priority over available. The found flag stays set, and the next call
            // with blocking files runs this test again.
            if (isBlocked(pUpdateConfig, vManifestPath, pBlockingFiles)) {
                return UpdateStatus.UPDATE_BLOCKED;
            } else if (aUpdateFound) {
                return UpdateStatus.UPDATE_AVAILABLE;
            }
        } catch (IOException pIOEx) {
            aLogger.warn(UpdateErrorCodes.EC_B3_001, "Update check failed due to IO exception: " + pIOEx.getMessage(),
                pIOEx);
        } finally {
            // Runs before any return above. A failed delete is only logged and does not change the
            // returned status.
            try {
                if (vManifestPath != null) {
                    Files.delete(vManifestPath);
                }
            } catch (IOException vIOException) {
                aLogger.warn("Failed to delete temporary manifest file", vIOException);
            }
        }
        return UpdateStatus.NO_UPDATE;
    }

    /**
     * Returns true if the remote version differs from the local version, ignoring case,
     * or if the local version is <code>null</code>.
     *
     * @param pRemoteClientVersion The client version string from server.
     * @param pLocalClientVersion The version string for the current client.
     * @return <code>true</code> if an update is found else <code>false</code>.
     *
     */
    boolean isVersionUpdated(String pRemoteClientVersion, String pLocalClientVersion)
    {
        aLogger.debug("Version check, server version " + pRemoteClientVersion);
        aLogger.debug("Version check, local version " + pLocalClientVersion);
        // This is an equality test, not an ordering: "1.2.0" against "1.2.0" gives false, while
        // "1.2.1" against "1.2.0" gives true either way round. A null local version always gives
        // true.
        if (pLocalClientVersion != null && pLocalClientVersion.equalsIgnoreCase(pRemoteClientVersion)) {
            return false;
        }
        return true;
    }

    /**
     * Returns <code>URL</code> to manifest depending on the configuration.
     *
     * @return <code>URL</code> to manifest depending on the configuration.
     * @throws MalformedURLException if an malformed url is created
     */
    URL getManifestURL() throws MalformedURLException
    {
        return new URL(aServerManifestURL);
    }

    /**
     * Returns the version from a manifest file.
     *
     * @param pManifestPath the manifest file to read the version from.
     * @return The version from the manifest file.
     * @throws IOException if a IOException occurs
     */
    String getVersionFromManifest(Path pManifestPath) throws IOException
    {
        return aUpdateApplicationProtocolService.getVersionFromManifest(pManifestPath);
    }

    /**
     * Determines if the client is blocked from updating based on given list of blocking files.
     *
     * @param pUpdateConfig the update configuration for the client
     * @param pManifestPath path to the manifest file downloaded from the server
     * @param pBlockingFiles the list of file names that are prohibited to be updated by the client
     * @return true if any file to be downloaded matches one of the prohibited file names
     * @throws IOException if error occurs
     */
    private boolean isBlocked(final UpdateConfig pUpdateConfig, final Path pManifestPath, final String... pBlockingFiles)
        throws IOException
    {
        boolean vBlocked = false;
        // The manifest diff is computed only when an update was found and at least one blocking
        // name was given; otherwise the result is false.
        if (aUpdateFound && pBlockingFiles.length > 0) {
            final List<UpdateFileAction> vUpdateActions =
                aUpdateApplicationProtocolService.calculateUpdateActions(new File(
                        pUpdateConfig.getInstalledUpdateApplicationManifestPath()),
                    pManifestPath.toFile(),
                    aManifestService);
            for (UpdateFileAction vUpdateFileAction : vUpdateActions) {
                final List<String> vBlockingList = Arrays.asList(pBlockingFiles);
                // Case-insensitive substring match, so "lib" blocks "plugins/Library.jar". Only
                // DOWNLOAD_FILE actions count, and other file actions never block.
                final boolean vContainsFile = vBlockingList.stream().anyMatch((final String pUnupdateable) ->
                    (vUpdateFileAction.getApplicationFile()
                        .getRelativeInstallPath()
                        .toLowerCase()
                        .contains(pUnupdateable.toLowerCase())
                        && vUpdateFileAction.getFileAction()
                        .equals(UpdateFileAction.FileAction.DOWNLOAD_FILE)));
                if (vContainsFile) {
                    vBlocked = true;
                    break;
                }
            }
        }
        return vBlocked;
    }

}
