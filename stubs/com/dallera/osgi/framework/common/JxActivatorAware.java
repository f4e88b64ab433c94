// Stand-in for the platform that hosts this bundle: a bundle that sets up its resources at start.
package com.dallera.osgi.framework.common;

import org.osgi.framework.BundleContext;

public interface JxActivatorAware {

    /** False reports that the resources failed to start. */
    boolean initResource(BundleContext bundleContext);
}
