/*
 * Manages one static Quartz Scheduler that every instance shares. startInstance loads the active
 * cron task records, schedules each one with a cron trigger, then starts the scheduler.
 * activeJobById flips a record's active flag, deletes or adds its job, and commits. executeJobOnce
 * schedules a job class to run once right away. shutdownInstance, and a JVM shutdown hook
 * registered by the first constructor call, shut the scheduler down. A job class is found by
 * looking up its name as an OSGi service, and only that object's class is handed to Quartz, which
 * builds its own instances.
 */
package com.dallera.job.main;

import com.dallera.jbo.JboIFace;
import com.dallera.jbo.JboSetIFace;
import com.dallera.jbo.util.JboUtil;
import com.dallera.jbo.util.JxException;
import com.dallera.job.schedule.Jxcrontask;
import com.dallera.job.schedule.JxcrontaskSet;
import com.dallera.osgi.framework.util.BundleUtil;
import com.dallera.util.StrUtil;

import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleManager {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduleManager.class);

    /**
     * A trigger is named with this prefix plus JobKey.toString(), which is group then name. For
     * example, group "backup" and name "id42" give "trigger.backup.id42".
     */
    public static final String TRIGGER_PR = "trigger.";

    /**
     * Replaced by getScheduler whenever it is null or already shut down.
     */
    private static Scheduler scheduler;

    /**
     * Static, so the hook is registered once per class load however many managers are created.
     */
    private static boolean hooked;

    /**
     * The first instance registers the shutdown hook that shuts down the shared scheduler.
     */
    public ScheduleManager() {
        // 做关闭工作
        this.doShutDownWork();
    }

    /**
     * 做关闭工作，当JVM关闭的时候，能把所有东西都关闭
     * 
     */
    private void doShutDownWork() {
        if (hooked) {
            return;
        }
        hooked = true;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    // Shuts down whatever scheduler is current when the JVM exits.
                    shutdownInstance();
                } catch (Exception ex) {
                    LOG.error(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * 只创建一个scheduler.
     * 
     * @throws SchedulerException
     */
    public static Scheduler getScheduler() throws SchedulerException {
        // One scheduler is shared by all instances. It is created on first use, and again after a
        // shutdown, with the StdSchedulerFactory default settings.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
        }
        return scheduler;
    }

    /**
     * 读取所有的JOB,并添加
     * 
     * @throws JxException
     * 
     */
    protected void addAllJob() throws JxException {
        JboSetIFace js = JboUtil.getJboSet("jxcrontask");
        // Any other set type schedules nothing and throws no exception.
        if (!(js instanceof JxcrontaskSet)) {
            LOG.warn("jxcrontask is wrong,please implments JxcrontaskSet." + js.getClass().getName());
            return;
        }

        JxcrontaskSet jboset = (JxcrontaskSet) js;
        List<JboIFace> list = jboset.getActiveList();
        // An empty list just runs the loop zero times.
        if (list == null) {
            LOG.info("Not found cron task .");
            return;
        }
        // 逐个读取以激活的任务, 并添加到调度中
        int size = list.size();
        for (int i = 0; i < size; i++) {
            JboIFace jbo = list.get(i);

            // Scheduling errors are caught inside addJob(key, plan, jobClass), so one bad record
            // does not stop the rest.
            addJob(jbo);
        }

    }

    /**
     * 将此任务添加到JOB中。
     * 
     * @param jbo
     * @throws JxException
     */
    protected void addJob(JboIFace jbo) throws JxException {

        String plan = jbo.getString("TASKPLAN");
        if (StrUtil.isNull(plan)) {
            LOG.debug("没有执行计划，无法添加计划。" + jbo.getJboName() + "=" + jbo.getUidValue());
            return;
        }
        String className = jbo.getString("CLASSNAME");
        if (StrUtil.isNull(className)) {
            LOG.debug("没有执行类，无法添加计划。" + jbo.getJboName() + "=" + jbo.getUidValue());
            return;
        }
        // The key comes from the record itself. activeJobById builds its delete key with
        // getJobKey, so the two must agree for a deactivated task to be removed.
        JobKey key = ((Jxcrontask) jbo).getJobKey();

        Object obj = BundleUtil.getService(className);
        if (obj instanceof Job) {
            // Quartz creates a new instance of this class for each run, so the state of the
            // registered service object is not used.
            Class<? extends Job> jobClass = ((Job) obj).getClass();
            addJob(key, plan, jobClass);
        } else {
            LOG.info("load job failed. " + className);
        }

    }

    /**
     * 切换任务的激活状态，返回 YES、NO 或 failed
     * 
     * @throws JxException
     */
    public String activeJobById(String jxcrontaskid) throws JxException {
        String active = "";

        // Unlike addAllJob, this cast is not checked, so a set of another type throws
        // ClassCastException.
        JxcrontaskSet jboset = (JxcrontaskSet) JboUtil.getJboSet("jxcrontask");
        JboIFace jbo = jboset.queryJbo(jxcrontaskid);
        if (jbo == null) {
            LOG.warn("激活任务失败：" + jxcrontaskid);
            return "failed";
        }
        // If the task is active it is set to 0, removed and "NO" is returned; otherwise it is set
        // to 1, scheduled and "YES" is returned. The flag is saved only by the commit below, after
        // the scheduler has already changed.
        if (jbo.getBoolean("active")) {
            // 活跃->置为不活跃，取消任务调度。
            jbo.setObject("active", 0);

            JobKey key = this.getJobKey(jxcrontaskid, jbo.getString("crontaskname"));
            delJob(key);
            active = "NO";
        } else {
            // 置为活跃，准备调度
            jbo.setObject("active", 1);
            // This may skip the task quietly when its plan or class is missing, and "YES" is still
            // returned and committed.
            addJob(jbo);
            active = "YES";
        }
        jboset.commit();
        return active;
    }

    public void delJob(JobKey key) {
        try {
            // Deleting a key that is not scheduled returns false rather than throwing, so
            // deactivating an unscheduled task is harmless.
            getScheduler().deleteJob(key);
        } catch (SchedulerException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    protected void addJob(JobKey key, String plan, Class<? extends Job> jobClass) {
        if (jobClass != null) {
            try {

                JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(key).build();

                // 按照执行计划（cron表达式）触发
                // An invalid cron expression throws here. It is caught below and logged, and the
                // job is left unscheduled.
                CronScheduleBuilder cron = CronScheduleBuilder.cronSchedule(plan);

                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(TRIGGER_PR + key.toString()).withSchedule(cron).build();

                // Tell quartz to schedule the job using our trigger
                getScheduler().scheduleJob(jobDetail, trigger);
                // scheduleJob has already computed the trigger's first fire time. A key that is
                // already scheduled throws ObjectAlreadyExistsException instead, which is caught
                // below.
                LOG.debug(key.toString() + " 将在 " + trigger.getNextFireTime() + " 运行...\r\n");

            } catch (Exception e) {
                LOG.error(key.toString() + " ERROR:" + e.getMessage(), e);
            }
        }
    }

    public void executeJobOnce(String classname) {
        if (!StrUtil.isNull(classname)) {
            Object obj = BundleUtil.getService(classname);
            if (obj != null) {
                if (obj instanceof Job) {
                    // 立即执行一次
                    try {
                        // Both the job and the trigger use the fixed name "SimpleJob". With no
                        // start time and the default simple schedule (repeat count 0), the trigger
                        // fires once, straight away.
                        JobDetail job = JobBuilder.newJob(((Job) obj).getClass()).withIdentity("SimpleJob").build();

                        Trigger trigger = TriggerBuilder.newTrigger().withIdentity("SimpleJob").withSchedule(SimpleScheduleBuilder.simpleSchedule()).build();

                        // Tell quartz to schedule the job using our trigger
                        ScheduleManager.getScheduler().scheduleJob(job, trigger);
                        // Starts a scheduler still in standby, for example when JOB_START or
                        // job.schedule.stop stopped startInstance, so the one-off run still
                        // happens.
                        if (scheduler != null && scheduler.isInStandbyMode()) {
                            scheduler.start();
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }

        }
    }

    /**
     * For example, ("42", null) gives name "id42" and group "g42", and ("42", "backup") gives
     * "id42" in "backup". A null or empty name gives null.
     */
    public JobKey getJobKey(String name, String group) {
        if (StrUtil.isNull(name)) {
            return null;
        }

        if (StrUtil.isNull(group)) {
            group = "g" + name;
        }
        return JobKey.jobKey("id" + name, group);
    }

    /**
     * 启动实例
     * 
     * @throws JxException
     */
    public void startInstance() throws JxException {

        // A second switch besides JOB_START: "true" in any letter case skips both loading and
        // starting.
        String stop = System.getProperty("job.schedule.stop", "false");
        if (!"true".equalsIgnoreCase(stop)) {

            // Jobs are added while the scheduler is still in standby. A JxException from loading
            // propagates, and the scheduler is then not started.
            this.addAllJob();
            try {
                getScheduler().start();
            } catch (SchedulerException e) {
                LOG.error(e.getMessage(), e);
            }
        }

    }

    /**
     * 关闭实例
     * 
     * @throws SchedulerException
     */
    public void shutdownInstance() throws SchedulerException {

        try {
            // getScheduler creates a scheduler if none exists yet or the last one is shut down, so
            // this may create one only to shut it down.
            getScheduler().shutdown();
        } catch (SchedulerException e) {
            // Errors are logged, not rethrown, despite the throws clause.
            LOG.error(e.getMessage(), e);
        }
    }
}
