package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lanmezo.app.BackgroundTest.pending;
import static ru.lanmezo.app.BackgroundTest.posted;
import static ru.lanmezo.app.BackgroundTest.runJob;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.lanmezo.stub.CarServer;

/** Push messages, SMS in and out, alarm sound, geofence exit. */
@RunWith(RobolectricTestRunner.class)
public class PushSmsTest {
    Application app = RuntimeEnvironment.getApplication();
    CarServer server;
    CarServer.Car car;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        car = server.addCar("demo", "secret");
        // The server's car is stored locally as car 0, the id the pushes and intents below use.
        BackgroundTest.seed(0, car);
    }

    /** a GSM SMS-DELIVER PDU from an international number, 7-bit text */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);                     // no SMSC
        out.write(0x04);                  // SMS-DELIVER
        String digits = from.replace("+", "");
        // The address length counts digits, not octets: 11 for an 11-digit number, though it takes
        // 6 octets.
        out.write(digits.length());
        // Type-of-address octet, set to mark the number as international.
        out.write(0x91);
        // Digits go in as swapped semi-octets, an odd count padded with F: "+79001234561" has 11
        // digits, becomes "79001234561F" and is written 97 00 21 43 65 F1.
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2)
            out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        out.write(0);                     // PID
        out.write(0);                     // DCS: GSM 7-bit
        for (int b : new int[]{0x62, 0x21, 0x01, 0x21, 0x43, 0x65, 0x00})
            out.write(b);                 // time stamp
        // The user-data length counts characters (septets), not the packed octets.
        out.write(text.length());
        // Septets are packed low bit first across octet borders. For "ALA" the bytes are 0x41,
        // 0x66, 0x10: 21 bits fill three octets, and the last one is flushed below.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            // The low 7 bits of each char serve as its septet. This matches the GSM default
            // alphabet for letters, digits and space only.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0)
            out.write(acc & 0xff);
        return out.toByteArray();
    }

    /** the SMS_RECEIVED broadcast the system sends, one PDU per part */
    void receiveSms(String from, String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            pdus[i] = pdu(from, parts[i]);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(app.getPackageName());
        intent.putExtra("pdus", pdus);
        // SmsMessage.createFromPdu needs the format; "3gpp" is the GSM PDU format built above.
        intent.putExtra("format", "3gpp");
        // SMS_RECEIVED is delivered as an ordered broadcast, so it is sent the same way here.
        app.sendOrderedBroadcast(intent, null);
        TestEnv.idle();
    }

    Intent startedService(Class<?> service) {
        Intent i;
        // Drains the queue of started services. Intents for other services are consumed on the
        // way, and null comes back when none matches.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(i.getComponent().getClassName()))
                return i;
        }
        return null;
    }

    // an "info" push: acknowledged, the car polled, the message shown with its link
    @Test
    public void pushInfo() throws Exception {
        GcmService service = Robolectric.buildService(GcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm").setMessageId("m-1").addData("ID", "0")
                .addData("type", "info").addData("text", "News for you").addData("url", "https://lanmezo.example/news").build());
        TestEnv.idleUntil(() -> posted("News for you") != null);
        Intent tap = shadowOf(posted("News for you").contentIntent).getSavedIntent();
        assertEquals(NotificationService.ACTION_OPEN_URL, tap.getAction());
        assertEquals("https://lanmezo.example/news", tap.getBundleExtra("extra").getString("url"));
        assertNotNull(pending(UpdateJob.class));
        // The acknowledgement goes out only when GSMAckJob runs, so it is run before waiting for
        // "ack".
        runJob(GSMAckJob.class);
        TestEnv.idleUntil(() -> server.last("ack") != null);
        assertEquals("m-1", server.last("ack").getString("message_id"));

        // an action without its intent and a parameter without a value are passed over
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm").setMessageId("m-2").addData("ID", "0").addData("type", "info")
                .addData("text", "Update ready").addData("actions", "Details,MESSAGE,page=2,flag|broken").build());
        TestEnv.idleUntil(() -> posted("Update ready") != null);
        Intent details = shadowOf(posted("Update ready").contentIntent).getSavedIntent();
        assertEquals(NotificationService.ACTION_MESSAGE, details.getAction());
        assertEquals("2", details.getBundleExtra("extra").getString("page"));
    }

    // a "version" push: the caps reloaded, the new firmware told; a tap shows the pushed info
    @Test
    public void pushVersionTapShowsTheInfo() throws Exception {
        car.info.put("version", "5.13");
        GcmService service = Robolectric.buildService(GcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm").addData("ID", "0").addData("type", "version")
                .addData("info", "Fixes the siren").build());
        runJob(CapsJob.class);
        String told = app.getString(R.string.firmware_auth_update);
        TestEnv.idleUntil(() -> posted(told) != null);
        // Tapping starts NotificationService with the saved intent, and it opens DialogActivity,
        // which is built from the next started activity.
        Robolectric.buildService(NotificationService.class, shadowOf(posted(told).contentIntent).getSavedIntent()).startCommand(0, 1);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        com.afollestad.materialdialogs.MaterialDialog shown = (com.afollestad.materialdialogs.MaterialDialog)
                ((ErrorFragment) dialog.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Fixes the siren", shown.getContentView().getText().toString());
    }

    // an "offline" push: once the poll is done, a car still offline is told in a notification
    @Test
    public void pushOfflineToldAfterThePoll() throws Exception {
        car.state.put("online", false);
        Robolectric.buildService(GcmService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app@gcm").addData("ID", "0").addData("type", "offline").build());
        // The offline notice is raised only after this poll finishes.
        runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> posted(app.getString(R.string.offline_text)) != null);
    }

    // an "auth" push logs in with the pushed credentials and adds that car
    @Test
    public void pushAuthAddsCar() throws Exception {
        CarServer.Car second = server.addCar("second", "pw2");
        GcmService service = Robolectric.buildService(GcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm").addData("type", "auth")
                .addData("login", "second").addData("password", "pw2").build());
        // Car 0 is already stored, so the pushed login is added under id 1.
        TestEnv.idleUntil(() -> ArrayUtils.contains(SettingsStore.get().getIds(), 1));
        assertEquals(second.key, CarState.get(1).getKey());
        assertTrue(CarState.get(1).isAdd_admin());
    }

    // an unsolicited SMS in two parts matched against the car's "sms" rules starts the alarm
    @Test
    public void multipartSmsStartsAlarm() throws Exception {
        // The two parts only match the car's rule once joined as "ALARM Door", so the receiver
        // must join the PDUs before matching.
        receiveSms(CarState.get(0).getPhone(), "ALA", "RM Door");
        Intent alarm = startedService(AlarmService.class);
        assertNotNull(alarm);
        assertEquals("Alarm by SMS", alarm.getStringExtra("message"));
    }

    // SMS rules: replies count only from the car's phone (or its last 4 digits); "!" patterns mean failure
    @Test
    public void smsRepliesToCommands() throws Exception {
        CommandQueue.addCommand(app, 0, 1, new Bundle());
        // A reply from a number that is not the car's leaves the command pending.
        receiveSms("+79990000000", "ARMED");
        assertTrue(CommandQueue.hasCommand(0, 1));
        receiveSms(CarState.get(0).getPhone(), "ARMED");
        assertFalse(CommandQueue.hasCommand(0, 1));
        assertTrue(CarState.get(0).isGuard());

        // Only the last four digits are given, and they match the full international number.
        assertTrue(SmsMonitor.matchPhone("4561", "+79001234561"));
        CommandQueue.addCommand(app, 0, 3, new Bundle());
        // This reply matches a failure pattern: the command is removed, and the failed-command
        // notification follows.
        receiveSms(CarState.get(0).getPhone(), "START FAIL");
        assertFalse(CommandQueue.hasCommand(0, 3));
        TestEnv.idleUntil(() -> posted(app.getString(R.string.command_failed)) != null);
    }

    // a command SMS that could not be sent, or was not delivered, gives the failure notification
    @Test
    public void smsSendFailure() throws Exception {
        Intent sent = new Intent(BroadcastActions.SMS_SENT).setPackage(app.getPackageName()).putExtra("ID", 0).putExtra("command", 1);
        // The result code is what the sender's broadcast carries. RESULT_ERROR_RADIO_OFF must be
        // shown as "Radio OFF".
        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        TestEnv.idleUntil(() -> posted("Radio OFF") != null);

        Intent delivered = new Intent(BroadcastActions.SMS_DELIVERED).setPackage(app.getPackageName()).putExtra("ID", 0).putExtra("command", 1);
        // RESULT_CANCELED on the delivery report counts as not delivered.
        app.sendOrderedBroadcast(delivered, null, null, null, android.app.Activity.RESULT_CANCELED, null, null);
        TestEnv.idleUntil(() -> posted(app.getString(R.string.command_sms_failed) + ": Ccanceled") != null);
    }

    // a command by SMS without the helper app goes to the default SMS app, with it to the helper's service
    @Test
    public void commandBySms() throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("sms", true);
        SendCommandFragment.send(app, 0, 1, data);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("sms:" + CarState.get(0).getPhone(), intent.getDataString());
        assertEquals("1234 GUARD ON", intent.getStringExtra("sms_body"));
        assertTrue(CommandQueue.hasCommand(0, 1));

        // another app declaring the helper's action gets nothing: the default SMS app sends it
        android.content.pm.ResolveInfo other = new android.content.pm.ResolveInfo();
        other.serviceInfo = new android.content.pm.ServiceInfo();
        other.serviceInfo.packageName = "com.example.other";
        other.serviceInfo.name = "com.example.other.SmsService";
        // The other app's service resolves only for the intent without a package, so the send must
        // not go to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("ru.lanmezo.sms.SMS"), other);
        SendCommandFragment.send(app, 0, 1, data);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // with the SMS helper app installed its service sends it
        android.content.pm.ResolveInfo helper = new android.content.pm.ResolveInfo();
        helper.serviceInfo = new android.content.pm.ServiceInfo();
        helper.serviceInfo.packageName = "ru.lanmezo.sms";
        helper.serviceInfo.name = "ru.lanmezo.sms.SmsService";
        // The helper is found only by an intent restricted to its own package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("ru.lanmezo.sms.SMS").setPackage("ru.lanmezo.sms"), helper);
        SendCommandFragment.send(app, 0, 1, data);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("ru.lanmezo.sms.SmsService", sent.getComponent().getClassName());
        assertEquals("1234 GUARD ON", sent.getStringExtra("sms_body"));
    }

    // the alarm rings in the foreground; after 5 minutes it leaves a plain notification and stops
    @Test
    public void alarmSoundAndTimer() throws Exception {
        // ShadowMediaPlayer refuses to prepare a data source without registered media info, so a
        // 1000 ms clip is registered for the raw alarm URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/alarm")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        // The ring volume starts at 1, so the rise to the maximum can be seen.
        audio.setStreamVolume(android.media.AudioManager.STREAM_RING, 1, 0);
        Intent start = new Intent(app, AlarmService.class).putExtra("ID", 0).putExtra("message", "Door opened");
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        android.app.Notification ringing = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Door opened", ringing.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // Advancing 5 minutes fires the alarm's timer, and the volume steps due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // the ringing grew louder, up to the stream's maximum
        assertEquals(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_RING), audio.getStreamVolume(android.media.AudioManager.STREAM_RING));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNotNull(posted("Door opened"));
    }

    /** the alarm of car 0 ringing, as the push or SMS path starts it */
    ServiceController<AlarmService> ringing() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/alarm")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AlarmService.startAlarm(app, 0, "Door opened");
        // Runs the very intent startAlarm sent, as the system would deliver it.
        return Robolectric.buildService(AlarmService.class, startedService(AlarmService.class)).create().startCommand(0, 1);
    }

    /** the stop that NotificationService asks of the ringing service */
    void stop(ServiceController<AlarmService> alarm, Intent stop) {
        Robolectric.buildService(NotificationService.class, stop).create().startCommand(0, 1);
        // NotificationService answers by starting AlarmService again. That intent is delivered as
        // the second start.
        alarm.withIntent(startedService(AlarmService.class)).startCommand(0, 2);
    }

    // the notification's stop action silences the alarm and ends the service; an unknown car's alarm is ignored
    @Test
    public void alarmStoppedFromItsNotification() throws Exception {
        ServiceController<AlarmService> alarm = ringing();
        stop(alarm, shadowOf(shadowOf(alarm.get()).getLastForegroundNotification().contentIntent).getSavedIntent());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(alarm.get().player).getState());
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());

        Intent unknown = new Intent(app, AlarmService.class).putExtra("ID", 7).putExtra("message", "Shock");
        // Car 7 is not stored, so the service stops at once.
        assertTrue(shadowOf(Robolectric.buildService(AlarmService.class, unknown).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    // the alarm screen over other apps: the car and the message; its close button stops the alarm and removes it
    @Test
    public void alarmScreenShownAndClosed() throws Exception {
        // Without overlay permission no alarm window would be added.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        ServiceController<AlarmService> alarm = ringing();
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                alarm.get().getSystemService(android.view.WindowManager.class));
        Alarm screen = (Alarm) windows.getViews().get(0);
        assertEquals(CarState.get(0).getDisplayName(), ((android.widget.TextView) screen.findViewById(R.id.area_name)).getText().toString());
        assertEquals("Door opened", ((android.widget.TextView) screen.findViewById(R.id.message)).getText().toString());
        screen.findViewById(R.id.action_close).performClick();
        // The close button starts NotificationService; its intent is passed on as the stop.
        stop(alarm, startedService(NotificationService.class));
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
    }

    // leaving a geofence asks for the card notification and polls the car
    @Test
    public void geofenceExit() throws Exception {
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get();
        // The extra is the Play services geofence transition, where 2 is exit.
        service.onHandleIntent(new Intent().putExtra("com.google.android.location.intent.extra.transition", 2).putExtra("ID", 0));
        assertTrue(CarState.get(0).isNotify_card());
        assertNotNull(pending(UpdateJob.class));
    }

    // system broadcasts: a new language refreshes the caps; unlocking the phone refreshes the status notification
    @Test
    public void systemBroadcasts() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        TestEnv.idle();
        assertNotNull(pending(CapsJob.class));
        // The notify setting is turned on so that unlocking has a status notification to refresh.
        CarState.get(0).setNotify(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestEnv.idle();
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(100000));
        assertNotNull(pending(UpdateJob.class));
    }
}
