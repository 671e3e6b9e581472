package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.generic.os.OsTools;
import com.sonymobile.cs.osgi.preferences.PreferenceStorage;
import com.sonymobile.swup.network.httpclient.api.CommunicationConfiguration;

/**
 * {@link CommunicationConfiguration} implementation reading the values from
 * {@link PreferenceStorage}.
 *
 */
public class UACommunicationConfiguration implements CommunicationConfiguration
{
    /**
     * Built once in the constructor, so later changes to scheme, host or port are not seen here.
     * The other getters read the store on every call, and callers create a new instance to pick up
     * changes.
     */
    private final String aUpdateApplicationBaseUrl;
    private PreferenceStorage aPreferenceStore;

    /**
     * Creates a new {@link UACommunicationConfiguration} with a specified {@link PreferenceStorage}.
     *
     * @param pPreferenceStorage the {@link PreferenceStorage} to use
     */
    public UACommunicationConfiguration(final PreferenceStorage pPreferenceStorage)
    {
        aPreferenceStore = pPreferenceStorage;
        aUpdateApplicationBaseUrl =
            aPreferenceStore.getStringValue(UpdateProperties.SCHEME) + "://" + aPreferenceStore
                .getStringValue(UpdateProperties.HOST) + ":" + aPreferenceStore.getIntegerValue(UpdateProperties.PORT);
    }

    public String getUpdateApplicationBaseUrl()
    {
        return aUpdateApplicationBaseUrl;
    }

    /**
     * Gets the complete update application url.
     *
     * @param pFeature specifies the feature
     * @param pOs specifies the os
     * @return update application url
     */
    public String getUpdateApplicationUrl(final String pFeature, final OsTools.OS pOs)
    {
        return aUpdateApplicationBaseUrl + "/" + pFeature + "/update-application/" + pOs.getOsName();
    }

    /**
     * Returns true if the automatic download is enabled.
     *
     * @return true if the automatic download is enabled
     */
    public boolean isDownloadEnabled()
    {
        return aPreferenceStore.getBooleanValue(UpdateProperties.UPDATE_APPLICATION_DOWNLOAD);
    }

    /**
     * Returns true if the automatic update is enabled.
     *
     * @return true if the automatic update is enabled
     */
    public boolean isApplyEnabled()
    {
        return aPreferenceStore.getBooleanValue(UpdateProperties.APPLY_UPDATE);
    }

    /**
     * Returns true if the automatic version check is enabled.
     *
     * @return true if the automatic version check is enabled
     */
    public boolean isVersionCheckEnabled()
    {
        return aPreferenceStore.getBooleanValue(UpdateProperties.VERSION_CHECK);
    }

    /**
     * Gets the periodic version check interval.
     *
     * @return the interval
     */
    public long getPeriodicVersionCheckInterval()
    {
        return aPreferenceStore.getLongValue(UpdateProperties.VERSION_CHECK_INTERVAL);
    }

    @Override
    public String getUserAgent()
    {
        // No user agent is supplied, and username and password are empty strings rather than null.
        return null;
    }

    @Override
    public String getUsername()
    {
        return "";
    }

    @Override
    public int getSocketTimeout()
    {
        return aPreferenceStore.getIntegerValue(UpdateProperties.READ_TIMEOUT);
    }

    @Override
    public String getScheme()
    {
        return aPreferenceStore.getStringValue(UpdateProperties.SCHEME);
    }

    @Override
    public int getPort()
    {
        return aPreferenceStore.getIntegerValue(UpdateProperties.PORT);
    }

    @Override
    public String getPassword()
    {
        return "";
    }

    @Override
    public String getHost()
    {
        return aPreferenceStore.getStringValue(UpdateProperties.HOST);
    }

    @Override
    public int getConnectionTimeout()
    {
        return aPreferenceStore.getIntegerValue(UpdateProperties.CONNECT_TIMEOUT);
    }

    @Override
    public int getMaxNbrConnections()
    {
        return aPreferenceStore.getIntegerValue(UpdateProperties.MAX_NBR_SERVER_CONNECTIONS);
    }

    @Override
    public boolean isCertificatePinningUsed()
    {
        // Pinning is requested unconditionally; no preference can turn it off here.
        return true;
    }
}
