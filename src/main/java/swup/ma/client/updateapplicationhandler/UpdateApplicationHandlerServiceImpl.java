/*
 * A singleton service that connects a client to UpdateManager. setClientInfo builds the
 * UpdateConfig and passes it to the manager's init. The getters return empty Optionals until the
 * manager reports itself valid. The manifest URL is stored as a string when setClientInfo runs and
 * is parsed into a URL on each request. Update runs are delegated to UpdateManager, and the
 * periodic interval is read from the current preferences.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

class UpdateApplicationHandlerServiceImpl implements UpdateApplicationHandlerService
{
    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    /**
     * Created eagerly when the class loads and returned by getInstance, so every caller shares one
     * instance and its stored URL.
     */
    private static final UpdateApplicationHandlerServiceImpl INSTANCE = new UpdateApplicationHandlerServiceImpl();
    /**
     * Holds the manifest URL from the most recent setClientInfo call.
     */
    private String aApplicationUpdateUrl = "";

    private UpdateApplicationHandlerServiceImpl()
    {
        /**
         * Not to be used
         */
    }

    @Override
    public void setClientInfo(final ClientInfo pClientInfo, final FileDownloaderFactory pFileDownloaderFactory)
    {
        final UpdateManager vUpdateManager = UpdateManager.getInstance();
        final UpdateConfig vUpdateConfig =
            ApplicationUpdateConfigBuilder.createConfig(pClientInfo, pFileDownloaderFactory);
        // Each call builds a fresh config, replaces the stored URL and hands the new config to the
        // manager's init.
        aApplicationUpdateUrl = vUpdateConfig.getUpdateApplicationManifestURL();
        vUpdateManager.init(vUpdateConfig);
    }

    @Override
    public Optional<ApplicationUpdater> getApplicationUpdater() throws IllegalStateException
    {
        final UpdateManager vUpdateManager = UpdateManager.getInstance();
        if (!vUpdateManager.isValid()) {
            return Optional.empty();
        }
        // Reached only after the validity check passes, so an updater is requested only from a
        // manager that reports itself valid.
        return Optional.of(vUpdateManager.getApplicationUpdater());
    }

    @Override
    public Optional<URL> getApplicationUpdateUrl()
    {
        final UpdateManager vUpdateManager = UpdateManager.getInstance();
        if (!vUpdateManager.isValid()) {
            return Optional.empty();
        }
        try {
            // A stored URL that cannot be parsed is only logged at debug level and reported as an
            // empty Optional.
            return Optional.of(new URL(aApplicationUpdateUrl));
        } catch (MalformedURLException pEx) {
            aLogger.debug("Invalid update url", pEx);
        }
        return Optional.empty();
    }

    @Override
    public void performUpdate()
    {
        UpdateManager.getInstance().performUpdate();
    }

    static synchronized UpdateApplicationHandlerServiceImpl getInstance()
    {
        return INSTANCE;
    }

    @Override
    public long getPeriodicUpdateInterval()
    {
        // Read from preferences on every call, so a changed interval is returned without calling
        // setClientInfo again.
        final UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        return vUACommunicationConfiguration.getPeriodicVersionCheckInterval();
    }
}
