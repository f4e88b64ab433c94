// Stand-in for the platform that hosts this bundle: the dashboard's registry of lets.
package com.dallera.app.dashboard.plugin;

import com.dallera.osgi.framework.common.OsgiDashboardLetPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardLetPluginManager {
    private static final Logger LOG = LoggerFactory.getLogger(DashboardLetPluginManager.class);

    private static final Map<String, OsgiDashboardLetPlugin> LETS = new ConcurrentHashMap<String, OsgiDashboardLetPlugin>();

    public static void regiestLetPlugin(String name, OsgiDashboardLetPlugin plugin) {
        LETS.put(name, plugin);
        LOG.info("dashboard let " + name + " registered");
    }

    public static void unRegiestLetPlugin(String name) {
        LETS.remove(name);
        LOG.info("dashboard let " + name + " unregistered");
    }
}
