// Stand-in for the platform that hosts this bundle: the activator that its bundles extend.
package com.dallera.osgi.framework.common;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JxActivator implements BundleActivator {
    private static final Logger LOG = LoggerFactory.getLogger(JxActivator.class);

    public void start(BundleContext bundleContext) throws Exception {
        if (this instanceof JxActivatorAware && !((JxActivatorAware) this).initResource(bundleContext)) {
            LOG.error("initResource failed: " + getClass().getName());
        }
    }

    public void stop(BundleContext bundleContext) throws Exception {
    }
}
