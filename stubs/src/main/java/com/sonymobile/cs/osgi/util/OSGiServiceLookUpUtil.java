package com.sonymobile.cs.osgi.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for the client's OSGi utilities, which are not here.
 */
public final class OSGiServiceLookUpUtil
{
    private OSGiServiceLookUpUtil()
    {
    }

    /**
     * @return the context of the bundle that loaded pClass, or null when it is in no started bundle
     */
    public static BundleContext getBundleContextFromClass(final Class<?> pClass)
    {
        final Bundle vBundle = FrameworkUtil.getBundle(pClass);
        return vBundle != null ? vBundle.getBundleContext() : null;
    }
}
