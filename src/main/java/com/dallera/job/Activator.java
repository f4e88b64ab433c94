/*
 * Wires the job bundle into the OSGi lifecycle. On start it registers two Quartz job objects as
 * services and runs the base activator. It then keeps the bundle in a static field and adds a
 * dashboard plugin that is shown in an iframe. initResource builds the scheduler and starts the
 * cron tasks, unless the JOB_START system property says not to. On stop the base activator runs
 * first, then the shared scheduler is shut down and the dashboard plugin is removed.
 */
package com.dallera.job;

import com.dallera.app.dashboard.plugin.DashboardLetPluginManager;
import com.dallera.jbo.util.JxException;
import com.dallera.job.main.ScheduleJob;
import com.dallera.job.main.ScheduleManager;
import com.dallera.job.main.SimpleJob;
import com.dallera.osgi.framework.common.JxActivator;
import com.dallera.osgi.framework.common.JxActivatorAware;
import com.dallera.osgi.framework.common.OsgiDashboardLetPlugin;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends JxActivator implements JxActivatorAware {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    /**
     * Static so that callers without a BundleContext, such as IndexAction, can reach the bundle;
     * it stays null until start has run.
     */
    private static Bundle bundle;

    /***
     * 启动定时任务的系统属性的KEY
     * 
     * */
    public static final String JOB_START = "JOB_START";

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // The jobs are found by class name through BundleUtil.getService, so they are registered
        // before initResource schedules the tasks.
        bundleContext.registerService(SimpleJob.class.getName(), new SimpleJob(), null);
        bundleContext.registerService(ScheduleJob.class.getName(), new ScheduleJob(), null);
        super.start(bundleContext);
        // Assigned before the plugin is built on the next line, which needs the bundle.
        bundle = bundleContext.getBundle();
        DashboardLetPluginManager.regiestLetPlugin("JOBSCHEDULE", new OsgiDashboardLetPlugin(bundle, "iframe"));
    }

    public static Bundle getBundle() {
        return bundle;
    }

    @Override
    public boolean initResource(BundleContext bundleContext) {
        // Jobs start when the property is unset, because equalsIgnoreCase(null) is false. They
        // also start for any value other than "NO" in any letter case, so only "no", "No" and the
        // like turn them off.
        if (!"NO".equalsIgnoreCase(System.getProperty(JOB_START))) {
            ScheduleManager schedule = new ScheduleManager();
            try {
                schedule.startInstance();
            } catch (JxException e) {
                LOG.error(e.getMessage(), e);
                // Returning false reports the failed start to the framework; the error is only
                // logged, not rethrown.
                return false;
            }
        }
        return true;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        super.stop(bundleContext);
        // Stops the scheduler's threads; the next start creates a new scheduler.
        new ScheduleManager().shutdownInstance();
        // This key must match the one used to register the plugin in start.
        DashboardLetPluginManager.unRegiestLetPlugin("JOBSCHEDULE");
    }

}
