/*
 * Runs scheduled jobs by class name. onStartJob reads the "Class" extra, builds that class through
 * a no-argument constructor, wires it to this service and starts it. A job that reports ongoing
 * work stays in the static runningJobs map under its job id until finishJob or stopJob removes it.
 * Every access to the map is synchronized on the map itself.
 */
package ru.lanmezo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.BaseBundle;
import android.os.Build;
import android.util.SparseArray;

import java.lang.reflect.Constructor;

public class JobDispatcher extends JobService
{
	static SparseArray runningJobs = new SparseArray();
	static ScheduledJob getJob(int jobId)
	{
		synchronized(runningJobs)
		{
			return (ScheduledJob)runningJobs.get(jobId);
		}
	}
	static void stopJob(int jobId)
	{
		ScheduledJob job;
		synchronized(runningJobs)
		{
			job = (ScheduledJob)runningJobs.get(jobId);
			if(job == null)
				return;
			runningJobs.remove(jobId);
		}
		// The job's stop hook runs outside the lock.
		job.onStopJob();
	}
	public void finishJob(JobParameters params, boolean needsReschedule)
	{
		synchronized(runningJobs)
		{
			runningJobs.remove(params.getJobId());
		}
		jobFinished(params, needsReschedule);
	}
	@Override
	public boolean onStartJob(JobParameters params)
	{
		// Before Android N the job is reported as done without running.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;
		BaseBundle bundle = params.getExtras();
		try
		{
			String jobClass = bundle.getString("Class");
			if(jobClass == null)
				return false;
			Class<?> c = Class.forName(jobClass);
			for(Constructor<?> ctor : c.getDeclaredConstructors())
			{
				if(ctor.getGenericParameterTypes().length == 0)
				{
					ctor.setAccessible(true);
					ScheduledJob job = (ScheduledJob)ctor.newInstance((Object[])null);
					job.setContext(this);
					job.setJobDispatcher(this);
					job.setJobParameters(params);
					boolean result = job.onStartJob();
					// Only a job that keeps working after returning is tracked.
					if(result)
						synchronized(runningJobs)
						{
							runningJobs.append(params.getJobId(), job);
						}
					return result;
				}
			}
		}
		catch (Exception e)
		{
			Utils.logError(e);
		}
		return false;
	}
	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}
}
