/*
 * A Quartz Job that logs its key, the time and its next fire time on each run. Activator registers
 * it as a service so that it can be scheduled or run once by class name.
 */
package com.dallera.job.main;

import com.dallera.util.DateUtil;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {

        // For a one-shot trigger such as the one executeJobOnce builds, Quartz reports no next
        // fire time here.
        String nextTime = DateUtil.dateTimeToString(context.getNextFireTime());
        String time = DateUtil.dateTimeToString(null);

        JobKey key = context.getJobDetail().getKey();
        // Name comes before group, the reverse of JobKey.toString(): name "id42" in group "backup"
        // logs as "id42.backup".
        String name = key.getName() + "." + key.getGroup();
        LOG.info("Name=" + name + ",Time=" + time + ",nextTime=" + nextTime);
    }
}
