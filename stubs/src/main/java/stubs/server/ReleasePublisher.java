package stubs.server;

import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import stubs.host.Manifests;

/**
 * Stand-in for the update server's publish step, which is not here: writes the signed
 * manifest.json of a release folder from the release's own files, each to be installed and
 * downloaded at its path in the folder.
 */
public final class ReleasePublisher
{
    private static final String MANIFEST_FILE_NAME = "manifest.json";

    private ReleasePublisher()
    {
    }

    public static void publish(final Path pRelease, final String pVersion, final Path pPrivateKey)
        throws IOException, GeneralSecurityException
    {
        final PrivateKey vKey = Manifests.readPrivateKey(pPrivateKey);
        final Path vManifest = pRelease.resolve(MANIFEST_FILE_NAME);
        final List<ApplicationFile> vFiles = new ArrayList<>();
        try (Stream<Path> vPaths = Files.walk(pRelease)) {
            for (Path vFile : vPaths.filter(Files::isRegularFile).filter(pPath -> !pPath.equals(vManifest))
                .sorted().toList()) {
                final String vRelativePath = pRelease.relativize(vFile).toString().replace(File.separatorChar, '/');
                final byte[] vContent = Files.readAllBytes(vFile);
                vFiles.add(new ApplicationFile(vRelativePath, vRelativePath, vContent.length, Manifests.md5(vContent),
                    Manifests.sign(vContent, vKey), false));
            }
        }
        Manifests.write(vManifest, pVersion, vFiles, vKey);
    }

    /**
     * Arguments: the release folder, the release's version and the PEM private key to sign with.
     */
    public static void main(final String[] pArgs) throws IOException, GeneralSecurityException
    {
        publish(Paths.get(pArgs[0]), pArgs[1], Paths.get(pArgs[2]));
        System.out.println("Published " + pArgs[0] + " as version " + pArgs[1]);
    }
}
