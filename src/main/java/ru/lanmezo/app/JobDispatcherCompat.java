/*
 * Runs deferred jobs inside a background Service: an "ADD_JOB" intent places a job in pendingJobs
 * under its id with a due time, and processJobs later creates the job from its class name, starts
 * it, and keeps it in runningJobs if it reports ongoing work. processJobs is the central pass:
 * while the network is up it starts every due job, then arms one alarm for the earliest remaining
 * job, and either saves pending jobs under the "JOBS" preference or clears it and stops the
 * service. onCreate reloads saved jobs, and any connectivity broadcast reruns processJobs. Jobs
 * report back through finishJob, which can requeue them with a growing delay, and both maps are
 * guarded by the pendingJobs lock.
 */
package ru.lanmezo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.SparseArray;


import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.Vector;

import org.json.JSONObject;

public class JobDispatcherCompat extends Service {

    /**
     * Created on first use in processJobs and then reused, so cancel can clear the previously
     * armed alarm before a new one is set.
     */
    PendingIntent alarmIntent;
    AlarmManager alarmManager;

    /**
     * JobList and JobEntry are the form written to preferences through ConfigStore; JobEntry
     * carries the id, which a PendingJob only has as its map key.
     */
    static class JobList implements Serializable {
        JobEntry jobs[];
    }

    static class JobEntry implements Serializable {
        int jobId;
        long time;
        String jobClass;
        Bundle args;
    }

    static class PendingJob {
        long time;
        String jobClass;
        Bundle args;
    }

    /**
     * pendingJobs maps job id to a PendingJob waiting for its time; runningJobs maps id to a
     * ScheduledJob whose onStartJob returned true. Both are read and changed only under the
     * pendingJobs lock.
     */
    final SparseArray pendingJobs = new SparseArray();
    final SparseArray runningJobs = new SparseArray();

    /**
     * Any connectivity change reruns processJobs, so jobs held back while offline start once the
     * network returns.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processJobs();
        }
    };

    /**
     * Ignores ids that are not running, such as a job already displaced by a replace in
     * onStartCommand. With retryJob set, the job is queued again under the same id, with its retry
     * count kept in its args under ".RETRY".
     */
    public synchronized void finishJob(int jobId, boolean retryJob) {
        ScheduledJob job;
        synchronized (pendingJobs) {
            job = (ScheduledJob) runningJobs.get(jobId);
            if (job == null)
                return;
            runningJobs.remove(jobId);
        }
        int retry = 0;
        if (retryJob) {
            Bundle args = job.getArgs();
            if (args != null)
                retry = args.getInt(".RETRY");
            retry++;
            if (args == null)
                args = new Bundle();
            args.putInt(".RETRY", retry);

            // delay grows with the square of the retry count
            PendingJob nj = new PendingJob();
            nj.jobClass = job.getClass().getName();
            nj.args = args;
            // Worked delays: retry 1 gives 30 s, retry 2 gives 120 s, retry 3 gives 270 s.
            nj.time = System.currentTimeMillis() + 30000L * retry * retry;
            synchronized (pendingJobs) {
                pendingJobs.put(jobId, nj);
            }
        }
        // Called even without a retry so the alarm, the saved list and the decision to stop the
        // service reflect the job leaving runningJobs.
        processJobs();
    }

