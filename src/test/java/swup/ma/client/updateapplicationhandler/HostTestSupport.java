package swup.ma.client.updateapplicationhandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;
import stubs.server.ReleasePublisher;
import stubs.server.UpdateServer;

/**
 * Runs the host stand-in in this JVM with the client's folders, keys and update server in a
 * temporary folder, and collects what it prints.
 */
abstract class HostTestSupport
{
    @TempDir
    Path aFolder;
    Host aHost;
    UpdateServer aServer;
    Path aPrivateKey;
    private final Properties aProperties = (Properties) System.getProperties().clone();
    private final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
    private final PrintStream aOut = System.out;
    private final PrintStream aErr = System.err;

    @BeforeEach
    void setUpClient() throws Exception
    {
        // Four folders deep, as the macOS launcher takes the folder four levels above the updates.
        setProperty("client.appData", aFolder.resolve("home/user/client/appdata"));
        setProperty("client.temp", aFolder.resolve("temp"));
        setProperty("client.root", aFolder.resolve("app"));
        setProperty("client.keys", aFolder.resolve("keys"));
        setProperty("host.storage", aFolder.resolve("osgi"));
        aPrivateKey = createKeys(aFolder.resolve("keys"));
        final PrintStream vCapture = new PrintStream(aOutput, true);
        System.setOut(vCapture);
        System.setErr(vCapture);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        if (aHost != null) {
            aHost.stop();
        }
        if (aServer != null) {
            aServer.stop();
        }
        System.setOut(aOut);
        System.setErr(aErr);
        // Equinox also leaves its settings as system properties.
        System.setProperties(aProperties);
    }

    void setProperty(final String pName, final Object pValue)
    {
        System.setProperty(pName, String.valueOf(pValue));
    }

    Host startHost() throws Exception
    {
        aHost = Host.start();
        return aHost;
    }

    /**
     * Restarts the host, as a second run of the client does.
     */
    Host restartHost() throws Exception
    {
        aHost.stop();
        return startHost();
    }

    String output()
    {
        return aOutput.toString();
    }

    /**
     * Writes a new key pair: the public key into pKeysFolder.
     *
     * @return the private key's file
     */
    Path createKeys(final Path pKeysFolder) throws Exception
    {
        final KeyPair vKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.createDirectories(pKeysFolder);
        Files.writeString(pKeysFolder.resolve("public.pem"), "-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(vKeys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        final Path vPrivateKey = Files.createTempFile(aFolder, "private", ".pem");
        Files.writeString(vPrivateKey, "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(vKeys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        return vPrivateKey;
    }

    /**
     * Writes the files of a release for the client's OS ("MACOS" unless set), publishes and serves
     * it.
     *
     * @return the release folder
     */
    Path publish(final String pVersion, final Map<String, String> pFiles) throws Exception
    {
        final Path vRelease = aFolder.resolve("server/client/update-application/"
            + System.getProperty("client.os", "MACOS").toLowerCase());
        for (Map.Entry<String, String> vFile : pFiles.entrySet()) {
            Files.createDirectories(vRelease.resolve(vFile.getKey()).getParent());
            Files.writeString(vRelease.resolve(vFile.getKey()), vFile.getValue());
        }
        ReleasePublisher.publish(vRelease, pVersion, aPrivateKey);
        if (aServer == null) {
            aServer = UpdateServer.start(aFolder.resolve("server"), 0);
            setProperty("application.update.scheme", "http");
            setProperty("application.update.host", "127.0.0.1");
            setProperty("application.update.port", aServer.getPort());
        }
        return vRelease;
    }

    Path appData(final String pPath)
    {
        return aFolder.resolve("home/user/client/appdata").resolve(pPath);
    }
}
