/*
 * When the bundle starts, this stores the bundle context in a static field and seeds preference
 * defaults from the keys scanned out of UpdateProperties. It then registers the singleton
 * UpdateApplicationHandlerServiceImpl as the UpdateApplicationHandlerService. A reflection failure
 * while adding defaults is logged and does not stop registration, so the service is published
 * either way. Stopping the bundle does nothing.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.osgi.preferences.PreferenceDefaults;
import com.sonymobile.cs.osgi.preferences.PreferenceKey;
import com.sonymobile.cs.osgi.preferences.PreferenceKeyScanner;
import com.sonymobile.cs.osgi.preferences.PreferenceMergeListener;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;

import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * {@link BundleActivator} implementation used for UpdateApplicationHandler.
 *
 */
public class Activator implements BundleActivator
{
    /**
     * Set by start and returned by getBundleContext; it stays null until the bundle has started.
     */
    private static BundleContext aContext;
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    @Override
    public void start(final BundleContext pContext) throws Exception
    {
        aContext = pContext;

        // Messages from merging defaults into the storage are sent to the info log.
        final PreferenceMergeListener vPrefMergeListener = aLogger::info;
        try {
            final PreferenceKeyScanner vPreferenceKeyScanner = new PreferenceKeyScanner(UpdateProperties.class);
            final List<PreferenceKey<?>> vList = vPreferenceKeyScanner.getList();
            final PreferenceDefaults vPreferenceDefaults = new PreferenceDefaults(
                PreferenceStorageProvider.getStorageService(),
                vPrefMergeListener);
            vPreferenceDefaults.addDefaults(vList);
        }
        catch (IllegalArgumentException | IllegalAccessException pEx) {
            // The failure is logged at info level with the full trace at trace level, and start
            // goes on to register the service.
            aLogger.info("Failed to initiate default properties: " + pEx.getMessage());
            aLogger.trace(pEx);
        }

        // Runs whether or not adding defaults succeeded; the registration is not kept, and stop
        // does not unregister anything.
        pContext.registerService(UpdateApplicationHandlerService.class,
            UpdateApplicationHandlerServiceImpl.getInstance(),
            null);
    }

    @Override
    public void stop(final BundleContext pContext) throws Exception
    {
    }

    public static BundleContext getBundleContext()
    {
        return aContext;
    }
}