    /**
     * Returns false after stopping the service when nothing is pending or running, and true
     * otherwise; onStartCommand turns this into START_NOT_STICKY or START_STICKY.
     */
    synchronized boolean processJobs() {
        if (Utils.isNetworkAvailable(this)) {
            // Each iteration removes one due job under the lock and starts it outside the lock,
            // repeating until no due job is left.
            while (true) {
                PendingJob job = null;
                int id = 0;
                synchronized (pendingJobs) {
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < pendingJobs.size(); i++) {
                        PendingJob pj = (PendingJob) pendingJobs.valueAt(i);
                        if (pj == null || pj.time <= now) {
                            id = pendingJobs.keyAt(i);
                            pendingJobs.removeAt(i--);
                            job = pj;
                            break;
                        }
                    }
                }
                if (job == null)
                    break;
                try {
                    // Only the first declared constructor with no parameters is used, and it is
                    // made accessible so non-public job classes can be built. A class of another
                    // type throws, and any exception is printed without stopping the loop for the
                    // remaining jobs.
                    Constructor[] constructors = Class.forName(job.jobClass).getDeclaredConstructors();
                    for (Constructor constructor : constructors) {
                        Type[] types = constructor.getGenericParameterTypes();
                        if (types.length == 0) {
                            constructor.setAccessible(true);
                            Object value = constructor.newInstance();
                            if (value instanceof ScheduledJob) {
                                ScheduledJob schedJob = (ScheduledJob) value;
                                schedJob.setContext(this);
                                schedJob.setArgs(job.args);
                                schedJob.setJobId(id);
                                // A true result means the job keeps working and will call
                                // finishJob later; on false it is neither running nor pending any
                                // more.
                                if (schedJob.onStartJob()) {
                                    synchronized (pendingJobs) {
                                        runningJobs.append(id, schedJob);
                                    }
                                }
                            } else {
                                throw new Exception("Bad job class "+job.jobClass);
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Finds the earliest due time among the jobs still pending; Long.MAX_VALUE means none are
        // left.
        long nearest = Long.MAX_VALUE;
        synchronized (pendingJobs) {
            for (int i = 0; i < pendingJobs.size(); i++) {
                PendingJob job = (PendingJob) pendingJobs.valueAt(i);
                if (job.time < nearest) {
                    nearest = job.time;
                }
            }
        }
        // Cancelling first keeps at most one alarm armed at a time.
        if (alarmIntent != null)
            alarmManager.cancel(alarmIntent);
        if (nearest < Long.MAX_VALUE) {
            // The wait is at least one second. When offline, anything due within 30 minutes waits
            // 30 minutes, since the connectivity receiver reruns processJobs earlier if the
            // network comes back. Example: a job due in 5 s while offline gets an alarm 30 minutes
            // ahead.
            long t = nearest - System.currentTimeMillis();
            if (t < 1000L)
                t = 1000L;
            if (t < 30 * 60 * 1000L && !Utils.isNetworkAvailable(this))
                t = 30 * 60 * 1000L;
            if (alarmIntent == null) {
                // The intent carries no action, so when the alarm fires onStartCommand only runs
                // processJobs.
                alarmIntent = PendingIntent.getService(this, 0, new Intent(this, JobDispatcherCompat.class), App.getPendingIntentFlags());
            }
            // AlarmManager.RTC does not wake a sleeping device; the alarm is delivered when the
            // device next wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + t, alarmIntent);
        }
        if (pendingJobs.size() == 0 && runningJobs.size() == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("JOBS");
            editor.apply();
            stopSelf();
            return false;
        } else {
            // Only pending jobs are saved; running jobs are not written to the "JOBS" list.
            Vector items = new Vector();
            synchronized (pendingJobs) {
                for (int i = 0; i < pendingJobs.size(); i++) {
                    PendingJob job = (PendingJob) pendingJobs.valueAt(i);
                    JobEntry item = new JobEntry();
                    item.jobId = pendingJobs.keyAt(i);
                    item.args = job.args;
                    item.jobClass = job.jobClass;
                    item.time = job.time;
                    items.add(item);
                }
            }
            JobList list = new JobList();
            list.jobs = (JobEntry[]) items.toArray(new JobEntry[items.size()]);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("JOBS", ConfigStore.save(list));
            editor.apply();
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores jobs saved by an earlier run, keeping their ids and absolute due times; a parse
        // failure is logged and leaves pendingJobs empty.
        String json = sharedPreferences.getString("JOBS", null);
        if (json != null) {
            JobList list = new JobList();
            try {
                ConfigStore.update(list, new JSONObject(json));
                if (list.jobs != null) {
                    synchronized (pendingJobs) {
                        for (JobEntry item : list.jobs) {
                            PendingJob job = new PendingJob();
                            job.time = item.time;
                            job.jobClass = item.jobClass;
                            job.args = item.args;
                            pendingJobs.put(item.jobId, job);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.logError(e);
            }
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent startIntent, int flags, int startId) {
        // A sticky restart by the system can deliver a null intent; that case skips adding and
        // just runs processJobs.
        String action = startIntent != null ? startIntent.getAction() : null;
        if ("ADD_JOB".equals(action)) {
            PendingJob job = new PendingJob();
            job.jobClass = startIntent.getStringExtra("Class");
            // "time" is a delay in seconds from now; for example 60 makes the job due one minute
            // after this call.
            int time = startIntent.getIntExtra("time", 0);
            Utils.log("Start", job.jobClass, time);
            job.time = time * 1000L + System.currentTimeMillis();
            job.args = startIntent.getBundleExtra("args");
            int index = startIntent.getIntExtra("ID", 0);

            ScheduledJob scheduledJob = null;
            synchronized (pendingJobs) {
                // With "replace", any pending entry is dropped and a running job with the same id
                // is detached here and told to stop after the lock is released. Without it, an id
                // already pending or running is ignored and the method returns at once without
                // running processJobs.
                if (startIntent.getBooleanExtra("replace", false)) {
                    pendingJobs.remove(index);
                    scheduledJob = (ScheduledJob) runningJobs.get(index);
                    if (scheduledJob != null) {
                        runningJobs.remove(index);
                    }
                } else {
                    int p = pendingJobs.indexOfKey(index);
                    if (p >= 0) {
                        return START_NOT_STICKY;
                    } else {
                        p = runningJobs.indexOfKey(index);
                        if (p >= 0) {
                            return START_NOT_STICKY;
                        }
                    }
                }
                pendingJobs.append(index, job);
            }
            if (scheduledJob != null) {
                scheduledJob.onStopJob();
            }
        }
        // START_STICKY asks the system to restart the service while jobs remain.
        if (processJobs()) {
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

}
