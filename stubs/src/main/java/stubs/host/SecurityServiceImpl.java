package stubs.host;

import com.sonymobile.cs.ma.client.api.SecurityService;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the client's security service, which is not here. The public keys are the files
 * of the folder that the system property client.keys names (by default under java.io.tmpdir).
 */
public class SecurityServiceImpl implements SecurityService
{
    private volatile boolean aPinningEnabled;

    @Override
    public Set<Path> getUaPublicKeyPaths()
    {
        final File vFolder = new File(System.getProperty("client.keys",
            new File(System.getProperty("java.io.tmpdir"), "ua-client/keys").getPath()));
        final Set<Path> vKeys = new HashSet<>();
        final File[] vFiles = vFolder.listFiles(File::isFile);
        if (vFiles != null) {
            for (File vFile : vFiles) {
                vKeys.add(vFile.toPath());
            }
        }
        return vKeys;
    }

    @Override
    public void enablePinning()
    {
        aPinningEnabled = true;
    }
}
