package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

/**
 * Stand-in for the client's API, which is not here: one file to download or to delete.
 */
public class UpdateFileAction
{
    /**
     * What is done with the file.
     */
    public enum FileAction
    {
        DOWNLOAD_FILE,
        DELETE_FILE
    }

    private final ApplicationFile aApplicationFile;
    private final FileAction aFileAction;

    public UpdateFileAction(final ApplicationFile pApplicationFile, final FileAction pFileAction)
    {
        aApplicationFile = pApplicationFile;
        aFileAction = pFileAction;
    }

    public ApplicationFile getApplicationFile()
    {
        return aApplicationFile;
    }

    public FileAction getFileAction()
    {
        return aFileAction;
    }
}
