// Stand-in for the platform that hosts this bundle: services of the running OSGi framework.
package com.dallera.osgi.framework.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BundleUtil {
    private static BundleContext context;

    /** The start hands in the framework's context. */
    public static void setContext(BundleContext bundleContext) {
        context = bundleContext;
    }

    /** The service registered under name, or null. */
    public static Object getService(String name) {
        ServiceReference<?> ref = context.getServiceReference(name);
        return ref == null ? null : context.getService(ref);
    }
}
