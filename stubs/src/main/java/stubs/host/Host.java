package stubs.host;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.os.OsTools;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.SecurityService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationExecutionController;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.AbstractConnectionEvents;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Host stand-in: the client's part around the bundle, which is not here, and no more. Starts
 * Equinox, installs and starts the runtime bundles and then the project bundle, registers the
 * client's services, and does one job with the UpdateApplicationHandlerService: interval, url,
 * check [blocking...], update or perform. README lists the system properties it reads.
 */
public final class Host
{
    /**
     * The packages of the client's types in stubs/, exported by the system bundle so that bundle
     * and host share one copy of each type.
     */
    private static final String STUB_PACKAGES = String.join(",",
        "com.sonyericsson.cs.logging",
        "com.sonymobile.cs.generic.bytes",
        "com.sonymobile.cs.generic.charset",
        "com.sonymobile.cs.generic.filedownload",
        "com.sonymobile.cs.generic.os",
        "com.sonymobile.cs.generic.progress",
        "com.sonymobile.cs.generic.security",
        "com.sonymobile.cs.generic.servicelookup",
        "com.sonymobile.cs.ma.client.api",
        "com.sonymobile.cs.ma.client.api.client",
        "com.sonymobile.cs.ma.client.api.updateapplicationhandler",
        "com.sonymobile.cs.ma.client.api.updateapplicationprotocol",
        "com.sonymobile.cs.ma.client.eventservice.api",
        "com.sonymobile.cs.ma.client.eventservice.api.communication",
        "com.sonymobile.cs.osgi.preferences",
        "com.sonymobile.cs.osgi.util",
        "com.sonymobile.swup.filesystem",
        "com.sonymobile.swup.network.httpclient.api");

