/*
 * Runs the update flow for one UpdateConfig. Checking for a new version goes through a single
 * UpdateChecker. In update, files are downloaded with UpdateDownloader; if applying is enabled,
 * control passes to UpdateLaunchControl, which starts the updater and shuts the client down. A
 * ReentrantLock supplied by the creator guards update: isBusy reports whether the lock is held,
 * and an update call that finds it held returns false at once rather than waiting. The download
 * and apply switches are read from preferences on every update call, so changing them takes effect
 * without building a new updater.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.os.UnsupportedOsException;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.generic.servicelookup.LookupServices;
import com.sonymobile.cs.ma.client.api.SecurityService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationExecutionController;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.UpdateStatus;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchConfig;
import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchControl;

class ApplicationUpdaterImpl implements ApplicationUpdater
{
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    private final UpdateConfig aUpdateConfig;

    /**
     * Created once and reused, so its stored last-modified time and update-found flag carry over
     * from one check to the next.
     */
    private final UpdateChecker aUpdateChecker;

    /**
     * Passed in by the creator, so any other holder of the same lock also makes isBusy return true
     * and makes update skip.
     */
    private ReentrantLock aLock;

    /**
     * Filled in lazily by getSecurityService; it is looked up again on each call while it is still
     * null.
     */
    private SecurityService aSecurityService;

    ApplicationUpdaterImpl(final UpdateConfig pUpdateConfig, final ReentrantLock pLock)
    {
        aUpdateConfig = pUpdateConfig;
        aUpdateChecker = new UpdateChecker(aUpdateConfig.getUpdateApplicationManifestURL(),
            aUpdateConfig.getTempPath());
        aLock = pLock;
    }

    @Override
    public boolean isBusy()
    {
        return aLock.isLocked();
    }

    /**
     * synchronized makes checks on this instance run one at a time, because UpdateChecker keeps
     * mutable state; it does not take aLock, so a check can run while an update is in progress.
     */
    @Override
    public synchronized UpdateStatus checkForNewVersion(final String... pBlockingFiles)
    {
        return aUpdateChecker.checkForApplicationUpdates(aUpdateConfig, pBlockingFiles);
    }

    @Override
    public boolean update(final ApplicationExecutionController pApplicationExecController,
                          final ProgressMonitor pProgressMonitor,
                          final String pUpdateJobMessage) throws IOException, UnsupportedOsException,
        InvalidSignatureException
    {
        boolean vUpdateApplied = false;
        final UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        // Fetched before the lock is taken so that the finally block below can re-enable pinning
        // on the same instance.
        final SecurityService vSecurityService = getSecurityService();

        // tryLock does not wait: if another thread holds the lock, the else branch logs and false
        // is returned. Because the lock is reentrant, a thread that already holds it gets in
        // again.
        if (aLock.tryLock()) {
            try {
                // Returning here still runs the finally block, so pinning is re-enabled and the
                // lock is released.
                if (!vUACommunicationConfiguration.isDownloadEnabled()) {
                    aLogger.debug("Skipping download of updates since it is disabled.");
                    return false;
                }

                final UpdateDownloader vUpdateDownloader = new UpdateDownloader(
                    aUpdateConfig.getFileDownloaderFactory(),
                    aUpdateConfig.getUpdateApplicationManifestURL(),
                    new File(aUpdateConfig.getInstalledUpdateApplicationManifestPath()),
                    new File(aUpdateConfig.getTmpInstalledUpdateApplicationManifestPath()),
                    new File(aUpdateConfig.getDownloadPath()),
                    new File(aUpdateConfig.getStandardUserAccessPath()),
                    new File(aUpdateConfig.getApplicationRootPath()),
                    aUpdateConfig.getUpdateApplicationURL(),
                    pProgressMonitor,
                    vSecurityService.getUaPublicKeyPaths());

                // Updates are fetched and possibly applied only when the manifest pre-download
                // returns true; otherwise the result stays false.
                if (vUpdateDownloader.preDownloadManifest()) {
                    vUpdateApplied = performUpdate(vUpdateDownloader,
                        pApplicationExecController,
                        vUACommunicationConfiguration.isApplyEnabled(),
                        pUpdateJobMessage);
                }
            } finally {
                // Runs on every exit, including exceptions from the downloader or launcher.
                // Pinning is re-enabled before the lock is released, so the next holder starts
                // with pinning on; the lock is released even when that fails.
                try {
                    vSecurityService.enablePinning();
                } finally {
                    aLock.unlock();
                }
            }
        } else {
            aLogger.debug("Skipping update since another update is already in progress");
        }
        // True only when updates were downloaded and the updater was launched.
        return vUpdateApplied;
    }

    private boolean performUpdate(UpdateDownloader pUpdateDownloader,
                                  ApplicationExecutionController pApplicationExecController,
                                  boolean pApplyEnabled,
                                  String pUpdateJobMessage)
        throws IOException, UnsupportedOsException
    {
        // There are three outcomes: nothing downloaded (false), downloaded with applying disabled
        // (false), or downloaded and applied (true after the launch).
        if (!pUpdateDownloader.getUpdates(pUpdateJobMessage)) {
            aLogger.debug("No updates could be found for current application");
        } else {
            if (pApplyEnabled) {
                aLogger.debug("Launching updater");
                // The launch also shuts the client down, so code after this call may not run for
                // long.
                launchUpdate(pApplicationExecController);
                return true;
            } else {
                aLogger.debug("Skipping apply updates since it is disabled");
            }
        }
        return false;
    }

    /**
     * Sets up and launches the update process. After the update process is started
     * it will shutdown the client.
     *
     * @param pApplicationExecController controller handling the application shutdown
     * @throws UnsupportedOsException thrown if the provided os is not supported
     */
    private void launchUpdate(final ApplicationExecutionController pApplicationExecController)
        throws UnsupportedOsException
    {
        final UpdateLaunchConfig vLaunchConfig = aUpdateConfig.getUpdateLaunchConfig();
        final UpdateLaunchControl vUpdateControl =
            new UpdateLaunchControl(vLaunchConfig,
                aUpdateConfig.getDownloadPath(),
                pApplicationExecController,
                aUpdateConfig.getOs());
        vUpdateControl.launchUpdaterAndShutdown();
    }

    /**
     * Gets the {@link SecurityService}.
     *
     * @return an {@link SecurityService}
     */
    private SecurityService getSecurityService()
    {
        // The first lookup that finds the service fills the cache; later calls reuse that same
        // instance.
        if (aSecurityService == null) {
            aSecurityService = LookupServices.getServiceFromBundle(getClass(), SecurityService.class);
        }
        return aSecurityService;
    }
}
