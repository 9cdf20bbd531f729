/*
 * Exercises the background machinery of the app against a CarServer: job scheduling and dispatch
 * (including the pre-N compat dispatcher), the state poll, re-authentication, caps refresh, push
 * registration, commands over the Internet, notifications and their actions, the permanent
 * notification, the widget and upload progress. setUp seeds car 0 from a server car so every test
 * starts logged in. pending and runJob find a scheduled job by its "Class" extra and start it the
 * way the system would, posted and broadcast search what Robolectric recorded, and server.on
 * replaces a server endpoint's reply to force error paths. Waits use TestEnv.idleUntil because
 * replies arrive asynchronously.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import ru.lanmezo.stub.CarServer;

/** Background work: jobs, state poll, commands over the Internet, notifications, widget. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Robolectric's application for this test, used to schedule jobs and read started services and
     * broadcasts.
     */
    Application app = RuntimeEnvironment.getApplication();
    CarServer server;
    CarServer.Car car;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        // This server car is named "demo" here, and seed stores it as car 0.
        car = server.addCar("demo", "secret");
        seed(0, car);
    }

    /** the car logged in, as the key reply leaves it */
    static void seed(int id, CarServer.Car c) throws Exception {
        CarState state = CarState.create(id);
        // Each JSON is rebuilt from its string, so adding key, auth, deviceid and login changes a
        // copy and never the server's car.
        ConfigStore.update(state, new JSONObject(c.info.toString()).put("key", c.key).put("auth", c.auth)
                .put("deviceid", c.deviceid).put("login", c.login));
        ConfigStore.update(state, new JSONObject(c.state.toString()));
        // The whole caps reply is merged, then its nested "caps" object on its own, so that
        // object's fields also land at the top level of the car config.
        ConfigStore.update(state, new JSONObject(c.caps.toString()));
        ConfigStore.update(state, c.caps.getJSONObject("caps"));
        SettingsStore.get().setIds(new int[]{id});
    }

    static JobInfo pending(Class<?> job) {
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo info : js.getAllPendingJobs()) {
            // Matches on the class name stored in the job's "Class" extra and returns the first
            // match, or null when none is pending.
            if (job.getName().equals(info.getExtras().getString("Class")))
                return info;
        }
        return null;
    }

    /** starts the pending job of this class as the system does */
    static JobDispatcher runJob(Class<?> job) throws Exception {
        JobInfo info = pending(job);
        assertNotNull(job.getSimpleName() + " not scheduled", info);
        // Cancelling first takes the job out of the pending list, so a later pending check for the
        // same class only finds a job the run scheduled again.
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancel(info.getId());
        // JobParameters has no public constructor, so reflection builds one carrying only the
        // pending job's id and extras, with nulls and false for the rest.
        JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, Network.class)
                .newInstance(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null);
        JobDispatcher dispatcher = Robolectric.setupService(JobDispatcher.class);
        dispatcher.onStartJob(params);
        return dispatcher;
    }

    static android.app.Notification posted(String text) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns the first posted notification whose text contains the given text; one without
        // EXTRA_TEXT never matches.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (t != null && t.toString().contains(text))
                return n;
        }
        return null;
    }

    boolean broadcast(String action) {
        // Scans every broadcast sent since the test began, so an action sent earlier still counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()))
                return true;
        }
        return false;
    }

    // the JobScheduler path; the dispatcher runs the class the job names
    @Test
    public void jobIsScheduledAndDispatched() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("ID", 0);
        // The final 60 is in seconds: the pending job shows a minimum latency of 60 × 1000 = 60000
        // ms.
        ScheduledJob.schedule(app, "t", UpdateDelayJob.class, extras, true, 60);
        JobInfo info = pending(UpdateDelayJob.class);
        assertEquals(60000, info.getMinLatencyMillis());
        assertEquals(0, info.getExtras().getInt("ID"));
        runJob(UpdateDelayJob.class);
        // Running UpdateDelayJob must leave an UpdateJob pending.
        assertNotNull(pending(UpdateJob.class));
    }

    // after a restart the jobs are asked for in another order while the system still holds the earlier ones
    @Test
    public void jobIdsOutliveARestart() throws Exception {
        // Emptying ScheduledJob's jobIds before each schedule makes both calls start with no ids
        // in memory; both jobs must still be pending afterwards.
        TestEnv.clearStatic("ScheduledJob", "jobIds");
        CapsJob.shedule(app, 0, false, null);
        TestEnv.clearStatic("ScheduledJob", "jobIds");
        UpdateJob.schedule(app, 0, false, false);
        assertNotNull(pending(UpdateJob.class));
        assertNotNull(pending(CapsJob.class));
    }

    // before Android N the compat dispatcher keeps the jobs (prefs "JOBS", AlarmManager); a failed job
    // comes back after 30 s x retries²
    @Test
    public void compatDispatcherKeepsJobsAndRetries() throws Exception {
        // SDK_INT 23 sends scheduling through JobDispatcherCompat, and the finally block sets it
        // back to 35 even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            // Every caps request now gets an error reply, so the job fails and is rescheduled.
            server.on("caps", (c, r) -> new JSONObject().put("error", "Busy"));
            Bundle extras = new Bundle();
            extras.putInt("ID", 0);
            ScheduledJob.schedule(app, "Caps0", CapsJob.class, extras, true, 0);
            Intent add = shadowOf(app).getNextStartedService();
            assertEquals("ADD_JOB", add.getAction());
            long start = System.currentTimeMillis();
            Robolectric.buildService(JobDispatcherCompat.class, add).create().startCommand(0, 1);
            // The wait ends when the stored "JOBS" JSON first contains ".RETRY", meaning the
            // failed job was saved back with a retry.
            TestEnv.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("JOBS", "").contains(".RETRY"));
            JSONObject job = new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("JOBS", ""))
                    .getJSONArray("jobs").getJSONObject(0);
            assertEquals(CapsJob.class.getName(), job.getString("jobClass"));
            // After the first failure the retry count is 1, so 30 s × 1² puts the job 30000 ms
            // after the failure; the window up to start + 60000 leaves time for the job to run.
            assertTrue(job.getLong("time") >= start + 30000 && job.getLong("time") < start + 60000);
            assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    // the poll applies the server's state, feeds the notifications and tells the screens
    @Test
    public void statePoll() throws Exception {
        // guard_mode_time is set to now, so the state looks like a fresh change.
        car.state.put("guard", true).put("guard_mode", 2).put("guard_mode_time", System.currentTimeMillis());
        UpdateJob.schedule(app, 0, true, false);
        // isRefresh turns true when the job is scheduled and is waited back to false once the poll
        // ends.
        assertTrue(UpdateJob.isRefresh(0));
        runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> !UpdateJob.isRefresh(0));
        assertTrue(CarState.get(0).isGuard());
        assertEquals(car.key, server.last("state").getString("skey"));
        TestEnv.idleUntil(() -> broadcast(BroadcastActions.ACTION_STATE));
        TestEnv.idleUntil(() -> posted(app.getString(R.string.car_guard_mode_2)) != null);
    }

    // the poll's error path and re-authentication: a rejected key ends the poll with "Auth error" and re-authenticates with "auth"
    @Test
    public void authErrorLeadsToReauth() throws Exception {
        // With the stale key, the state request is rejected by the server.
        CarState.get(0).setKey("stale");
        UpdateJob.schedule(app, 0, true, false);
        runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> !UpdateJob.isRefresh(0));
        TestEnv.idleUntil(() -> broadcast(BroadcastActions.ACTION_ERROR));
        // The rejected poll must have scheduled an AuthJob; runJob fails if none is pending.
        runJob(AuthJob.class);
        // A pending UpdateJob shows that re-authentication scheduled the poll again, since runJob
        // had cancelled the earlier one.
        TestEnv.idleUntil(() -> pending(UpdateJob.class) != null);
        assertEquals(car.key, CarState.get(0).getKey());
        assertEquals(car.auth, server.last("key").getString("auth"));
    }

    // a caps refresh merges the reply into the car
    @Test
    public void capsRefresh() throws Exception {
        // Only the server's info changes; the car's name locally changes only if the caps job
        // merges that info.
        car.info.put("name", "Renamed");
        CapsJob.shedule(app, 0, true, null);
        runJob(CapsJob.class);
        TestEnv.idleUntil(() -> "Renamed".equals(CarState.get(0).getName()));
    }

    // registration sends the Firebase token with the cars' keys
    @Test
    public void pushRegistration() throws Exception {
        FirebaseInstanceId.getInstance().setToken("token-1");
        RegisterJob.schedule(app);
        runJob(RegisterJob.class);
        TestEnv.idleUntil(() -> car.tokens.contains("token-1"));
        // After registration the stored gcm_time is expected to be later than the current time.
        TestEnv.idleUntil(() -> SettingsStore.get().getGcm_time() > System.currentTimeMillis());
    }

    // a command over the Internet; "done" is applied when the server says result 0
    @Test
    public void commandOverInternet() throws Exception {
        SendCommandFragment.send(app, 0, 1, null);
        // send queues command 1 for car 0 and starts CommandService; the service is then built
        // from that start intent.
        assertTrue(CommandQueue.hasCommand(0, 1));
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CommandService.class, start).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> !CommandQueue.hasCommand(0, 1));
        // The request's command field is expected to be 17 for the car's command 1, and the car is
        // expected to be in guard afterwards.
        assertEquals(17, server.last("command").getInt("command"));
        assertTrue(CarState.get(0).isGuard());
    }

    // a command's error paths: an error result gives the error notification with retry; "cmdid" keeps the command pending
    @Test
    public void commandErrorAndCmdid() throws Exception {
        // The reply carries result 1 and the message "Busy", which must surface in a notification
        // with the command removed from the queue.
        server.on("command", (c, r) -> new JSONObject().put("result", 1).put("message", "Busy"));
        SendCommandFragment.send(app, 0, 1, null);
        Robolectric.buildService(CommandService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> posted("Busy") != null);
        assertFalse(CommandQueue.hasCommand(0, 1));
        // The notification's first action must carry NotificationService.ACTION_COMMAND, which is
        // what sends the command again.
        assertEquals(NotificationService.ACTION_COMMAND, shadowOf(posted("Busy").actions[0].actionIntent).getSavedIntent().getAction());

        // A reply with only a cmdid must give the command_ok toast and keep the command pending.
        server.on("command", (c, r) -> new JSONObject().put("cmdid", 7));
        SendCommandFragment.send(app, 0, 1, null);
        Robolectric.buildService(CommandService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.command_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(CommandQueue.hasCommand(0, 1));
    }

    // command done-conditions: a pending command is finished when the state meets its "done"
    @Test
    public void doneConditionFinishesPendingCommand() throws Exception {
        CommandQueue.addCommand(app, 0, 1, new Bundle());
        // With only guard_mode changed and guard still off, the command stays queued.
        CommandQueue.checkDoneConditions(app, 0, new HashSet<>(Arrays.asList("guard_mode")));
        assertTrue(CommandQueue.hasCommand(0, 1));
        ConfigStore.update(CarState.get(0), new JSONObject().put("guard", true));
        // Once guard is true and "guard" is among the changed keys, the command counts as done and
        // leaves the queue.
        CommandQueue.checkDoneConditions(app, 0, new HashSet<>(Arrays.asList("guard", "guard_mode")));
        assertFalse(CommandQueue.hasCommand(0, 1));
    }

    // which notification a state change gives
    @Test
    public void notificationChoiceOnStateChange() throws Exception {
        CarState state = CarState.get(0);
        ConfigStore.update(state, new JSONObject().put("guard_mode", 1).put("guard_mode_time", System.currentTimeMillis())
                .put("alarm", 2));
        // Only the keys in the set are treated as changed; guard_mode 1 must give its notification
        // text and alarm 2 must start the alarm service.
        Notification.updateState(app, 0, new HashSet<>(Arrays.asList("guard_mode", "alarm")), true);
        TestEnv.idleUntil(() -> posted(app.getString(R.string.car_guard_mode_1)) != null);
        // the alarm event starts the alarm service with the event's name
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), alarm.getComponent().getClassName());
        assertEquals("Shock", alarm.getStringExtra("message"));
    }

    // notification actions: stop alarm resets it on the server; a command action sends the command
    @Test
    public void notificationActions() throws Exception {
        // The local alarm is set first so the stop action visibly resets it to 0.
        CarState.get(0).setAlarm(2);
        Intent stop = new Intent(app, NotificationService.class).setAction(NotificationService.ACTION_STOP_ALARM).putExtra("ID", 0);
        Robolectric.buildService(NotificationService.class, stop).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> server.last("set_state") != null);
        assertEquals(0, server.last("set_state").getInt("alarm"));
        assertEquals(0, CarState.get(0).getAlarm());

        Intent command = new Intent(app, NotificationService.class).setAction(NotificationService.ACTION_COMMAND)
                .putExtra("ID", 0).putExtra("command", 2);
        Robolectric.buildService(NotificationService.class, command).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> CommandQueue.hasCommand(0, 2));
        Intent started;
        do {
            // Other services may have been started before CommandService, so the loop skips them
            // and stops at CommandService or at the end of the list.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !CommandService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(2, started.getIntExtra("command", 0));
    }

    // the permanent status notification of a car that has it on
    @Test
    public void permanentNotification() throws Exception {
        CarState.get(0).setNotify(true);
        // Notification 100000 must be posted, and the started service must run in the foreground
        // with its own notification.
        PermanentNotificationService.refresh(app, -1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(100000));
        Intent start = shadowOf(app).getNextStartedService();
        PermanentNotificationService service = Robolectric.buildService(PermanentNotificationService.class, start)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    // a widget placed shows the selected car at once; a poll that changes the car's state redraws it, as
    // WidgetUpdateJob (after a push) does
    @Test
    public void widget() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A newly placed widget is drawn at once with car 0's display name.
        int widgetId = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        TextView name = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.name);
        assertEquals(CarState.get(0).getDisplayName(), name.getText().toString());

        car.state.put("guard", true);
        UpdateJob.schedule(app, 0, true, false);
        runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> app.getString(R.string.car_mode_guard).equals(
                ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.state)).getText().toString()));
        car.state.put("guard", false);
        // WidgetUpdateJob is run first and must leave an UpdateJob pending, which is then run to
        // fetch the disarmed state.
        WidgetUpdateJob.schedule(app, 0);
        runJob(WidgetUpdateJob.class);
        runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> app.getString(R.string.car_state_disarm).equals(
                ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.state)).getText().toString()));
    }

    // an upload's progress shows in notification 123456
    @Test
    public void uploadProgress() throws Exception {
        ProgressNotifier notifier = new ProgressNotifier(app, R.string.app_name, 0, 0);
        // The JSON body {"x":1} is 7 bytes long, so the progress maximum in notification 123456 is
        // expected to be 7.
        RequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("application/json"), "{\"x\":1}"), notifier);
        // server.url() has a ws: scheme, which is switched to http: for the plain POST to
        // /support.
        new OkHttpClient().newCall(new Request.Builder().url(server.url().replace("ws:", "http:") + "/support").post(body).build())
                .execute().close();
        android.app.Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123456);
        assertEquals(7, n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
    }

    // a command from the screen: the foreground MainActivity shows the send dialog for a command; the CCode typed in goes with it
    @Test
    public void sendDialogAsksForCCode() throws Exception {
        // Setting inet_ccode on command 1 makes its send dialog ask for the CCode.
        CarState.get(0).getCommand(1).inet_ccode = true;
        SettingsStore.get().setTerm(true);
        // The activity is taken through resume so it is the foreground activity when retry_command
        // runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        TestEnv.idle();
        SendCommandFragment.retry_command(app, 0, 1, null);
        TestEnv.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ccode)).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !CommandService.class.getName().equals(started.getComponent().getClassName()));
        // The code typed in goes in the "extra" bundle of the CommandService start intent and is
        // also stored on car 0.
        assertEquals("4321", started.getBundleExtra("extra").getString("ccode"));
        assertEquals("4321", CarState.get(0).getCCode());
        // Finishing the activity keeps it from staying in the foreground after the test.
        activity.finish();
    }
}
