package swup.ma.client.updateapplicationhandler.launch;

/**
 * Immutable settings for UpdateLaunchControl. The root path is used only for Windows; the friendly
 * name and base URL are used only for macOS.
 */
public class UpdateLaunchConfig {
    private final boolean aQuietRestart;
    private final String aExecutableName;
    private final String aExecutableRootPath;
    private final String aFriendlyName;
    private final String aUaBaseUrl;

    /**
     *
     * @param pExecutableRootPath
     * Path to the directory containing the application executable
     *
     * @param pExecutableName
     *          Name of the executable that will switch to a newly downloaded version
     */
    public UpdateLaunchConfig(String pExecutableRootPath, String pExecutableName, boolean pIsQuiet, String pFriendlyName, String pUaBaseUrl) {

        aExecutableName = pExecutableName;
        aExecutableRootPath = pExecutableRootPath;
        aQuietRestart = pIsQuiet;
        aFriendlyName = pFriendlyName;
        aUaBaseUrl = pUaBaseUrl;
    }
    /**
     * Of the launchers here, only the Windows one acts on this flag.
     */
    public boolean isQuiet()
    {
        return aQuietRestart;
    }

    public String getExecutableName() {
        return aExecutableName;
    }

    public String getFriendlyName() {
        return aFriendlyName;
    }

    /**
     *
     * @return Path to the directory containing the application executable
     */
    public String getExecutableRootPath() {
        return aExecutableRootPath;
    }

    public String getUaBaseUrl() {
        return aUaBaseUrl;
    }
}
