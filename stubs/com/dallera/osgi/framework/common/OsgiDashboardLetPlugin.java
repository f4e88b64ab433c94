// Stand-in for the platform that hosts this bundle: a let that a bundle shows on the dashboard.
package com.dallera.osgi.framework.common;

import org.osgi.framework.Bundle;

public class OsgiDashboardLetPlugin {
    private final Bundle bundle;
    private final String type;

    public OsgiDashboardLetPlugin(Bundle bundle, String type) {
        this.bundle = bundle;
        this.type = type;
    }
}
