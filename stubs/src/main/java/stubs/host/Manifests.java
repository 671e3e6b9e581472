package stubs.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-ins for the client's manifest and protocol services, which are not here: the
 * stand-ins' own manifest format. A manifest is {"content": base64(body), "signature":
 * base64(SHA256withRSA(body))}, its body {"version", "files": [{"installPath", "downloadUrl",
 * "size", "md5", "signature", "userArea"}]}. Keys are PEM files: "PUBLIC KEY" (X.509) and
 * "PRIVATE KEY" (PKCS#8).
 */
public final class Manifests
{
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Field "aFileName" is written as "fileName".
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingStrategy(pField -> Character.toLowerCase(pField.getName().charAt(1))
            + pField.getName().substring(2))
        .create();

    private Manifests()
    {
    }

    /**
     * The signed wrapper of a manifest.
     */
    private static final class Envelope
    {
        private String aContent;
        private String aSignature;
    }

    /**
     * What a manifest says: the release's version and files.
     */
    static final class Body
    {
        private String aVersion;
        private List<ApplicationFile> aFiles;

        String getVersion()
        {
            return aVersion;
        }

        List<ApplicationFile> getFiles()
        {
            return aFiles != null ? aFiles : List.of();
        }
    }

    private static Envelope readEnvelope(final Path pManifest) throws IOException
    {
        final Envelope vEnvelope = GSON.fromJson(Files.readString(pManifest), Envelope.class);
        if (vEnvelope == null || vEnvelope.aContent == null) {
            throw new IOException("Not a manifest: " + pManifest);
        }
        return vEnvelope;
    }

    /**
     * Reads a manifest's body without verifying it.
     */
    static Body read(final Path pManifest) throws IOException
    {
        final byte[] vContent = Base64.getDecoder().decode(readEnvelope(pManifest).aContent);
        return GSON.fromJson(new String(vContent, StandardCharsets.UTF_8), Body.class);
    }

    /**
     * @return true when one of the public keys verifies the manifest's signature of its body
     */
    static boolean isSigned(final Path pManifest, final Set<Path> pPublicKeys) throws IOException
    {
        final Envelope vEnvelope = readEnvelope(pManifest);
        return verify(Base64.getDecoder().decode(vEnvelope.aContent), vEnvelope.aSignature, pPublicKeys);
    }

    /**
     * Writes a signed manifest.
     */
    public static void write(final Path pManifest, final String pVersion, final List<ApplicationFile> pFiles,
                             final PrivateKey pKey) throws IOException, GeneralSecurityException
    {
        final Body vBody = new Body();
        vBody.aVersion = pVersion;
        vBody.aFiles = pFiles;
        final byte[] vContent = GSON.toJson(vBody).getBytes(StandardCharsets.UTF_8);
        final Envelope vEnvelope = new Envelope();
        vEnvelope.aContent = Base64.getEncoder().encodeToString(vContent);
        vEnvelope.aSignature = sign(vContent, pKey);
        Files.writeString(pManifest, GSON.toJson(vEnvelope));
    }

    /**
     * @return base64 of the SHA256withRSA signature of pData
     */
    public static String sign(final byte[] pData, final PrivateKey pKey) throws GeneralSecurityException
    {
        final Signature vSignature = Signature.getInstance(SIGNATURE_ALGORITHM);
        vSignature.initSign(pKey);
        vSignature.update(pData);
        return Base64.getEncoder().encodeToString(vSignature.sign());
    }

    /**
     * @return true when one of the PEM public keys verifies the base64 signature of pData; a file
     * that holds no such key verifies nothing
     */
    static boolean verify(final byte[] pData, final String pSignature, final Set<Path> pPublicKeys)
    {
        if (pSignature == null) {
            return false;
        }
        for (Path vKeyPath : pPublicKeys) {
            try {
                final Signature vSignature = Signature.getInstance(SIGNATURE_ALGORITHM);
                vSignature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(readPem(vKeyPath))));
                vSignature.update(pData);
                if (vSignature.verify(Base64.getDecoder().decode(pSignature))) {
                    return true;
                }
            } catch (GeneralSecurityException | IOException | IllegalArgumentException pEx) {
                // Not a key, or not a signature of this key: the next key is tried.
            }
        }
        return false;
    }

    public static PrivateKey readPrivateKey(final Path pPem) throws IOException, GeneralSecurityException
    {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPem(pPem)));
    }

    private static byte[] readPem(final Path pPem) throws IOException
    {
        return Base64.getMimeDecoder().decode(Files.readString(pPem).replaceAll("-----[A-Z ]+-----", ""));
    }

    /**
     * @return the lower-case hex md5 checksum of pData
     */
    public static String md5(final byte[] pData) throws IOException
    {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(pData));
        } catch (GeneralSecurityException pEx) {
            throw new IOException(pEx);
        }
    }
}
