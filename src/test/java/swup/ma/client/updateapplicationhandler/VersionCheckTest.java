package swup.ma.client.updateapplicationhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * checkForNewVersion against the update server.
 */
class VersionCheckTest extends HostTestSupport
{
    private static final Map<String, String> FILES = Map.of("Update", "#!/bin/sh\n", "lib/Library.jar", "library");

    @Test
    void sameVersionIgnoringCaseIsNoUpdate() throws Exception
    {
        setProperty("client.version", "1.1.0-RC1");
        publish("1.1.0-rc1", FILES);
        startHost();

        assertEquals("NO_UPDATE", aHost.run("check"));
    }

    @Test
    void otherVersionIsUpdateAvailable() throws Exception
    {
        publish("1.1.0", FILES);
        startHost();

        assertEquals("UPDATE_AVAILABLE", aHost.run("check"));
    }

    @Test
    void blockingNameMatchesFilesToDownloadOnly() throws Exception
    {
        // The installed release has a file that the new one deletes.
        final Path vRelease = publish("1.0.0", Map.of("plugins/Old.jar", "old", "lib/Library.jar", "library"));
        Files.createDirectories(appData("settings"));
        Files.copy(vRelease.resolve("manifest.json"), appData("settings/update-application.json"));
        Files.delete(vRelease.resolve("plugins/Old.jar"));
        publish("1.1.0", Map.of("lib/Library.jar", "library 1.1", "Update", "#!/bin/sh\n"));
        startHost();

        assertEquals("UPDATE_BLOCKED", aHost.run("check", "LIBRARY"));
        assertEquals("UPDATE_AVAILABLE", aHost.run("check", "old.jar"));

        // The same updater tests the blocking names again on its next check.
        final ApplicationUpdater vUpdater = aHost.getService().getApplicationUpdater().orElseThrow();
        assertEquals("UPDATE_BLOCKED", vUpdater.checkForNewVersion("LIBRARY").toString());
        assertEquals("UPDATE_BLOCKED", vUpdater.checkForNewVersion("LIBRARY").toString());
    }

    @Test
    void disabledVersionCheckIsNoUpdate() throws Exception
    {
        publish("1.1.0", FILES);
        setProperty("application.update.version.check", false);
        startHost();

        assertEquals("NO_UPDATE", aHost.run("check"));
    }

    @Test
    void unchangedManifestIsNotModified() throws Exception
    {
        final Path vRelease = publish("1.0.0", FILES);
        startHost();
        aHost.setClientInfo();
        final ApplicationUpdater vUpdater = aHost.getService().getApplicationUpdater().orElseThrow();
        assertEquals("NO_UPDATE", vUpdater.checkForNewVersion().toString());

        // A new version whose manifest keeps its time is not fetched again by the same updater.
        final FileTime vTime = Files.getLastModifiedTime(vRelease.resolve("manifest.json"));
        publish("1.1.0", FILES);
        Files.setLastModifiedTime(vRelease.resolve("manifest.json"), vTime);

        assertEquals("NO_UPDATE", vUpdater.checkForNewVersion().toString());
        assertEquals("UPDATE_AVAILABLE", aHost.run("check"));
    }
}
