/*
 * Holds the scheduled-task records and filters them by their Active flag. Each list method sets a
 * where clause on the set's query info and then runs queryAll, so the result depends on the clause
 * set just before.
 */
package com.dallera.job.schedule;

import com.dallera.jbo.JboIFace;
import com.dallera.jbo.util.JxException;
import com.dallera.job.Activator;
import com.dallera.osgi.framework.jbo.OsgiJboSet;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * 定时任务集合.
 * 
 */
public class JxcrontaskSet extends OsgiJboSet {
  private static final long serialVersionUID = 1L;

  protected JboIFace getJboInstance() throws JxException {
    // The new record is stored as currentJbo before it is returned.
    this.currentJbo = new Jxcrontask(this);
    return this.currentJbo;
  }

  /** 查找启用的任务列表 */
  public List<JboIFace> getActiveList() throws JxException {
    // Active = 1 selects enabled tasks; the inactive list uses Active = 0.
    getQueryInfo().setWhereCause("Active = 1");
    return this.queryAll();
  }

  /** 查找未启用的任务列表 */
  public List<JboIFace> getInactiveList() throws JxException {
    getQueryInfo().setWhereCause("Active = 0");
    return this.queryAll();
  }

  /** 返回bundle */
  public Bundle getBundle() {
    return Activator.getBundle();
  }
}
