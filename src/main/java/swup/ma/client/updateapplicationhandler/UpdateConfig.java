/*
 * Holds the settings an update run needs: server URLs, local folders, the installed manifest path,
 * launch settings, post-update actions, the downloader factory and the target OS. A caller
 * constructs it with the application version and fills the rest through setters. It then passes
 * the object to UpdateManager.init, which throws IllegalArgumentException unless isValid returns
 * true. The only check made on the values is for null, so paths and URLs are used exactly as
 * given.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.os.OsTools;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;

import java.util.ArrayList;

import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchConfig;

public class UpdateConfig {
    /**
     * The base URL is the one setting isValid does not require, so it may still be null after init
     * has accepted the config.
     */
    private String aUpdateApplicationBaseURL;
    private String aUpdateApplicationURL;
    private String aUpdateApplicationManifestURL;
    private String aDownloadPath;
    private String aApplicationRootPath;
    private String aStandardUserAccessPath;
    private String aInstalledUpdateApplicationManifestPath;
    private UpdateLaunchConfig aLaunchConfig;
    private Iterable<PostUpdateAction> aPostUpdateActions;
    private String aApplicationVersion;
    private String aTempPath;
    private FileDownloaderFactory aDownloaderFactory;
    private OsTools.OS aOs;

    public UpdateConfig(String pApplicationVersion) {
        aApplicationVersion = pApplicationVersion;
        // Starts as an empty list, so a config with no post-update actions still passes isValid;
        // only an explicit setPostUpdateActions(null) makes that check fail.
        aPostUpdateActions = new ArrayList<>();
    }

    /**
     * Returns false as soon as any of the twelve checked fields is null; every field except the
     * base URL is checked.
     */
    public boolean isValid() {
        if (aUpdateApplicationURL == null
                || aUpdateApplicationManifestURL == null
                || aDownloadPath == null
                || aInstalledUpdateApplicationManifestPath == null
                || aLaunchConfig == null
                || aPostUpdateActions == null
                || aApplicationVersion == null
                || aTempPath == null
                || aDownloaderFactory == null
                || aStandardUserAccessPath == null
                || aApplicationRootPath == null
                || aOs == null) {
            return false;
        }
        return true;
    }

    public String getApplicationVersion() {
        return aApplicationVersion;
    }

    public void setUpdateApplicationBaseURL(String pUpdateApplicationBaseURL) {
        aUpdateApplicationBaseURL = pUpdateApplicationBaseURL;
    }

    public String getUpdateApplicationBaseURL() {
        return aUpdateApplicationBaseURL;
    }

    public void setUpdateApplicationURL(String pUpdateApplicationURL) {
        aUpdateApplicationURL = pUpdateApplicationURL;
    }

    public String getUpdateApplicationURL() {
        return aUpdateApplicationURL;
    }

    public void setUpdateApplicationManifestURL(String pUpdateApplicationManifestURL) {
        aUpdateApplicationManifestURL = pUpdateApplicationManifestURL;
    }

    public String getUpdateApplicationManifestURL() {
        return aUpdateApplicationManifestURL;
    }

    public void setDownloadPath(String pDownloadPath) {
        aDownloadPath = pDownloadPath;
    }

    public String getDownloadPath() {
        return aDownloadPath;
    }

    public void setApplicationRootPath(String pApplicationRootPath) {
        aApplicationRootPath = pApplicationRootPath;
    }

    public String getApplicationRootPath() {
        return aApplicationRootPath;
    }

    public void setStandardUserAccessPath(String pStandardUserAccessPath) {
        aStandardUserAccessPath = pStandardUserAccessPath;
    }

    public String getStandardUserAccessPath() {
        return aStandardUserAccessPath;
    }

    public void setTempPath(String pTempPath) {
        aTempPath = pTempPath;
    }

    public String getTempPath() {
        return aTempPath;
    }

    public void setInstalledUpdateApplicationManifestPath(String pInstalledUpdateApplicationManifestPath) {
        aInstalledUpdateApplicationManifestPath = pInstalledUpdateApplicationManifestPath;
    }

    public String getInstalledUpdateApplicationManifestPath() {
        return aInstalledUpdateApplicationManifestPath;
    }

    public String getTmpInstalledUpdateApplicationManifestPath() {
        return getInstalledUpdateApplicationManifestPath() + ".tmp";
    }

    public void setUpdateLaunchConfig(UpdateLaunchConfig pLaunchConfig) {
        aLaunchConfig = pLaunchConfig;
    }

    /**
     * Package-private, so only code in this package can read the launch settings.
     */
    UpdateLaunchConfig getUpdateLaunchConfig() {
        return aLaunchConfig;
    }

    public Iterable<PostUpdateAction> getPostUpdateActionList() {
        return aPostUpdateActions;
    }

    /**
     * Replaces the default empty list; the iterable is kept by reference and iterated each time
     * UpdateManager.performUpdate runs.
     */
    public void setPostUpdateActions(Iterable<PostUpdateAction> pPostUpdateActions) {
        aPostUpdateActions = pPostUpdateActions;
    }

    public void setFileDownloaderFactory(FileDownloaderFactory pFileDownloaderFactory) {
        aDownloaderFactory = pFileDownloaderFactory;
    }

    public FileDownloaderFactory getFileDownloaderFactory() {
        return aDownloaderFactory;
    }

    public void setOs(OsTools.OS pOs) {
        aOs = pOs;
    }

    public OsTools.OS getOs() {
        return aOs;
    }

}
