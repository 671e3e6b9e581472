/*
 * Keeps the process-wide update configuration. getInstance lazily creates one shared object, and
 * init stores a config after checking isValid. getApplicationUpdater then gives each updater that
 * config and one lock shared by all of them. getConfig and getApplicationUpdater throw
 * IllegalStateException until init has succeeded. performUpdate runs the configured post-update
 * actions and then has PostUpdateCleaner move the update application file.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public final class UpdateManager {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private static UpdateManager aInstance;

    private UpdateConfig aConfig;

    /**
     * One lock per manager, passed to every ApplicationUpdaterImpl it creates, so all updaters
     * share the same lock object.
     */
    private ReentrantLock aUpdateLock = new ReentrantLock();

    /**
     * UpdateDownloader matches downloads against these names to rename updater files inside the
     * download folder.
     */
    public static final String WINDOWS_UPDATE_EXECUTABLE_FILE_NAME = "Update-x64.exe";

    public static final String MACOS_UPDATE_EXECUTABLE_FILE_NAME = "Update";

    public static final String MACOS_COMPRESSED_UPDATE_SWIFT_FILE_NAME = "update-swift.zip";

    private UpdateManager() {
    }

    /**
     * A rejected config leaves any earlier config in place; a later valid call replaces it.
     */
    public void init(UpdateConfig pConfig) {
        if (!pConfig.isValid()) {
            throw new IllegalArgumentException("Incomplete update configuration!");
        }
        aConfig = pConfig;
    }

    public void performUpdate() {
        aLogger.info("Performing update...");
        PostUpdateCleaner vPostUpdateCleaner = new PostUpdateCleaner(aConfig);
        try {
            // Actions run in iteration order. An IOException from any of them skips the remaining
            // actions and the file move, and it is logged rather than thrown.
            for (PostUpdateAction vPostUpdateAction : aConfig.getPostUpdateActionList()) {
                vPostUpdateAction.performAction();
            }
            vPostUpdateCleaner.moveUpdateApplicationFile();
        } catch (IOException pIOException) {
            aLogger.warn(UpdateErrorCodes.EC_B3_006, "The client requested to perform an update application but the metadata file couldn't be replaced: "
                    + pIOException.getMessage(), pIOException);
        }
    }

    public ApplicationUpdater getApplicationUpdater() {
        if (aConfig == null) {
            throw new IllegalStateException(
                    "Application update has to be configured before retrieving an " + ApplicationUpdater.class.getSimpleName() + ".");
        }
        return new ApplicationUpdaterImpl(aConfig, aUpdateLock);
    }

    public boolean isValid() {
        if (aConfig == null) {
            return false;
        }
        return true;
    }

    public UpdateConfig getConfig() {
        if (aConfig == null) {
            throw new IllegalStateException("Application update has not been configured yet.");
        }
        return aConfig;
    }

    /**
     * synchronized ensures the lazy creation yields a single instance even when several threads
     * call it first at the same time.
     */
    public synchronized static UpdateManager getInstance() {
        if (aInstance == null) {
            aInstance = new UpdateManager();
        }
        return aInstance;
    }
}
