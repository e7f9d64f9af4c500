package com.atlassian.quartz.jobs;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** Stand-in for the host's base of scheduled jobs. */
public abstract class AbstractJob implements Job {
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    doExecute(context);
  }

  public abstract void doExecute(JobExecutionContext context) throws JobExecutionException;
}
