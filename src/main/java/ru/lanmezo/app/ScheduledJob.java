/*
 * Base class for background jobs, and also the entry point for scheduling them. schedule maps a
 * tag to a stable id. From API level COMPAT_VERSION up it submits a persisted, network-requiring
 * JobScheduler job aimed at JobDispatcher; below that it sends an "ADD_JOB" intent to
 * JobDispatcherCompat. The dispatcher builds the subclass, injects context, args or job parameters
 * and id through the package setters, then calls onStartJob, and the subclass calls finished when
 * done. The argument getters read JobParameters extras on newer versions and the Bundle on older
 * ones, which is why args are converted to and from PersistableBundle.
 */
package ru.lanmezo.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ScheduledJob {

    /**
     * Caches tag-to-id; because the id is the tag's hashCode, the same tag yields the same id in
     * every process.
     */
    static private Map<String,Integer> jobIds = new HashMap<>();

    private Context context;
    private Bundle args;
    private int jobId;
    private JobParameters jobParameters;
    private JobDispatcher jobDispatcher;

    /**
     * API level at or above which the JobScheduler path is taken in schedule, finished and the
     * argument getters.
     */
    static final int COMPAT_VERSION = 24;

    /**
     * In JobDispatcherCompat, returning true keeps the job in runningJobs until finished is
     * called; returning false drops it straight away.
     */
    public abstract boolean onStartJob();

    /**
     * JobDispatcherCompat calls this when a replace displaces the running job and ignores the
     * result.
     */
    public boolean onStopJob() { return false; }

    /**
     * Copies only Integer, Long, String and nested Bundle values, recursively; any other value
     * type is dropped, so on the JobScheduler path only these argument types reach the job.
     */
    private static void copyToPersistable(Bundle bundle, PersistableBundle persistableBundle) {
        for (String k : bundle.keySet()) {
            Object value = bundle.get(k);
            if (value instanceof Integer) {
                persistableBundle.putInt(k, (Integer) value);
            } else if (value instanceof Long) {
                persistableBundle.putLong(k, (Long) value);
            } else if (value instanceof String) {
                persistableBundle.putString(k, value.toString());
            } else if (value instanceof Bundle) {
                PersistableBundle b = new PersistableBundle();
                copyToPersistable((Bundle) value, b);
                persistableBundle.putPersistableBundle(k, b);
            }
        }
    }

    /**
     * Reverse of copyToPersistable for the same four value kinds, with nested PersistableBundles
     * becoming Bundles.
     */
    private static void copyToBundle(PersistableBundle persistableBundle, Bundle bundle) {
        for (String k : persistableBundle.keySet()) {
            Object value = persistableBundle.get(k);
            if (value instanceof Integer) {
                bundle.putInt(k, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(k, (Long) value);
            } else if (value instanceof String) {
                bundle.putString(k, value.toString());
            } else if (value instanceof PersistableBundle) {
                Bundle b = new Bundle();
                copyToBundle((PersistableBundle) value, b);
                bundle.putBundle(k, b);
            }
        }
    }

    void setArgs(Bundle bundle) {
        args = bundle;
    }

    void setContext(Context ctx) {
        context = ctx;
    }

    void setJobId(int value) {
        jobId = value;
    }

    /**
     * Reports completion to the dispatcher that started the job. On the older path the context
     * must be the JobDispatcherCompat instance that set it, where retry requeues the job with a
     * growing delay.
     */
    protected void finished(boolean retry) {
        if (Build.VERSION.SDK_INT >= COMPAT_VERSION) {
            jobDispatcher.finishJob(jobParameters, retry);
        } else {
            JobDispatcherCompat jdc = (JobDispatcherCompat) context;
            jdc.finishJob(jobId, retry);
        }
    }

    void setJobParameters(JobParameters parameters) {
        jobParameters = parameters;
    }

    void setJobDispatcher(JobDispatcher jobDispatcher) {
        this.jobDispatcher = jobDispatcher;
    }

    Context getContext() {
        return context;
    }

    String getString(int index) {
        return getContext().getString(index);
    }

    /**
     * On the JobScheduler path the extras also hold "Class", the job's class name, alongside the
     * copied args.
     */
    String getString(String key) {
        if (Build.VERSION.SDK_INT >= COMPAT_VERSION) {
            return jobParameters.getExtras().getString(key);
        } else {
            return args != null ? args.getString(key) : null;
        }
    }

    Bundle getBundle(String key) {
        if (Build.VERSION.SDK_INT >= COMPAT_VERSION) {
            PersistableBundle b = jobParameters.getExtras().getPersistableBundle(key);
            if (b == null)
                return null;
            Bundle b2 = new Bundle();
            copyToBundle(b, b2);
            return b2;
        } else {
            return args != null ? args.getBundle(key) : null;
        }
    }

    Bundle getArgs() {
        return args;
    }

    /**
     * Returns 0 when the key is absent on either path.
     */
    int getInt(String key) {
        if (Build.VERSION.SDK_INT >= COMPAT_VERSION) {
            return jobParameters.getExtras().getInt(key);
        } else {
            return args != null ? args.getInt(key, 0) : 0;
        }
    }

    public static void schedule(Context context, String tag, Class<? extends ScheduledJob> job, Bundle args) {
        schedule(context, tag, job, args, false, 0);
    }

    /**
     * time is a delay in seconds. With replace, a job with the same id is stopped and scheduled
     * again; without it, scheduling is skipped when that id is already running or pending. The
     * older path passes the same flags to JobDispatcherCompat, which applies the same rule.
     */
    public static void schedule(Context context, String tag, Class<? extends ScheduledJob> job, Bundle args, boolean replace, int time) {
        Integer id = jobIds.get(tag);
        if (id == null) {
            id = tag.hashCode();
            jobIds.put(tag, id);
        }
        if (Build.VERSION.SDK_INT >= COMPAT_VERSION) {
            try {
                JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // When JobDispatcher.getJob returns a job for this id, replace stops it, otherwise
                // this call does nothing.
                if (JobDispatcher.getJob(id) != null) {
                    if (replace)
                        JobDispatcher.stopJob(id);
                    else
                        return;
                }
                // A failure while listing pending jobs is printed and scheduling goes ahead.
                if (!replace) {
                    try {
                        boolean exist = false;
                        List<JobInfo> list = js.getAllPendingJobs();
                        for (JobInfo jobInfo : list) {
                            if (jobInfo.getId() == id) {
                                exist = true;
                                break;
                            }
                        }
                        if (exist)
                            return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PersistableBundle bundle = new PersistableBundle();
                // The class name travels in the extras so the dispatcher can build the job; args
                // are copied afterwards into the same bundle.
                bundle.putString("Class", job.getName());
                if (args != null)
                    copyToPersistable(args, bundle);
                JobInfo.Builder builder =
                        new JobInfo.Builder(id, new ComponentName(context.getPackageName(),
                                JobDispatcher.class.getName()));
                // Persisted jobs are kept across device reboots, and NETWORK_TYPE_ANY holds the
                // job until some network is available.
                builder.setPersisted(true);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setExtras(bundle);
                if (time > 0) {
                    builder.setMinimumLatency(time * 1000L);
                }
                // Throwing here sends a rejected schedule to the same logging catch as other
                // errors.
                if (js.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
                    throw new Exception("Schedule fail");
                }
            } catch (Exception e) {
                Utils.logError(e);
            }
        } else {
            // The extras use the same keys that JobDispatcherCompat.onStartCommand reads: "ID",
            // "Class", "time", "replace" and "args".
            Intent addIntent = new Intent(context, JobDispatcherCompat.class);
            addIntent.setAction("ADD_JOB");
            addIntent.putExtra("ID", id);
            addIntent.putExtra("Class", job.getName());
            addIntent.putExtra("time", time);
            addIntent.putExtra("replace", replace);
            if (args != null)
                addIntent.putExtra("args", args);
            context.startService(addIntent);
        }
    }
}
