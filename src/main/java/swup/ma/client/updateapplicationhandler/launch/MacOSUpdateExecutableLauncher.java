/*
 * Starts the macOS updater program found in the download folder and hands it all its inputs as one
 * ';'-separated argument. launchUpdater skips development runs, derives the install location from
 * the download folder, and renames the downloaded disk image so its name ends at ".dmg". It then
 * starts the updater without waiting for it. Any throwable raised inside the try block is logged
 * under EC_B3_006 rather than thrown.
 */
package swup.ma.client.updateapplicationhandler.launch;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import swup.ma.client.updateapplicationhandler.UpdateErrorCodes;
import swup.ma.client.updateapplicationhandler.UpdateManager;

class MacOSUpdateExecutableLauncher implements IUpdateExecutableLauncher {

    /**
     * Names sent to the updater after the five leading fields, in declaration order;
     * CONFIGURATION_SETTINGS holds a '/' and so names a nested path.
     */
    private enum ExcludedFolders {
        CONFIGURATION_SETTINGS  ("configuration/.settings"),
        GAUS                    ("gaus"),
        LOCALSTORAGE            ("localstorage"),
        LOG                     ("log"),
        RUM_GAUS                ("rum_gaus"),
        SETTINGS                ("settings"),
        TRACKING                ("tracking"),
        TRACKING_GAUS           ("tracking_gaus"),
        UPDATES                 ("updates");

        private String aFolderName;

        ExcludedFolders(String pFolderName) {
            aFolderName = pFolderName;

        }

        private String getFolderName() {
            return aFolderName;
        }
    }

    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    /**
     * Used with find, so it matches any file name containing ".dmg", e.g. "App.dmg" or
     * "App.dmg.abc123".
     */
    private static final String DMG_FILENAME_PATTERN_WITH_CHECKSUM = ".*\\.dmg.*";
    /**
     * Greedy group 1 keeps everything up to and including the last ".dmg": "App.dmg.abc123" gives
     * "App.dmg".
     */
    private static final String DMG_FILENAME_PATTERN_WITHOUT_CHECKSUM = "(.*\\.dmg).*";

    private final String aExecutableName;
    private final String aFriendlyName;
    private final String aBaseUrl;

    MacOSUpdateExecutableLauncher(String pExecutableName, String pFriendlyName, String pBaseUrl) {
        this.aExecutableName = pExecutableName;
        this.aFriendlyName = pFriendlyName;
        this.aBaseUrl = pBaseUrl;
    }

    @Override
    public void launchUpdater(File pNewFilesFolder, boolean pQuiet) {

        Bundle vBundle = FrameworkUtil.getBundle(MacOSUpdateExecutableLauncher.class);

        // This check sits before the try block, so a failure here reaches the caller instead of
        // being logged.
        if(vBundle.getVersion().getQualifier().equals("qualifier")) {
            aLogger.info("Skipping update due to application being run from Eclipse");
            return;
        }

        try {
            // Three levels up from the download folder: /a/b/c/d/e gives /a/b, and the first field
            // below sends its parent, /a.
            Path vAppFolder = Paths.get(pNewFilesFolder.getAbsolutePath())
                    .getParent()
                    .getParent()
                    .getParent();

            String vUpdateExecutableFullPath = pNewFilesFolder.getAbsolutePath() + File.separator + UpdateManager.MACOS_UPDATE_EXECUTABLE_FILE_NAME;

            // Arguments are passed to the updater as one ';'-separated string
            StringBuilder vArguments = new StringBuilder();
            vArguments.append(vAppFolder.getParent());
            vArguments.append(";");
            // The image is renamed on disk here, before the updater starts, so the path sent is
            // the renamed one.
            vArguments.append(getDmgFile(pNewFilesFolder.getAbsolutePath()));
            vArguments.append(";");
            vArguments.append(aExecutableName);
            vArguments.append(";");
            vArguments.append(aFriendlyName);
            vArguments.append(";");
            vArguments.append(aBaseUrl);

            // All nine names are added, giving e.g.
            // "root;image;exe;name;url;configuration/.settings;gaus;...;updates".
            for (ExcludedFolders vFolder : ExcludedFolders.values()) {
                vArguments.append(";" + vFolder.getFolderName());
            }

            launchUpdate(vUpdateExecutableFullPath, vArguments.toString());
        } catch (Throwable pEx) {
            // Catching all possible exceptions and errors in a single place here
            aLogger.warn(UpdateErrorCodes.EC_B3_006, "Top level exception handling executing external executable file.", pEx);
        }

    }

    /**
     * The ';' list travels as a single argv element; inheritIO shares this JVM's standard streams
     * with the child, and start returns without waiting, so an IOException is the only failure
     * seen here.
     */
    private void launchUpdate(String pFile, String pArgs) throws IOException {

        File vUpdaterFile = new File(pFile);

        aLogger.info("Creating Process for execution of: " + vUpdaterFile);
        aLogger.info("Arguments: " + pArgs);

        new ProcessBuilder(pFile, pArgs).inheritIO().start();
    }

    /**
     * Walks the tree, subfolders included, and takes the first regular file in walk order whose
     * name contains ".dmg". It renames that file to the part ending at the last ".dmg", replacing
     * any file of that name, and returns the new path. When no file matches, it returns the folder
     * path plus "dummy.dmg" and creates no file.
     */
    private String getDmgFile(String pNewFilesFolder) throws IOException {
        Optional<Path> vDmgWithChecksum = Optional.empty();
        try (Stream<Path> vPaths = Files.walk(Paths.get(pNewFilesFolder))) {
            Pattern vDmgFilenamePattern = Pattern.compile(DMG_FILENAME_PATTERN_WITH_CHECKSUM);
            vDmgWithChecksum = vPaths
                    .filter(Files::isRegularFile)
                    .filter(pFile -> vDmgFilenamePattern.matcher(pFile.getFileName().toString()).find())
                    .findFirst();
        }

        String vDmgWithoutChecksum = "dummy.dmg";
        if (vDmgWithChecksum.isPresent()) {
            // Strip everything after ".dmg" from the file name and rename the file accordingly
            Pattern vDmgFilenamePattern = Pattern.compile(DMG_FILENAME_PATTERN_WITHOUT_CHECKSUM);
            Matcher vMatcher = vDmgFilenamePattern.matcher(vDmgWithChecksum.get().getFileName().toString());
            if (vMatcher.find()) {
                vDmgWithoutChecksum = vMatcher.group(1);
            }
            Path vSource = vDmgWithChecksum.get();
            // resolveSibling keeps the file in whatever folder the walk found it in; Files.move
            // returns that target path.
            return Files.move(vSource, vSource.resolveSibling(vDmgWithoutChecksum), StandardCopyOption.REPLACE_EXISTING).toString();
        }
        return pNewFilesFolder + File.separator + vDmgWithoutChecksum;
    }
}
