/*
 * Declares the preference keys for application updates, all under one qualifier and the default
 * scope, each with its default value. The first group switches downloading, applying and periodic
 * version checks on or off. The second group describes the server connection: scheme, host, port,
 * connection limit and timeouts.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.osgi.preferences.PreferenceKey;

public final class UpdateProperties {

    // Basic properties
    private static final String QUALIFIER = "application.update";

    public static final PreferenceKey<Boolean> UPDATE_APPLICATION_DOWNLOAD = new PreferenceKey<Boolean>(QUALIFIER, "download", Boolean.TRUE,
            PreferenceKey.ScopeType.DEFAULT);

    public static final PreferenceKey<Boolean> APPLY_UPDATE = new PreferenceKey<Boolean>(QUALIFIER, "apply", Boolean.TRUE,
            PreferenceKey.ScopeType.DEFAULT);

    public static final PreferenceKey<Boolean> VERSION_CHECK = new PreferenceKey<>(QUALIFIER, "version.check", Boolean.TRUE,
            PreferenceKey.ScopeType.DEFAULT);

    public static final PreferenceKey<Long> VERSION_CHECK_INTERVAL = new PreferenceKey<>(QUALIFIER, "version.check.interval", 15L,
            PreferenceKey.ScopeType.DEFAULT);

    // SWUP properties
    public static final PreferenceKey<Integer> MAX_NBR_SERVER_CONNECTIONS = new PreferenceKey<>(QUALIFIER, "max.nbr.connections", 10,
            PreferenceKey.ScopeType.DEFAULT);

    /**
     * Defaults to https, which matches the default port 443 below.
     */
    public static final PreferenceKey<String> SCHEME = new PreferenceKey<>(QUALIFIER, "scheme", "https", PreferenceKey.ScopeType.DEFAULT);

    public static final PreferenceKey<String> HOST = new PreferenceKey<>(QUALIFIER, "host", "download-server.example",
            PreferenceKey.ScopeType.DEFAULT);

    public static final PreferenceKey<Integer> PORT = new PreferenceKey<>(QUALIFIER, "port", 443, PreferenceKey.ScopeType.DEFAULT);

    /**
     * Connection and read timeouts are separate keys, so reading a response can be given a
     * different limit from establishing the connection.
     */
    public static final PreferenceKey<Integer> CONNECT_TIMEOUT = new PreferenceKey<>(QUALIFIER, "connect.timeout", 45_000,
            PreferenceKey.ScopeType.DEFAULT);

    public static final PreferenceKey<Integer> READ_TIMEOUT = new PreferenceKey<>(QUALIFIER, "read.timeout", 180_000,
            PreferenceKey.ScopeType.DEFAULT);

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private UpdateProperties() {
    }

}
