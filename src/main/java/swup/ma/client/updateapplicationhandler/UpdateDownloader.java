/*
 * Fetches the server's update manifest, checks it, downloads the files that differ from the
 * installed manifest, and records what to do with each one. preDownloadManifest must run first: it
 * saves the server manifest to the temporary file and verifies it against the public keys.
 * getUpdates then compares that file with the installed manifest to build the list of file
 * actions. For each action it downloads the file unless the action is a deletion, and it writes
 * one line to paths.tmp in the download folder. Connection success or failure is reported as
 * online or offline events whenever an event service is available.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.bytes.ByteUtils;
import com.sonymobile.cs.generic.charset.StandardCharset;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.BytesToProgress;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.generic.servicelookup.LookupServices;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;
import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.AbstractConnectionEvents;
import com.sonymobile.cs.ma.client.eventservice.api.communication.ConnectionEventBuilder;
import com.sonymobile.cs.ma.client.eventservice.api.communication.OfflineEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class UpdateDownloader {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private final File aInstalledUpdateApplicationFile;
    private final String aUpdateApplicationManifestURL;
    private final File aDownloadFolder;
    private final File aStandardUserAccessFolder;
    private final File aApplicationRootFolder;
    private final String aBaseDownloadUrl;
    /**
     * Not final: setTmpServerUpdateApplicationFile can point it elsewhere, and both
     * preDownloadManifest and getUpdates read it, so a change affects the next call of either.
     */
    private File aTmpServerUpdateApplicationFile;
    private final UpdateApplicationProtocolService aUpdateApplicationProtocolService;
    /**
     * Used twice: to verify the manifest in preDownloadManifest, and passed with every file
     * download in performFileAction.
     */
    private final Set<Path> aPublicKeyPaths;
    /**
     * Name of the instruction file written into the download folder; it is opened without append,
     * so each getUpdates run that has actions replaces the previous contents.
     */
    protected static final String PATH_FILE_NAME = "paths.tmp";
    protected final ProgressMonitor aProgressMonitor;
    protected final ManifestService aManifestService;
    private final FileDownloaderFactory aFileDownloaderFactory;

    UpdateDownloader(FileDownloaderFactory pFileDownloaderFactory,
            String pUpdateApplicationManifestURL,
            File pInstalledUpdateApplicationFile,
            File pTmpServerUpdateApplicationFile,
            File pDownloadFolder,
            File pStandardUserAccessFolder,
            File pApplicationRootFolder,
            String pBaseDownloadUrl,
            ProgressMonitor pProgressMonitor,
            Set<Path> pPublicKeyPaths) {

        aFileDownloaderFactory = pFileDownloaderFactory;
        aProgressMonitor = pProgressMonitor;
        // Both services are looked up once at construction and kept for the object's lifetime,
        // whereas the event service is looked up again on every postEvent.
        aManifestService = LookupServices.getServiceFromBundle(getClass(), ManifestService.class);
        aUpdateApplicationManifestURL = pUpdateApplicationManifestURL;
        aInstalledUpdateApplicationFile = pInstalledUpdateApplicationFile;
        aTmpServerUpdateApplicationFile = pTmpServerUpdateApplicationFile;
        aDownloadFolder = pDownloadFolder;
        aApplicationRootFolder = pApplicationRootFolder;
        aStandardUserAccessFolder = pStandardUserAccessFolder;
        aBaseDownloadUrl = pBaseDownloadUrl;
        aUpdateApplicationProtocolService = LookupServices.getServiceFromBundle(getClass(), UpdateApplicationProtocolService.class);
        aPublicKeyPaths = pPublicKeyPaths;
    }

    /**
     * Returns false only when the server has no manifest at the URL, and posts no event in that
     * case. A successful download posts an online event. Any other I/O or URI error posts an
     * offline event and then continues to verification of the temporary file.
     */
    boolean preDownloadManifest() throws IOException, InvalidSignatureException {
        try {
            aManifestService.downloadManifestFile(new URI(aUpdateApplicationManifestURL).toURL(),
                    aTmpServerUpdateApplicationFile.toPath(), -1);
            postEvent(ConnectionEventBuilder.createOnlineEvent());
        } catch (FileNotFoundException vFileNotFoundException) {
            aLogger.debug("There's no manifest file at the given URL: " + aUpdateApplicationManifestURL, vFileNotFoundException);
            return false;
        } catch (IOException | URISyntaxException vIOException) {
            aLogger.debug("Exception when trying to download manifest, going offline", vIOException);
            postEvent(ConnectionEventBuilder.createOfflineEvent(OfflineEvent.Cause.Connection_Lost));
        }
        aUpdateApplicationProtocolService.verifyManifest(aTmpServerUpdateApplicationFile,
                aPublicKeyPaths, aManifestService);
        return true;
    }

    /**
     * Returns false when the manifests show nothing to change, and true once every action has been
     * downloaded or recorded. An I/O failure posts an offline event, removes the temporary
     * manifest and rethrows. On success the temporary manifest is left in place.
     */
    boolean getUpdates(String pUpdateJobMessage) throws IOException {
        if (!aDownloadFolder.exists()) {
            // A failed mkdirs is only logged; the missing folder then shows up as an IOException
            // when paths.tmp is opened, which takes the offline path below.
            if (!aDownloadFolder.mkdirs()) {
                aLogger.info("Failed to create download folder: " + aDownloadFolder.getAbsolutePath());
            }
        }

        aLogger.debug("Checking for application updates using Application update...");
        try {
            List<UpdateFileAction> vUpdateActions = aUpdateApplicationProtocolService
                    .calculateUpdateActions(aInstalledUpdateApplicationFile,
                            aTmpServerUpdateApplicationFile,
                            aManifestService);

            if (vUpdateActions.isEmpty()) {
                aLogger.bindToAllSessions();
                aLogger.info("No updated files found.");
                deleteTmpManifest();
                aLogger.removeSessionBindings();
                return false;
            }
            // The progress task is begun with the total byte size of all actions before the first
            // download, and the same monitor is handed to each file download.
            initializeProgress(aUpdateApplicationProtocolService.getDownloadSize(vUpdateActions), pUpdateJobMessage);
            final long vDownloadedFiles = aUpdateApplicationProtocolService.getDownloadFiles(vUpdateActions);
            final long vDeletedFiles = aUpdateApplicationProtocolService.getDeletedFiles(vUpdateActions);
            aLogger.bindToAllSessions();
            if (vDownloadedFiles > 0) {
                aLogger.info(vDownloadedFiles + " files will be downloaded.");
            }
            if (vDeletedFiles > 0) {
                aLogger.info(vDeletedFiles + " files will be deleted, if they exist.");
            }
            aLogger.removeSessionBindings();

            downloadUpdateFiles(aUpdateApplicationProtocolService, vUpdateActions);
        } catch (IOException vIOException) {
            postEvent(ConnectionEventBuilder.createOfflineEvent(OfflineEvent.Cause.Connection_Lost));
            deleteTmpManifest();
            throw vIOException;
        }

        postEvent(ConnectionEventBuilder.createOnlineEvent());

        return true;
    }

    private void deleteTmpManifest() {
        if (!aTmpServerUpdateApplicationFile.delete()) {
            aLogger.debug("Could not delete temporary Update application file: "
                    + aTmpServerUpdateApplicationFile.toPath().normalize());
        }
    }

    /**
     * Builds one paths.tmp record of five =-separated fields: installation name, download name,
     * update or delete, relative folder and absolute install path. For example, the inputs (lib,
     * /opt/app/lib/a.jar, a.jar, a_2.jar, true) give a.jar=a_2.jar=update=lib=/opt/app/lib/a.jar.
     */
    private static String getUpdateLine(String pRelativeFolderPath, String pInstallationPath,
            String pInstallationFilename, String pDownloadFilename, boolean pIsUpdate) {

        StringBuilder vUpdateLine = new StringBuilder();

        vUpdateLine.append(pInstallationFilename);
        vUpdateLine.append("=");
        vUpdateLine.append(pDownloadFilename);
        vUpdateLine.append("=");
        if (pIsUpdate) {
            vUpdateLine.append("update");
        } else {
            vUpdateLine.append("delete");
        }
        vUpdateLine.append("=");
        vUpdateLine.append(pRelativeFolderPath);
        vUpdateLine.append("=");
        vUpdateLine.append(pInstallationPath);

        return vUpdateLine.toString();
    }

    private void downloadUpdateFiles(UpdateApplicationProtocolService pUAService,
            List<UpdateFileAction> pUpdatedFileActions) throws IOException {
        // try-with-resources closes the file even if a download fails partway, and the lines
        // already written for earlier actions remain in it.
        try (FileOutputStream vFOS = new FileOutputStream(new File(aDownloadFolder, PATH_FILE_NAME))) {
            performFileAction(pUAService, pUpdatedFileActions, vFOS);
        }
    }

    private void performFileAction(UpdateApplicationProtocolService pUAService,
            List<UpdateFileAction> pUpdatedFileActions, FileOutputStream pFOS) throws IOException {
        // Actions are handled in list order and each produces exactly one line; a failing download
        // throws before its line is written, which ends the loop.
        for (UpdateFileAction vAction : pUpdatedFileActions) {
            String vInstallationProperty = "";

            String vInstallationFilename = pUAService.getFilename(vAction.getApplicationFile().getRelativeInstallPath());
            String vDownloadFilename = pUAService.getFilename(vAction.getApplicationFile().getRelativeDownloadUrl());

            // Delete actions need nothing from the server, so only their record is written.
            if (vAction.getFileAction().equals(UpdateFileAction.FileAction.DELETE_FILE)) {
                vInstallationProperty = getUpdateLine(pUAService.getFilepath(vAction.getApplicationFile()),
                        getAbsoluteInstallFilePath(pUAService, vAction),
                        vInstallationFilename, vDownloadFilename, false);
            } else {
                // The file is saved in the download folder under the name taken from its download
                // URL, not its install name; the manifest's size, MD5 and SHA-256 values and the
                // public keys go to the download call.
                File vLocalFile = new File(aDownloadFolder.getAbsolutePath(), vDownloadFilename);
                aManifestService.downloadFile(aFileDownloaderFactory,
                        vInstallationFilename,
                        pUAService.getFullUrl(aBaseDownloadUrl, vAction.getApplicationFile().getRelativeDownloadUrl()),
                        vAction.getApplicationFile().getSizeInBytes(),
                        vLocalFile,
                        vAction.getApplicationFile().getMd5Checksum(),
                        vAction.getApplicationFile().getSha256Signature(),
                        aPublicKeyPaths,
                        aProgressMonitor
                );

                aLogger.info("File '" + vDownloadFilename + "' was downloaded.");
                vInstallationProperty = getUpdateLine(pUAService.getFilepath(vAction.getApplicationFile()),
                        getAbsoluteInstallFilePath(pUAService, vAction),
                        vInstallationFilename, vDownloadFilename, true);

                // If the file is one of the updater programs, it is renamed within the download
                // folder from its download name to its fixed install name.
                checkUpdateExecutableMove(vInstallationFilename, vLocalFile);
            }
            aLogger.debug("Installation property: " + vInstallationProperty);
            // Each record ends with a newline and is written with the ISO-8859-1 charset, one
            // record per action.
            pFOS.write(ByteUtils.stringToBytes(vInstallationProperty + "\n", -1, StandardCharset.ISO_8859_1_CHARSET, false));
        }
    }

    /**
     * Matches the installation name against the three updater names in UpdateManager and leaves
     * other files untouched. Each match moves the download to that fixed name, replacing any
     * earlier copy.
     */
    private void checkUpdateExecutableMove(String pInstallationFilename, File pLocalFile) throws IOException {
       if (UpdateManager.WINDOWS_UPDATE_EXECUTABLE_FILE_NAME.equals(pInstallationFilename)) {
           aLogger.debug("Updating " + UpdateManager.WINDOWS_UPDATE_EXECUTABLE_FILE_NAME);
           Files.move(pLocalFile.toPath(), Paths.get(aDownloadFolder.getAbsolutePath(), UpdateManager.WINDOWS_UPDATE_EXECUTABLE_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);

       } else if (UpdateManager.MACOS_UPDATE_EXECUTABLE_FILE_NAME.equals(pInstallationFilename)) {

           // Permissions are read before the move because the source path no longer exists
           // afterwards, and they are then applied to the moved file. On a file system without
           // POSIX attributes this call throws UnsupportedOperationException.
           Set<PosixFilePermission> vPermissions = Files.getPosixFilePermissions(pLocalFile.toPath(), LinkOption.NOFOLLOW_LINKS);
            aLogger.debug("File permissions for " + pLocalFile.getName() + "are: " + vPermissions);
           aLogger.debug("Updating " + UpdateManager.MACOS_UPDATE_EXECUTABLE_FILE_NAME);
           Files.move(pLocalFile.toPath(), Paths.get(aDownloadFolder.getAbsolutePath(), UpdateManager.MACOS_UPDATE_EXECUTABLE_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);

           // setPosixFilePermissions runs only when the set was actually widened, so a file that
           // already has every execute bit is not touched again.
           if (addExecutePermissionIfNeeded(vPermissions)) {
               Files.setPosixFilePermissions(Paths.get(aDownloadFolder.getAbsolutePath() + File.separator + UpdateManager.MACOS_UPDATE_EXECUTABLE_FILE_NAME), vPermissions);
                aLogger.debug("Execute permissions added for " + UpdateManager.MACOS_UPDATE_EXECUTABLE_FILE_NAME);
           }
       } else if (UpdateManager.MACOS_COMPRESSED_UPDATE_SWIFT_FILE_NAME.equals(pInstallationFilename)) {
           aLogger.debug("Updating " + UpdateManager.MACOS_COMPRESSED_UPDATE_SWIFT_FILE_NAME);
           Files.move(pLocalFile.toPath(), Paths.get(aDownloadFolder.getAbsolutePath(), UpdateManager.MACOS_COMPRESSED_UPDATE_SWIFT_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
       }
    }

    /**
     * Mutates the given set. Returns true only when at least one of the owner, group and others
     * execute bits was missing and has now been added. For example, rw-r--r-- gains three bits and
     * returns true, while rwxr-xr-x returns false.
     */
    private boolean addExecutePermissionIfNeeded(Set<PosixFilePermission> pPermissions) {
        List<PosixFilePermission> vExecutePermissions = Arrays.asList(PosixFilePermission.OWNER_EXECUTE,
                                               PosixFilePermission.GROUP_EXECUTE,
                                               PosixFilePermission.OTHERS_EXECUTE);
        if (!pPermissions.containsAll(vExecutePermissions)) {
            return pPermissions.addAll(vExecutePermissions);
        }
        return false;
    }

    private String getAbsoluteInstallFilePath(UpdateApplicationProtocolService pUAService, UpdateFileAction pUpdateFileAction) {
        // Files marked for the standard user area go under that folder; all others go under the
        // application root.
        File vInstallFolder = pUpdateFileAction.getApplicationFile().isApplytoStandardUserArea() ? aStandardUserAccessFolder
                : aApplicationRootFolder;
        String vRelativeFilePath = pUAService.getFilepath(pUpdateFileAction.getApplicationFile());
        // Normalizing removes . and .. segments, e.g. root /opt/app with relative path
        // lib/../bin/run gives /opt/app/bin/run.
        return Paths.get(vInstallFolder.getPath(),
                vRelativeFilePath).normalize().toString();
    }

    private void initializeProgress(long pSize, String pUpdateJobMessage) {
        aLogger.debug("The total size of the update is: " + pSize);
        // Converts the byte count into the monitor's work units before the task is begun.
        int vWorkUnits = BytesToProgress.bytesToWorkUnits(pSize);
        aProgressMonitor.beginTask(pUpdateJobMessage, vWorkUnits, false);
    }

    private void postEvent(AbstractEvent pEvent) {
        EventService vEventService = getEventService();
        // Without an event service the event is dropped silently; only connection events get a log
        // line with their label.
        if (vEventService != null) {
            if (pEvent instanceof AbstractConnectionEvents vEvent) {
                aLogger.info("Sending " + vEvent.getLabel() + " Event");
            }
            vEventService.postEvent(pEvent);
        }
    }

    private EventService getEventService() {
        return LookupServices.getServiceFromBundle(getClass(), EventService.class);
    }

    /**
     * Must be called before preDownloadManifest for the new file to receive the server manifest.
     */
    public void setTmpServerUpdateApplicationFile(File pFile) {
        aTmpServerUpdateApplicationFile = pFile;
    }
}
