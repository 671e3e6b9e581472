/*
 * Builds an UpdateConfig from a ClientInfo. Local paths come from FileSystemHelper's app-data and
 * temp paths and from the platform install location. Server URLs come from the scheme, host and
 * port preferences, read through UACommunicationConfiguration. Post-update actions are the
 * PostUpdateAction services found at the moment of the call. The launch configuration is built
 * last because it reuses the root path and the base URL already placed in the config. Only static
 * members are used, and the constructor is private.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.servicelookup.LookupServices;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.swup.filesystem.FileSystemHelper;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.Platform;

import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchConfig;

/**
 * Builder that can construct an {@link UpdateConfig}.
 *
 */
public final class ApplicationUpdateConfigBuilder
{

    private ApplicationUpdateConfigBuilder()
    {
    }

    /**
     * Creates an {@link UpdateConfig} by using the provided client info and file downloader factory.
     *
     * @param pClientInfo client info with information about the client
     * @param pFileDownloaderFactory factory used for downloading files
     * @return an {@link UpdateConfig}
     */
    public static UpdateConfig createConfig(ClientInfo pClientInfo,
                                            FileDownloaderFactory pFileDownloaderFactory)
    {
        // The installed manifest and the download folder both live under this path, e.g.
        // <appdata>/settings/update-application.json and <appdata>/updates.
        final String vStandardUserAccessPath = FileSystemHelper.getInstance().getAppDataPath();
        final String vApplicationRootPath = getApplicationRootPath();

        final UpdateConfig vUpdateConfig = new UpdateConfig(pClientInfo.getVersion().getVersion());
        vUpdateConfig.setInstalledUpdateApplicationManifestPath(
            vStandardUserAccessPath + "/settings/update-application.json");
        vUpdateConfig.setDownloadPath(vStandardUserAccessPath + "/updates");
        vUpdateConfig.setApplicationRootPath(vApplicationRootPath);
        vUpdateConfig.setStandardUserAccessPath(vStandardUserAccessPath);
        vUpdateConfig.setTempPath(FileSystemHelper.getInstance().getTempPath());

        final UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        vUpdateConfig.setUpdateApplicationBaseURL(vUACommunicationConfiguration.getUpdateApplicationBaseUrl());

        final String vUpdateApplicationUrl = vUACommunicationConfiguration
            .getUpdateApplicationUrl(pClientInfo.getUpdateApplicationName(), pClientInfo.getOs());
        vUpdateConfig.setUpdateApplicationURL(vUpdateApplicationUrl);
        vUpdateConfig.setUpdateApplicationManifestURL(vUpdateApplicationUrl + "/manifest.json");

        // Services are collected on each call, so actions registered after this config is built
        // are not included.
        final List<PostUpdateAction> vActions = LookupServices
            .getServiceList(ApplicationUpdateConfigBuilder.class, PostUpdateAction.class);
        vUpdateConfig.setPostUpdateActions(vActions);

        vUpdateConfig.setFileDownloaderFactory(pFileDownloaderFactory);

        // The third argument is the negation of isUsingGUI, so a client without a GUI passes true
        // here.
        final UpdateLaunchConfig vUpdateLaunchConfig = new UpdateLaunchConfig(vApplicationRootPath,
            pClientInfo.getExecName(),
            !pClientInfo.isUsingGUI(),
            pClientInfo.getFriendlyName(),
            vUpdateConfig.getUpdateApplicationBaseURL());
        vUpdateConfig.setUpdateLaunchConfig(vUpdateLaunchConfig);
        vUpdateConfig.setOs(pClientInfo.getOs());
        return vUpdateConfig;
    }

    /**
     * Returns the base path of this client, derived from the platform install location.
     *
     * @return the normalized install location path
     */
    private static String getApplicationRootPath()
    {
        // The path of the install location URL has each "file:/" replaced by "plugins", and is
        // then normalized through Path, which removes "." and "name/.." segments.
        return new File(Platform.getInstallLocation().getURL().getPath().replaceAll("file:/", "plugins")).toPath()
            .normalize().toString();
    }
}
