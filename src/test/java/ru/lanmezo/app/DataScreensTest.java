/*
 * Opens each data screen the way the app does: ContainerActivity gets the fragment's class name
 * and an args bundle, against a CarServer seeded with one logged-in car. seed copies the car's
 * info, state and caps into CarState, and host builds the activity and returns the fragment in
 * R.id.container. Before hosting, tests change the server's car record (history, GPS sentences,
 * statistics, command history) and then wait for the screen. They read the server's request log to
 * see what was asked, and move the main looper clock to drive timers.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import ru.lanmezo.stub.CarServer;

/** Data screens: each hosted in ContainerActivity as the app opens it, against the car-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
    /**
     * The car id used by seed, by every args bundle and so by each screen under test.
     */
    static final int ID = 1;
    CarServer server;
    /**
     * The server's own record of the car. Tests change its lists or key before or during a
     * screen's load, and the server answers from it.
     */
    CarServer.Car car;

    /** a logged-in car: the stand-in's info, state and caps stored in CarState */
    void seed() throws Exception {
        // The server is set before anything else here, so tearDown can shut it down even when a
        // later step fails.
        server = TestEnv.server();
        car = server.addCar("user", "secret");
        // Flattens the info, state and caps objects and the inner "caps" object into one JSON with
        // the key. Where names repeat, the later part wins.
        JSONObject json = new JSONObject().put("key", car.key);
        for (JSONObject part : new JSONObject[]{car.info, car.state, car.caps, car.caps.getJSONObject("caps")})
            for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                String k = it.next();
                json.put(k, part.get(k));
            }
        // The merged JSON goes into a new CarState for ID, and setIds makes it the only car.
        ConfigStore.update(CarState.create(ID), json);
        SettingsStore.get().setIds(new int[]{ID});
    }

    @After
    public void tearDown() throws Exception {
        // The server stays null if seed never ran or TestEnv.server failed.
        if (server != null)
            server.shutdown();
    }

    /** ContainerActivity with extras "Class" and "args", as MainActivity.openFragment starts it */
    <T extends Fragment> T host(Class<T> cls, Bundle args) {
        // The fragment's class goes by name and its arguments as a nested Bundle, the extras
        // ContainerActivity reads.
        Intent intent = new Intent().putExtra("Class", cls.getName()).putExtra("args", args);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // setup has run the whole start-up, so the fragment is already attached in the container.
        return cls.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /**
     * Always puts the int "ID" and then reads the varargs as key/value string pairs. For example
     * args("State", "voltage") yields ID=1 and State="voltage". An odd count or a non-String value
     * throws.
     */
    static Bundle args(Object... kv) {
        Bundle b = new Bundle();
        b.putInt("ID", ID);
        for (int i = 0; i < kv.length; i += 2)
            b.putString((String) kv[i], (String) kv[i + 1]);
        return b;
    }

    @Test
    public void historyChartTypeAndDay() throws Exception {
        seed();
        long now = System.currentTimeMillis();
        // Three voltage points, two hours, one hour and one minute before now, all inside the
        // default range.
        car.history.put("voltage", new JSONArray().put(new JSONObject().put("t", now - 7200000).put("v", 12.4))
                .put(new JSONObject().put("t", now - 3600000).put("v", 12.9)).put(new JSONObject().put("t", now - 60000).put("v", 12.6)));
        HistoryFragment f = host(HistoryFragment.class, args("State", "voltage"));
        // The chart replaces the screen's child only once the history reply has points.
        TestEnv.idleUntil(() -> f.getChild() instanceof TimeSeriesChart);
        assertEquals("voltage", server.last("history").getString("type"));

        // the spinner switches to a type without points: "no data"
        f.setType(HistoryFragment.RESERV);
        // The type with no points makes the child a TextView with the no-data text.
        TestEnv.idleUntil(() -> f.getChild() instanceof TextView);
        assertEquals(f.getString(R.string.no_data), ((TextView) f.getChild()).getText().toString());
        // Switching the type sends a new request with the type "reserved".
        assertEquals("reserved", server.last("history").getString("type"));

        // a day picked in the calendar: three days up to the end of that day
        f.onDateSet(null, 2026, 0, 15);
        // The wait ends on the request whose end is more than a day before now, not on the earlier
        // one that ends around now.
        TestEnv.idleUntil(() -> server.last("history").optLong("end") < now - 86400000L);
        JSONObject r = server.last("history");
        // The span must be three days to within an hour, which absorbs a daylight-saving shift
        // inside the range.
        assertEquals(3 * 86400000L, r.getLong("end") - r.getLong("begin"), 3600000);
    }

    @Test
    public void gpsSatellitesRefreshEvery15s() throws Exception {
        seed();
        // One GSA sentence for the fix and one GSV sentence with two satellites in view.
        car.gps.put("gsa", "$GPGSA,A,3,04,09,,,,,,,,,,,1.8,1.0,1.5*33")
                .put("gsv", "$GPGSV,1,1,02,04,45,120,40,09,30,250,35*70");
        GpsFragment f = host(GpsFragment.class, args());
        // A null request means the first GPS load has finished, so the count taken next covers it.
        TestEnv.idleUntil(() -> f.vGps != null && f.vGps.satellites.size() == 2 && f.request == null);
        assertEquals(View.VISIBLE, f.tvGps.getVisibility());
        int n = count("gps");

        // 14 s of looper time makes no new request; one more second, 15 in all, does. idleUntil
        // then waits for it, since it reaches the server over the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(n, count("gps"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestEnv.idleUntil(() -> count("gps") > n);
    }

    @Test
    public void nmeaParsingIgnoresChecksumsAndSkipsCutSentences() throws Exception {
        seed();
        // wrong checksums are taken as they are; a sentence cut before '*' is skipped
        car.gps.put("gsa", "$GPGSA,A,3,04,,,,,,,,,,,,2.1,1.2,1.7*00$GLGSA,A,2,65,,,,,,,,,,,,2.5,1.9,1.6*FF")
                .put("gsv", "$GPGSV,2,1,05,04,45,120,40,09,30,250,*00$GPGSV,2,2,05,12,10,300,20"
                        + "$GLGSV,1,1,01,65,60,80,33*99");
        GpsFragment f = host(GpsFragment.class, args());
        TestEnv.idleUntil(() -> f.vGps != null && !f.vGps.satellites.isEmpty());
        // 04 and 09 come from the first GPGSV and 65 from the GLGSV. Satellite 12 is in the GPGSV
        // sentence with no '*', so it is left out.
        assertEquals(3, f.vGps.satellites.size());
        // Satellites are kept in the order their sentences were parsed.
        GpsView.GpsSatellite s04 = f.vGps.satellites.get(0), s09 = f.vGps.satellites.get(1), s65 = f.vGps.satellites.get(2);
        assertEquals(4, s04.prn);
        assertTrue(s04.used);
        // 09's signal field is empty before the '*', so its SNR is 0. It is not in the GPGSA list,
        // so it is not used.
        assertEquals(0, s09.snr);
        assertFalse(s09.used);
        // 65 comes from the GLONASS sentences and is marked used because the GLGSA lists it.
        assertEquals(1, s65.index);
        assertTrue(s65.used);
        // The third GSA field is the fix mode, 3 and 2 here, shown as "3D" for GPS and "2D" for
        // GLONASS.
        assertTrue(f.tvGps.getText().toString().contains("3D"));
        assertTrue(f.tvGlonass.getText().toString().contains("2D"));
    }

    @Test
    public void gsmInfo() throws Exception {
        seed();
        GsmFragment f = host(GsmFragment.class, args());
        // The GSM screen's root view is a TextView filled from the car's seeded values.
        assertTrue(((TextView) f.getView()).getText().toString().contains("-71 dBm"));
    }

    /**
     * A statistics day record: month 0-based as in Calendar, "b" the day's local midnight in
     * seconds, "r" the kilometres and "t" 3600. clear() zeroes the hour and the other fields, so
     * set(y, m, d) gives midnight.
     */
    static JSONObject day(int y, int m, int d, double km) throws Exception {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        return new JSONObject().put("y", y).put("m", m).put("d", d).put("b", c.getTimeInMillis() / 1000).put("r", km).put("t", 3600);
    }

    // statistics (the tab of MainActivity): total, years; a year opens its months, a month its days
    @Test
    @Config(shadows = ShadowZoomButtonsController.class)
    public void statisticsTree() throws Exception {
        seed();
        // The car is selected and the term flag turned on before MainActivity is built, which
        // reads them at start-up.
        SettingsStore.get().setId(ID);
        SettingsStore.get().setTerm(true);
        // Two days at the end of December of one year (month 11) and one in January of the next:
        // 10 + 20 + 5 = 35 km in all, and 30 km in the first year.
        car.stat.put(day(2025, 11, 30, 10)).put(day(2025, 11, 31, 20)).put(day(2026, 0, 5, 5));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapTest.offline(activity.mapView);
        StatFragment f = new StatFragment();
        // The statistics fragment is added straight into MainActivity's content rather than
        // reached through its tab.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        TestEnv.idleUntil(() -> f.getList() != null);
        FlexibleAdapter adapter = (FlexibleAdapter) f.getList().getAdapter();
        // Collapsed tree: the total row, then one row per year.
        assertEquals(3, adapter.getItemCount()); // total, 2025, 2026
        assertEquals(35, ((StatFragment.StatItem) adapter.getItem(0)).record.r, 1e-9);
        assertEquals(30, ((StatFragment.StatItem) adapter.getItem(1)).record.r, 1e-9);

        // Clicks go to the adapter's own click listener, with no view needed.
        FlexibleAdapter.OnItemClickListener click = (FlexibleAdapter.OnItemClickListener) adapter;
        // Row 1, the first year, opens its one month, December, which is inserted at position 2.
        click.onItemClick(null, 1); // 2025: December
        // Row 2, December, opens its two days: total, year, December, the 30th, the 31st and the
        // next year make 6 rows. Row 4 is the 31st.
        click.onItemClick(null, 2); // December: 30th, 31st
        assertEquals(6, adapter.getItemCount());
        assertTrue(adapter.getItem(4) instanceof StatFragment.DayItem);
    }

    @Test
    public void commandHistoryPagesWithMore() throws Exception {
        seed();
        long now = System.currentTimeMillis();
        // 45 commands one minute apart, newest first; "time" and "send" are the same instant.
        for (int i = 0; i < 45; i++)
            car.cmdHistory.put(new JSONObject().put("time", now - i * 60000L).put("text", "Cmd " + i).put("status", "OK")
                    .put("send", now - i * 60000L));
        CmdHistoryFragment f = host(CmdHistoryFragment.class, args());
        TestEnv.idleUntil(() -> f.getList() != null);
        RecyclerView list = f.getList();

        // the end of the list reached: the next page, older than the last command shown; the server refuses it
        String key = car.key;
        car.key = "other";
        // Row 39 is the last of the 40 commands on the first page. Reaching it asks for the next
        // page, before the time of command 39.
        list.scrollToPosition(39);
        TestEnv.idleUntil(() -> frame() && count("cmd_history") == 2);
        // The second page asks for commands up to the time of the last one shown, index 39.
        assertEquals(now - 39 * 60000L, server.last("cmd_history").getLong("to"));
        // the progress row shows the error; a tap on it asks for the same page again
        list.scrollToPosition(40);
        TestEnv.idleUntil(() -> frame() && list.findViewHolderForAdapterPosition(40) != null
                && list.findViewHolderForAdapterPosition(40).itemView.findViewById(R.id.reload).isShown());
        // The key is put back before the tap, so the retry is accepted.
        car.key = key;
        list.findViewHolderForAdapterPosition(40).itemView.performClick();
        TestEnv.idleUntil(() -> count("cmd_history") == 3);
        // The retry asks for the same page, with the same "to", as the failed request.
        assertEquals(now - 39 * 60000L, server.last("cmd_history").getLong("to"));
        // 45 rows: all the commands, with the progress row gone.
        TestEnv.idleUntil(() -> list.getAdapter().getItemCount() == 45);
    }

    // the screen left while it loads (its state saved, the activity kept), then come back to: the reply is shown
    @Test
    public void commandHistoryLoadedWhileAway() throws Exception {
        seed();
        // One command, which the screen must show once the held reply arrives.
        car.cmdHistory.put(new JSONObject().put("time", System.currentTimeMillis()).put("text", "Arm").put("status", "OK"));
        // The latch keeps the server's cmd_history reply back until the activity is stopped and
        // its state saved. If it is not released within 30 s, the handler returns null.
        java.util.concurrent.CountDownLatch away = new java.util.concurrent.CountDownLatch(1);
        server.on("cmd_history", (c, r) -> away.await(30, java.util.concurrent.TimeUnit.SECONDS)
                ? new JSONObject().put("cmd", c.cmdHistory).put("more", false) : null);
        Intent intent = new Intent().putExtra("Class", CmdHistoryFragment.class.getName()).putExtra("args", args());
        org.robolectric.android.controller.ActivityController<ContainerActivity> screen =
                Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        // The activity is paused, stopped and its state saved, but not destroyed.
        screen.pause().stop().saveInstanceState(new Bundle());
        // Releasing the latch lets the reply come back while the screen is away.
        away.countDown();
        // The same activity instance comes back to the front, so the fragment that made the
        // request is the one that must show the reply.
        screen.restart().start().resume();
        CmdHistoryFragment f = (CmdHistoryFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        TestEnv.idleUntil(() -> f.getList() != null && f.getList().getAdapter().getItemCount() == 1);
    }

    /** lets the clock run one frame so that the views are laid out */
    static boolean frame() {
        // Returns true so it can lead an && condition in idleUntil and add 20 ms of clock before
        // each check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /**
     * Counts the requests in the server's log whose "get" field names the method; each load or
     * retry of a screen adds one.
     */
    int count(String method) {
        int n = 0;
        for (JSONObject r : server.requests())
            if (method.equals(r.optString("get")))
                n++;
        return n;
    }
}
