package com.sonymobile.cs.generic.servicelookup;

import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the client's service lookup helpers, which are not here. Services are looked up
 * through the context of the bundle that loaded the calling class.
 */
public final class LookupServices
{
    private LookupServices()
    {
    }

    /**
     * @return the service, or null when the caller is in no bundle or none is registered
     */
    public static <T> T getService(final Class<?> pCaller, final Class<T> pType)
    {
        final BundleContext vContext = OSGiServiceLookUpUtil.getBundleContextFromClass(pCaller);
        if (vContext == null) {
            return null;
        }
        final ServiceReference<T> vReference = vContext.getServiceReference(pType);
        return vReference != null ? vContext.getService(vReference) : null;
    }

    /**
     * @return every registered service of the type, empty when the caller is in no bundle
     */
    public static <T> List<T> getServiceList(final Class<?> pCaller, final Class<T> pType)
    {
        final List<T> vServices = new ArrayList<>();
        final BundleContext vContext = OSGiServiceLookUpUtil.getBundleContextFromClass(pCaller);
        if (vContext == null) {
            return vServices;
        }
        try {
            for (ServiceReference<T> vReference : vContext.getServiceReferences(pType, null)) {
                vServices.add(vContext.getService(vReference));
            }
        } catch (InvalidSyntaxException pEx) {
            throw new IllegalStateException(pEx);
        }
        return vServices;
    }

    /**
     * The same lookup as {@link #getService(Class, Class)}.
     */
    public static <T> T getServiceFromBundle(final Class<?> pCaller, final Class<T> pType)
    {
        return getService(pCaller, pType);
    }
}
