/*
 * A Quartz Job whose execute does nothing; Activator registers it as a service.
 */
package com.dallera.job.main;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduleJob implements Job {
    public void execute(JobExecutionContext context) throws JobExecutionException {
    }
}