    /**
     * Fetches a file with a plain GET.
     */
    private static final FileDownloaderFactory FILE_DOWNLOADER = (pSource, pTarget) -> {
        try (InputStream vBody = pSource.openStream()) {
            Files.copy(vBody, pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    };

    private final Framework aFramework;
    private final UpdateApplicationHandlerService aService;

    private Host(final Framework pFramework, final UpdateApplicationHandlerService pService)
    {
        aFramework = pFramework;
        aService = pService;
    }

    /**
     * Starts the framework with the runtime bundles of host.bundles and the project bundle of
     * host.bundle, and registers the client's services.
     */
    public static Host start() throws BundleException
    {
        final String vTemp = System.getProperty("java.io.tmpdir");
        final File vApplicationRoot = new File(System.getProperty("client.root", vTemp + "/ua-client/app"));
        vApplicationRoot.mkdirs();
        final Map<String, String> vConfig = new HashMap<>();
        vConfig.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, STUB_PACKAGES);
        vConfig.put("osgi.framework.useSystemProperties", "true");
        vConfig.put("osgi.install.area", vApplicationRoot.getAbsoluteFile().toURI().toString());
        vConfig.put(Constants.FRAMEWORK_STORAGE, System.getProperty("host.storage", vTemp + "/ua-client/osgi"));
        vConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        final Framework vFramework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(vConfig);
        vFramework.start();
        final BundleContext vContext = vFramework.getBundleContext();

        final File[] vJars = new File(System.getProperty("host.bundles", "target/bundles"))
            .listFiles((pFolder, pName) -> pName.endsWith(".jar"));
        if (vJars == null) {
            throw new IllegalStateException("No runtime bundles: build the project first");
        }
        Arrays.sort(vJars);
        final Bundle[] vBundles = new Bundle[vJars.length];
        for (int vIndex = 0; vIndex < vJars.length; vIndex++) {
            vBundles[vIndex] = vContext.installBundle(vJars[vIndex].toURI().toString());
        }
        for (Bundle vBundle : vBundles) {
            if (vBundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                vBundle.start();
            }
        }

        vContext.registerService(ManifestService.class, new ManifestServiceImpl(), null);
        vContext.registerService(UpdateApplicationProtocolService.class, new UpdateApplicationProtocolServiceImpl(),
            null);
        vContext.registerService(SecurityService.class, new SecurityServiceImpl(), null);
        vContext.registerService(EventService.class,
            pEvent -> System.out.println("Event: " + (pEvent instanceof AbstractConnectionEvents vEvent
                ? vEvent.getLabel() : pEvent.getClass().getName())),
            null);
        vContext.registerService(PostUpdateAction.class,
            () -> System.out.println("Post-update action ran"), null);

        final File vProjectBundle = new File(System.getProperty("host.bundle", "target/classes"));
        final Bundle vProject = vContext.installBundle("reference:" + vProjectBundle.getAbsoluteFile().toURI());
        vProject.start();
        System.err.println("Host: " + vProject.getSymbolicName() + " " + vProject.getVersion() + " started in "
            + vFramework.getSymbolicName() + " " + vFramework.getVersion());
        return new Host(vFramework,
            vContext.getService(vContext.getServiceReference(UpdateApplicationHandlerService.class)));
    }

    public UpdateApplicationHandlerService getService()
    {
        return aService;
    }

    /**
     * @return the client info of the client.* system properties
     */
    private static ClientInfo createClientInfo()
    {
        return new ClientInfo(System.getProperty("client.version", "1.0.0"),
            System.getProperty("client.name", "client"),
            OsTools.OS.valueOf(System.getProperty("client.os", "MACOS")),
            System.getProperty("client.execName", "Client"),
            Boolean.parseBoolean(System.getProperty("client.gui", "true")),
            System.getProperty("client.friendlyName", "Client"));
    }

    /**
     * Hands the client info to the service, as the client does before it uses the service.
     */
    public void setClientInfo()
    {
        aService.setClientInfo(createClientInfo(), FILE_DOWNLOADER);
    }

    /**
     * Prints each call; stops the framework on shutdown.
     */
    private ApplicationExecutionController createController()
    {
        return new ApplicationExecutionController()
        {
            @Override
            public void aboutToLaunchUpdate()
            {
                System.out.println("Controller: aboutToLaunchUpdate");
            }

            @Override
            public void shutdown()
            {
                System.out.println("Controller: shutdown");
                try {
                    aFramework.stop();
                } catch (BundleException pEx) {
                    throw new IllegalStateException(pEx);
                }
            }
        };
    }

    /**
     * Does one job.
     *
     * @return what the job prints
     */
    public String run(final String pJob, final String... pArgs) throws Exception
    {
        if ("interval".equals(pJob)) {
            return String.valueOf(aService.getPeriodicUpdateInterval());
        }
        if (!List.of("url", "check", "update", "perform").contains(pJob)) {
            throw new IllegalArgumentException("Unknown job: " + pJob);
        }
        setClientInfo();
        switch (pJob) {
            case "url":
                return aService.getApplicationUpdateUrl().map(URL::toString).orElse("");
            case "check":
                return getUpdater().checkForNewVersion(pArgs).toString();
            case "update":
                final ProgressMonitor vMonitor = (pName, pTotalWork, pCancelable) ->
                    System.out.println("Progress: beginTask " + pName + " (" + pTotalWork + ")");
                return String.valueOf(getUpdater().update(createController(), vMonitor, "Updating"));
            default:
                aService.performUpdate();
                return "Update performed";
        }
    }

    private ApplicationUpdater getUpdater()
    {
        return aService.getApplicationUpdater().orElseThrow();
    }

    public void stop() throws BundleException, InterruptedException
    {
        aFramework.stop();
        aFramework.waitForStop(30_000);
    }

    public static void main(final String[] pArgs) throws Exception
    {
        if (pArgs.length == 0) {
            System.err.println("Usage: Host interval|url|check [blocking...]|update|perform");
            System.exit(2);
        }
        final Host vHost = start();
        try {
            System.out.println(vHost.run(pArgs[0], Arrays.copyOfRange(pArgs, 1, pArgs.length)));
        } finally {
            vHost.stop();
        }
    }
}
