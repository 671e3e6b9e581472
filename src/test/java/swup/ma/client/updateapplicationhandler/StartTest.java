package swup.ma.client.updateapplicationhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The bundle starts in Equinox and gives the periodic interval and the update URL.
 */
class StartTest extends HostTestSupport
{
    @Test
    void startAddsDefaultsAndRegistersService() throws Exception
    {
        startHost();

        assertEquals("15", aHost.run("interval"));
        assertTrue(output().contains("Added DEFAULT preference application.update.version.check.interval = 15"));
        assertTrue(output().contains("Added DEFAULT preference application.update.read.timeout = 180000"));
        assertTrue(output().contains("swup.ma.client.updateapplicationhandler 1.0.0."));
    }

    @Test
    void intervalOverrideIsSeenWithoutRestart() throws Exception
    {
        startHost();
        assertEquals("15", aHost.run("interval"));

        setProperty("application.update.version.check.interval", 30);

        assertEquals("30", aHost.run("interval"));
    }

    @Test
    void updateUrlIsEmptyBeforeClientInfoThenBuiltFromPreferences() throws Exception
    {
        startHost();
        assertTrue(aHost.getService().getApplicationUpdateUrl().isEmpty());
        setProperty("application.update.scheme", "http");
        setProperty("application.update.host", "127.0.0.1");
        setProperty("application.update.port", 8123);
        setProperty("client.name", "demo");
        setProperty("client.os", "WINDOWS");

        assertEquals("http://127.0.0.1:8123/demo/update-application/windows/manifest.json", aHost.run("url"));
    }
}
