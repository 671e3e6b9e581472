/*
 * Starts the Windows updater program from the download folder through the shell's ShellExecute
 * call, reached via JNA. launchUpdater skips development runs and builds a command line naming the
 * executable to restart and its folder, adding -quiet on request. It passes that line to
 * launchUpdate, which picks the "open" or "runas" verb and hands everything to Shell32. Throwables
 * raised inside the try block are logged under EC_B3_006 rather than thrown.
 */
package swup.ma.client.updateapplicationhandler.launch;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinUser;

import java.io.File;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import swup.ma.client.updateapplicationhandler.UpdateErrorCodes;
import swup.ma.client.updateapplicationhandler.UpdateManager;

class WindowsUpdateExecutableLauncher implements IUpdateExecutableLauncher {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private final String aExecutableName;
    private final String aExecutablePath;

    WindowsUpdateExecutableLauncher(String pExecutablePath, String pExecutableName) {
        this.aExecutablePath = pExecutablePath;
        this.aExecutableName = pExecutableName;
    }

    @Override
    public void launchUpdater(File pNewFilesFolder, boolean pQuiet) {
        Bundle vBundle = FrameworkUtil.getBundle(WindowsUpdateExecutableLauncher.class);

        // A version qualifier equal to the literal "qualifier" is treated as a run from the IDE,
        // so nothing is launched.
        if(vBundle.getVersion().getQualifier().equals("qualifier")) {
            aLogger.info("Skipping update due to application being run from Eclipse");
            return;
        }

        try {
            String vUpdateExecutableFullPath = pNewFilesFolder.getAbsolutePath() + File.separator + UpdateManager.WINDOWS_UPDATE_EXECUTABLE_FILE_NAME;

            StringBuilder vArguments = new StringBuilder();
            // Both values are wrapped in double quotes so that paths with spaces stay one
            // argument, e.g. -execute "App.exe" -executepath "C:\Program Files\App" -clean -quiet.
            vArguments.append("-execute ");
            vArguments.append("\"");
            vArguments.append(aExecutableName);
            vArguments.append("\"");
            vArguments.append(" -executepath ");
            vArguments.append("\"");
            vArguments.append(aExecutablePath);
            vArguments.append("\"");
            vArguments.append(" -clean");

            if (pQuiet) {
                vArguments.append(" -quiet");
            }

            launchUpdate(vUpdateExecutableFullPath, vArguments.toString());
        } catch (Throwable pEx) {
            // Catching all possible exceptions and errors in a single place here
            aLogger.warn(UpdateErrorCodes.EC_B3_006, "Top level exception handling executing external executable file.", pEx);
        }

    }

    private void launchUpdate(String pFile, String pArgs) {
        String vOsProperty = System.getProperty("osgi.os");
        // A "macosx" value raises IllegalStateException, which launchUpdater's catch logs, so
        // nothing is executed.
        if (vOsProperty.equals("macosx")) {
            throw new IllegalStateException("OS not supported: " + vOsProperty);
        }

        File vUpdaterExeFile = new File(pFile);

        String vUpdaterExePath = vUpdaterExeFile.getParent();

        // These are set before Shell32.INSTANCE is first touched below, which is where JNA loads
        // shell32.
        System.setProperty("jna.debug_load", "true");
        System.setProperty("jna.dump_memory", "true");
        System.setProperty("jna.debug_load", "true");

        aLogger.info("jna.library.path: " + vUpdaterExePath);
        aLogger.info("Attempt to load library: shell32");

        final Shell32 vShell32 = Shell32.INSTANCE;

        // The handler is static in JNA, so it covers every callback in the JVM, not just this
        // call.
        Native.setCallbackExceptionHandler((pCallback, pThrowable) -> aLogger.error("JNA: Callback " + pCallback +
                " threw the following exception: " + pThrowable.getMessage()));

        String vLpOperation = "open";

        // Compared case-insensitively; an unset property gives false and keeps "open". "runas"
        // asks Windows to start the updater elevated.
        if ("emma-log-viewer".equalsIgnoreCase(System.getProperty("ClientName"))) {
            aLogger.info("Emma Log Viewer. Attempt to launch update as administrator");
            vLpOperation = "runas";
        }

        aLogger.info("Using " + vUpdaterExeFile.getName() + " updater");

        // No window handle or working directory is passed; SW_SHOWNORMAL shows the updater's
        // window, and the call returns without waiting, leaving the caller free to shut down.
        vShell32.ShellExecute(null, vLpOperation, pFile, pArgs, null, WinUser.SW_SHOWNORMAL);

    }

}
