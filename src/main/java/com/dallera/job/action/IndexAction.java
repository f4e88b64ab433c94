/*
 * Web action for the job scheduling page. Request values reach the fields through the setters.
 * active toggles one cron task record by id through ScheduleManager and keeps the new status for
 * the page. executeonce checks a job class name, looks it up as an OSGi service and runs it once
 * if it is a Quartz Job, putting an i18n message on the page. getJobStart and jobstatusConfig read
 * and store the JOB_START property that Activator checks at start-up. Every action returns SUCCESS
 * whatever the outcome.
 */
package com.dallera.job.action;

import com.dallera.jbo.util.JxException;
import com.dallera.job.Activator;
import com.dallera.job.main.ScheduleManager;
import com.dallera.osgi.framework.action.JxOsgiActionSupport;
import com.dallera.osgi.framework.util.BundleUtil;
import com.dallera.util.StrUtil;
import com.dallera.util.SysPropertyUtil;

import org.osgi.framework.Bundle;
import org.quartz.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调度任务的首页
 * 
 */
public class IndexAction extends JxOsgiActionSupport {
    private static final Logger LOG = LoggerFactory.getLogger(IndexAction.class);
    private static final long serialVersionUID = 1L;

    private String jxcrontaskid;
    private String activestatus;
    private String jobstatus;
    /** 任务执行的Job类 */
    private String classname;

    /**
     * 启动或暂停任务实例
     */
    public String active() {

        ScheduleManager sm = new ScheduleManager();
        try {
            // Becomes "YES", "NO" or "failed". On a JxException it keeps whatever value was bound
            // from the request, and the error is only logged.
            activestatus = sm.activeJobById(jxcrontaskid);
        } catch (JxException e) {
            LOG.error(e.getMessage(), e);
        }
        return SUCCESS;
    }

    public String executeonce() {
        if (StrUtil.isNull(classname)) {
            setMessage(getI18n("app.action.classIsNull"));
        } else {
            // Uses the same class-name lookup as ScheduleManager, so only classes registered as
            // services, such as the two registered in Activator, can be found.
            Object obj = BundleUtil.getService(classname);

            if (obj == null) {
                setMessage(getI18n("app.action.classNotFound"));
            } else if (obj instanceof Job) {
                ScheduleManager sm = new ScheduleManager();

                // executeJobOnce catches and logs its own scheduling errors, so this branch always
                // reports success.
                sm.executeJobOnce(classname);
                setMessage(getI18n("app.action.executeOneSuccess"));
            } else {
                setMessage(getI18n("app.action.classNotJob"));
            }
        }

        return SUCCESS;
    }

    public String getJobStart() {
        // Null when the property was never set; Activator treats that as jobs enabled.
        return System.getProperty(Activator.JOB_START);
    }

    public String jobstatusConfig() {
        // Stores the value under the key that Activator.initResource and getJobStart read. Nothing
        // here starts or stops the running scheduler.
        SysPropertyUtil.storeSystemProperties(Activator.JOB_START, jobstatus);

        return SUCCESS;
    }

    public String getJxcrontaskid() {
        return jxcrontaskid;
    }

    public void setJxcrontaskid(String jxcrontaskid) {
        this.jxcrontaskid = jxcrontaskid;
    }

    public String getActivestatus() {
        return activestatus;
    }

    public void setActivestatus(String activestatus) {
        this.activestatus = activestatus;
    }

    public Bundle getBundle() {
        // Null until the bundle's Activator has started.
        return Activator.getBundle();
    }

    public String getJobstatus() {
        return this.jobstatus;
    }

    public void setJobstatus(String jobstatus) {
        this.jobstatus = jobstatus;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }
}
