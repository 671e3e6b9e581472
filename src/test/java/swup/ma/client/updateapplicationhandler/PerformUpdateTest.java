package swup.ma.client.updateapplicationhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * performUpdate runs the post-update actions and moves the new manifest into place.
 */
class PerformUpdateTest extends HostTestSupport
{
    @Test
    void performInstallsManifestSoSameReleaseHasNothingChanged() throws Exception
    {
        final Path vRelease = publish("1.1.0", UpdateTest.MACOS_RELEASE);
        startHost();
        assertEquals("true", aHost.run("update"));
        restartHost();

        aHost.run("perform");

        assertTrue(output().contains("Post-update action ran"));
        assertFalse(Files.exists(appData("settings/update-application.json.tmp")));
        assertEquals(Files.readString(vRelease.resolve("manifest.json")),
            Files.readString(appData("settings/update-application.json")));
        assertEquals("false", aHost.run("update"));
    }

    @Test
    void performWithoutTemporaryManifestKeepsInstalledOne() throws Exception
    {
        Files.createDirectories(appData("settings"));
        Files.writeString(appData("settings/update-application.json"), "installed");
        startHost();

        aHost.run("perform");

        assertTrue(output().contains("Post-update action ran"));
        assertEquals("installed", Files.readString(appData("settings/update-application.json")));
    }
}
