/*
 * Builds the launcher that matches the OS given by the caller from the UpdateLaunchConfig fields,
 * then runs a fixed sequence: notify the execution controller, start the updater from the download
 * folder, and shut down. The launcher is built first, so an unsupported OS throws before the
 * controller is notified.
 */
package swup.ma.client.updateapplicationhandler.launch;

import com.sonymobile.cs.generic.os.OsTools;
import com.sonymobile.cs.generic.os.UnsupportedOsException;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationExecutionController;

import java.io.File;

/**
 * The UpdateLaunchControl selects the updater launcher for the current OS,
 * launches the updater and then shuts the application down.
 *
 */
public class UpdateLaunchControl
{
    private final UpdateLaunchConfig aConfig;
    private final String aDownloadPath;
    private final ApplicationExecutionController aApplicationExecController;
    private final OsTools.OS aOs;

    /**
     * @param pDownloadPath Path to the folder where new application files are located
     */
    public UpdateLaunchControl(UpdateLaunchConfig pConfig,
                               String pDownloadPath,
                               ApplicationExecutionController pApplicationExecController,
                               OsTools.OS pOs) {

        aConfig = pConfig;
        aDownloadPath = pDownloadPath;
        aApplicationExecController = pApplicationExecController;
        aOs = pOs;
    }

    public void launchUpdaterAndShutdown() throws UnsupportedOsException {
        File vDownloadFolder = new File(aDownloadPath);

        IUpdateExecutableLauncher vUpdateLauncher = null;

        // Windows needs the root path and executable name; macOS needs the executable name,
        // friendly name and base URL.
        switch (aOs) {
            case WINDOWS:
                vUpdateLauncher = new WindowsUpdateExecutableLauncher(aConfig.getExecutableRootPath(), aConfig.getExecutableName());
                break;
            case MACOS:
                vUpdateLauncher = new MacOSUpdateExecutableLauncher(aConfig.getExecutableName(), aConfig.getFriendlyName(), aConfig.getUaBaseUrl());
                break;
            default:
                throw new UnsupportedOsException("Unknown OS, no launcher available");
        }

        aApplicationExecController.aboutToLaunchUpdate();

        // Both launchers log and swallow failures raised inside their try blocks, so shutdown
        // still runs when no updater started, including the skipped development run.
        vUpdateLauncher.launchUpdater(vDownloadFolder, aConfig.isQuiet());

        aApplicationExecController.shutdown();
    }
}
