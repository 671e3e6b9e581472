/*
 * Moves the temporary update-application manifest onto the installed manifest path, replacing any
 * file already there. If there is no temporary file, it only logs and returns.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Class responsible to move the temporary update application file to
 * the installed position. It will be used after a successful update.
 *
 */
public class PostUpdateCleaner
{
    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private final UpdateConfig aConfig;

    PostUpdateCleaner(final UpdateConfig pConfig)
    {
        aConfig = pConfig;
    }

    void moveUpdateApplicationFile() throws IOException
    {
        final Path vTmpInstallPath =
            new File(aConfig.getTmpInstalledUpdateApplicationManifestPath()).toPath().normalize();
        // A missing temporary file is not an error: the method returns without touching the
        // installed manifest.
        if (!vTmpInstallPath.toFile().exists()) {
            aLogger.debug("No temporary Update application manifest file to move...");
            return;
        }
        final Path vInstallPath = new File(aConfig.getInstalledUpdateApplicationManifestPath()).toPath().normalize();
        aLogger.info("Updating the Update application manifest file, source: " + vTmpInstallPath + ", target: "
            + vInstallPath);
        // REPLACE_EXISTING lets the move overwrite an installed manifest; without it, an existing
        // target would make Files.move throw.
        Files.move(vTmpInstallPath, vInstallPath, StandardCopyOption.REPLACE_EXISTING);
    }
}
