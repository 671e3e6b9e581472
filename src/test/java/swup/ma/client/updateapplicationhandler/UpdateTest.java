package swup.ma.client.updateapplicationhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonymobile.cs.generic.os.UnsupportedOsException;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.SecurityService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationExecutionController;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * update downloads the changed files and launches the updater for the client's OS.
 */
class UpdateTest extends HostTestSupport
{
    static final Map<String, String> MACOS_RELEASE = Map.of(
        "Update", "#!/bin/sh\necho \"$1\" > \"$(dirname \"$0\")/launched.txt\"\n",
        "App-1.1.dmg.5f3a9c", "disk image",
        "lib/app.jar", "library");

    @Test
    void macosUpdateLaunchesUpdaterThenShutsDown() throws Exception
    {
        publish("1.1.0", MACOS_RELEASE);
        startHost();

        assertEquals("true", aHost.run("update"));

        final Path vLaunched = appData("updates/launched.txt");
        for (int vTry = 0; vTry < 100 && (!Files.exists(vLaunched) || Files.size(vLaunched) == 0); vTry++) {
            Thread.sleep(100);
        }
        assertEquals(aFolder.resolve("home") + ";" + appData("updates/App-1.1.dmg") + ";Client;Client;http://127.0.0.1:"
            + aServer.getPort() + ";configuration/.settings;gaus;localstorage;log;rum_gaus;settings;tracking;"
            + "tracking_gaus;updates", Files.readString(vLaunched).trim());
        final List<String> vPaths = Files.readAllLines(appData("updates/paths.tmp"));
        assertEquals(3, vPaths.size());
        assertTrue(vPaths.contains("app.jar=app.jar=update=lib/app.jar=" + aFolder.resolve("app/lib/app.jar")));
        assertTrue(output().contains("Event: Online"));
        final int vAboutToLaunch = output().indexOf("Controller: aboutToLaunchUpdate");
        assertTrue(vAboutToLaunch >= 0 && vAboutToLaunch < output().indexOf("Controller: shutdown"));
    }

    @Test
    void updaterIsBusyAndRefusesSecondUpdateDuringUpdate() throws Exception
    {
        publish("1.1.0", MACOS_RELEASE);
        startHost();
        aHost.setClientInfo();
        final ApplicationUpdater vUpdater = aHost.getService().getApplicationUpdater().orElseThrow();
        final List<Object> vSeen = new ArrayList<>();
        final ApplicationExecutionController vController = new ApplicationExecutionController()
        {
            @Override
            public void aboutToLaunchUpdate()
            {
                vSeen.add(vUpdater.isBusy());
                // From another thread: the lock is reentrant for this one.
                final FutureTask<Boolean> vSecond = new FutureTask<>(() -> aHost.getService().getApplicationUpdater()
                    .orElseThrow().update(this, null, "second"));
                new Thread(vSecond).start();
                try {
                    vSeen.add(vSecond.get());
                } catch (Exception pEx) {
                    vSeen.add(pEx);
                }
            }

            @Override
            public void shutdown()
            {
                vSeen.add("shutdown");
            }
        };

        assertTrue(vUpdater.update(vController, (pName, pWork, pCancelable) -> { }, "first"));
        assertEquals(List.of(true, false, "shutdown"), vSeen);
        assertFalse(vUpdater.isBusy());
    }

    @Test
    void disabledDownloadOrApplyGivesFalse() throws Exception
    {
        publish("1.1.0", MACOS_RELEASE);
        setProperty("application.update.download", false);
        startHost();

        assertEquals("false", aHost.run("update"));
        assertFalse(Files.exists(appData("settings/update-application.json.tmp")));
        assertFalse(Files.exists(appData("updates")));

        setProperty("application.update.download", true);
        setProperty("application.update.apply", false);

        assertEquals("false", aHost.run("update"));
        assertEquals(3, Files.readAllLines(appData("updates/paths.tmp")).size());
        assertTrue(Files.exists(appData("updates/App-1.1.dmg.5f3a9c")));
        assertFalse(output().contains("Controller:"));
    }

    @Test
    void failedPinningStillReleasesTheLock() throws Exception
    {
        setProperty("application.update.download", false);
        startHost();
        aHost.setClientInfo();
        final ApplicationUpdater vUpdater = aHost.getService().getApplicationUpdater().orElseThrow();
        // Ranked above the host's, so the updater looks this one up.
        FrameworkUtil.getBundle(vUpdater.getClass()).getBundleContext().registerService(SecurityService.class,
            new SecurityService()
            {
                @Override
                public Set<Path> getUaPublicKeyPaths()
                {
                    return Set.of();
                }

                @Override
                public void enablePinning()
                {
                    throw new IllegalStateException("pinning failed");
                }
            }, new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 1)));

        assertThrows(IllegalStateException.class, () -> vUpdater.update(null, null, "first"));
        assertFalse(vUpdater.isBusy());
    }

    @Test
    void manifestThatNoKeyVerifiesIsRefused() throws Exception
    {
        aPrivateKey = createKeys(aFolder.resolve("other-keys"));
        publish("1.1.0", MACOS_RELEASE);
        startHost();

        assertThrows(InvalidSignatureException.class, () -> aHost.run("update"));
        assertFalse(Files.exists(appData("updates")));
    }

    @Test
    void fileWithWrongChecksumFailsUpdate() throws Exception
    {
        final Path vRelease = publish("1.1.0", MACOS_RELEASE);
        Files.writeString(vRelease.resolve("lib/app.jar"), "tampered");
        startHost();

        assertThrows(IOException.class, () -> aHost.run("update"));
        assertFalse(Files.exists(appData("settings/update-application.json.tmp")));
        assertTrue(output().contains("Event: Offline"));
        assertFalse(output().contains("Controller:"));
    }

    @Test
    void missingManifestGivesFalse() throws Exception
    {
        publish("1.1.0", MACOS_RELEASE);
        setProperty("client.name", "other");
        startHost();

        assertEquals("false", aHost.run("update"));
    }

    @Test
    void linuxHasNoLauncher() throws Exception
    {
        setProperty("client.os", "LINUX");
        publish("1.1.0", MACOS_RELEASE);
        startHost();

        assertThrows(UnsupportedOsException.class, () -> aHost.run("update"));
        assertFalse(output().contains("Controller:"));
    }

    @Test
    void windowsLauncherIsReachedThenShutsDown() throws Exception
    {
        setProperty("client.os", "WINDOWS");
        publish("1.1.0", Map.of("Update-x64.exe", "executable", "lib/app.jar", "library"));
        startHost();

        assertEquals("true", aHost.run("update"));
        assertTrue(Files.exists(appData("updates/Update-x64.exe")));
        assertTrue(output().contains("Attempt to load library: shell32"));
        assertTrue(output().contains("WARN [EC_B3_006] " + "swup.ma.client.updateapplicationhandler.launch."
            + "WindowsUpdateExecutableLauncher: Top level exception"));
        assertTrue(output().contains("Controller: shutdown"));
    }
}
