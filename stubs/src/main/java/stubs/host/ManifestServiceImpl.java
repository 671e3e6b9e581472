package stubs.host;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.ManifestService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * Stand-in for the client's manifest service, which is not here: downloads over HTTP, and checks
 * each file's md5 checksum and signature.
 */
public class ManifestServiceImpl implements ManifestService
{
    @Override
    public long downloadManifestFile(final URL pUrl, final Path pPath, final long pLastModified) throws IOException
    {
        final HttpURLConnection vConnection = (HttpURLConnection) pUrl.openConnection();
        try {
            if (pLastModified != -1) {
                vConnection.setIfModifiedSince(pLastModified);
            }
            final int vResponseCode = vConnection.getResponseCode();
            if (vResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return -1;
            }
            if (vResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException("No manifest at " + pUrl);
            }
            if (vResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + vResponseCode + " for " + pUrl);
            }
            Files.createDirectories(pPath.toAbsolutePath().getParent());
            try (InputStream vBody = vConnection.getInputStream()) {
                Files.copy(vBody, pPath, StandardCopyOption.REPLACE_EXISTING);
            }
            return vConnection.getLastModified();
        } finally {
            vConnection.disconnect();
        }
    }

    @Override
    public void downloadFile(final FileDownloaderFactory pFileDownloaderFactory, final String pName, final String pUrl,
                             final long pSize, final File pLocalFile, final String pMd5, final String pSha256Signature,
                             final Set<Path> pPublicKeys, final ProgressMonitor pProgressMonitor) throws IOException
    {
        pFileDownloaderFactory.download(new URL(pUrl), pLocalFile);
        final byte[] vContent = Files.readAllBytes(pLocalFile.toPath());
        if (!Manifests.md5(vContent).equalsIgnoreCase(pMd5)) {
            Files.delete(pLocalFile.toPath());
            throw new IOException("The md5 checksum of " + pName + " does not match");
        }
        if (!Manifests.verify(vContent, pSha256Signature, pPublicKeys)) {
            Files.delete(pLocalFile.toPath());
            throw new IOException("No trusted key verifies the signature of " + pName);
        }
    }
}
