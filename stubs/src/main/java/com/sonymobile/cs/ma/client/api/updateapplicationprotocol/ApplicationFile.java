package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

/**
 * Stand-in for the client's API, which is not here: one file entry of a manifest.
 */
public class ApplicationFile
{
    private String aInstallPath;
    private String aDownloadUrl;
    private long aSize;
    private String aMd5;
    private String aSignature;
    private boolean aUserArea;

    public ApplicationFile(final String pInstallPath, final String pDownloadUrl, final long pSize, final String pMd5,
                           final String pSignature, final boolean pUserArea)
    {
        aInstallPath = pInstallPath;
        aDownloadUrl = pDownloadUrl;
        aSize = pSize;
        aMd5 = pMd5;
        aSignature = pSignature;
        aUserArea = pUserArea;
    }

    public String getRelativeInstallPath()
    {
        return aInstallPath;
    }

    public String getRelativeDownloadUrl()
    {
        return aDownloadUrl;
    }

    public long getSizeInBytes()
    {
        return aSize;
    }

    public String getMd5Checksum()
    {
        return aMd5;
    }

    public String getSha256Signature()
    {
        return aSignature;
    }

    public boolean isApplytoStandardUserArea()
    {
        return aUserArea;
    }
}
