/*
 * Holds one scheduled-task record: it checks the cron plan before saving and reads live state for
 * it from the Quartz scheduler. Job and trigger keys come from the record's id and name, so the
 * status, next-time and last-time methods all look up the same trigger through ScheduleManager's
 * scheduler. Scheduler errors in these methods are logged and turned into fallback text instead of
 * being thrown.
 */
package com.dallera.job.schedule;

import com.dallera.jbo.JboSetIFace;
import com.dallera.jbo.util.JxException;
import com.dallera.job.main.ScheduleManager;
import com.dallera.osgi.framework.jbo.OsgiJbo;
import com.dallera.util.DateUtil;
import com.dallera.util.StrUtil;

import java.text.ParseException;

import org.quartz.CronExpression;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jxcrontask.
 * 
 */
public class Jxcrontask extends OsgiJbo {
  private static final Logger LOG = LoggerFactory.getLogger(Jxcrontask.class);
  private static final long serialVersionUID = 1L;

  public Jxcrontask(JboSetIFace jboset) throws JxException {
    super(jboset);
  }

  /** 保存前检查. */
  @Override
  public boolean save() throws JxException {
    String plan = getString("TASKPLAN");
    // Records marked for deletion skip validation, so a row with an empty or invalid plan can
    // still be removed.
    if (!isToBeDel()) {
      if (StrUtil.isNull(plan)) {
        throw new JxException(getI18n("cron.task.taskplan.input"));
      }

      // 表达式校验
      try {
        // Building the expression parses it and throws ParseException on bad syntax; the object
        // itself is discarded.
        new CronExpression(plan);
      } catch (ParseException e) {
        throw new JxException(getI18n("cron.task.taskplan.invalid"));
      }
    }
    return super.save();
  }

  /** 返回JobKey. */
  public JobKey getJobKey() throws JxException {
    String name = "id" + getString("JXCRONTASKID");
    String group = getString("CRONTASKNAME");
    // If the task name is empty, the group falls back to "g" plus the id, e.g. id 5 with no name
    // gives job name "id5" in group "g5".
    if (StrUtil.isNull(group)) {
      group = "g" + getString("JXCRONTASKID");
    }
    return JobKey.jobKey(name, group);
  }

  /** 返回trigger key. */
  public TriggerKey getTriggerKey() throws JxException {
    JobKey key = getJobKey();
    // The trigger name is the prefix joined to the job key's string form, so changing the task
    // name changes which trigger is looked up.
    return new TriggerKey(ScheduleManager.TRIGGER_PR + key.toString());
  }

  /** 返回任务状态. */
  public String getStatus() throws JxException {
    try {
      Trigger.TriggerState state = ScheduleManager.getScheduler().getTriggerState(getTriggerKey());
      // The lowercased state name picks the message key, e.g. NORMAL becomes cron.status.normal.
      return getI18n("cron.status." + state.name().toLowerCase());
    } catch (SchedulerException e) {
      LOG.info(e.getMessage());
      return getI18n("cron.status.unkonw");
    }
  }

  /** 返回下次执行时间. */
  public String getNexttime() throws JxException {
    try {
      Trigger trigger = ScheduleManager.getScheduler().getTrigger(getTriggerKey());
      // No trigger under this key means the task is not scheduled, so an empty string is returned.
      if (trigger == null) {
        return "";
      } else {
        return DateUtil.dateTimeToString(trigger.getNextFireTime());
      }
    } catch (SchedulerException e) {
      LOG.info(e.getMessage());
      return "";
    }
  }

  /** 返回上次执行时间. */
  public String getLasttime() throws JxException {
    try {
      Trigger trigger = ScheduleManager.getScheduler().getTrigger(getTriggerKey());
      if (trigger == null) {
        return "";
      } else {
        return DateUtil.dateTimeToString(trigger.getPreviousFireTime());
      }
    } catch (SchedulerException e) {
      LOG.info(e.getMessage());
      return "";
    }
  }
}
