/*
 * Runs MainActivity and the screens it opens against a CarServer holding two accounts, in
 * Robolectric. Most tests store a car with TestEnv.login and start the activity. They run
 * UpdateJob by hand for a poll, then wait on the server's request log or on the activity's status.
 * Layout checks use frames and settle, which measure, lay out and draw the decor view 16 ms at a
 * time until a condition holds. The panel tests open the sliding panel with the FAB and pick tabs
 * by tapping the tab strip. Services and activities the app starts are taken from Robolectric's
 * shadows and run by the test.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.lanmezo.stub.CarServer;

/** The main screen: start, dashboard, car selection, menu, pull-to-refresh and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /** a 1x1 PNG, as a camera photo */
    static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /** a 3x4 PNG, a tall photo */
    static final String TALL_PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAAECAIAAADETxJQAAAADklEQVR4nGNogAEGvCwAaDcSAR39xeEAAAAASUVORK5CYII=";

    /**
     * Recreated for each test, with the accounts "user" and "second" added in setUp.
     */
    CarServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        server.addCar("user", "secret");
        server.addCar("second", "pw2");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * setup runs the activity through create, start and resume.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    <T extends Fragment> T show(MainActivity activity, T fragment) {
        // commitNow makes the fragment's view exist on return; the idle then lets its first load
        // run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TestEnv.idle();
        return fragment;
    }

    @Test
    public void freshInstallOpensLogin() {
        // With no car stored, start-up opens ContainerActivity for a result, showing the login
        // fragment.
        ShadowActivity.IntentForResult started = shadowOf(start()).getNextStartedActivityForResult();
        assertEquals(ContainerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LoginFragment.class.getName(), started.intent.getStringExtra("Class"));
    }

    @Test
    public void dashboardPollsAndShowsTheCar() throws Exception {
        // Stores the server's car "user" as car 1 before the activity starts.
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        // With a car stored, no login screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The poll runs only when the test runs the scheduled UpdateJob.
        BackgroundTest.runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> server.last("state") != null);
        assertEquals(1, activity.getSelectedId());
        RecyclerView cards = activity.findViewById(R.id.cardList);
        assertTrue(cards.getAdapter().getItemCount() > 0);
        // the state tab tells the car's state
        android.widget.TextView state = activity.findViewById(R.id.tvState);
        // Both sides are lower-cased because the state line's case need not match the string
        // resource.
        TestEnv.idleUntil(() -> state.getText().toString().toLowerCase().contains(activity.getString(R.string.car_state_disarm).toLowerCase()));
    }

    /** the screens the info rows open when tapped, by "Class State" */
    java.util.Map<String, Intent> tapInfoRows() throws Exception {
        // Opens the main screen and polls once, so the cards hold the car's rows.
        MainActivity activity = start();
        BackgroundTest.runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> server.last("state") != null);
        // the strip shown as the panel is dragged up, wide enough for every row
        RecyclerView cards = activity.findViewById(R.id.cardList);
        // 10000 px wide and 200 px high lays out every row side by side as a child of the list, so
        // the loop below reaches all of them.
        cards.measure(android.view.View.MeasureSpec.makeMeasureSpec(10000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 10000, 200);
        java.util.Map<String, Intent> opened = new java.util.HashMap<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            // A tap may start any number of activities, so the inner loop drains them all.
            cards.getChildAt(i).performClick();
            // Keyed by class name and the "State" argument, for example "HistoryFragment voltage".
            // Screens opened without "State" get " null".
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                opened.put(started.getStringExtra("Class") + " " + started.getBundleExtra("args").getString("State"), started);
        }
        return opened;
    }

    /** the screen the intent opens, laid out and drawn on a canvas that records what is drawn */
    static <T extends Fragment> T openAndDraw(Intent intent, Class<T> screen, java.util.function.Predicate<T> ready,
                                             java.util.function.Function<T, android.view.View> view, android.graphics.Canvas canvas) throws Exception {
        // The screen's view is measured and laid out at 480 x 480 px and drawn once, after the
        // ready check holds.
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        T f = screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        TestEnv.idleUntil(() -> ready.test(f));
        android.view.View v = view.apply(f);
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 480);
        v.draw(canvas);
        return f;
    }

    @Test
    public void infoRowsOpenTheirHistoryAndDetails() throws Exception {
        TestEnv.login(server, "user", 1);
        java.util.Set<String> opened = tapInfoRows().keySet();
        assertTrue(opened.contains(HistoryFragment.class.getName() + " voltage"));
        // The GSM row opens its screen with no "State" argument.
        assertTrue(opened.contains(GsmFragment.class.getName() + " null"));
    }

    // the voltage row's chart draws the series: three points, rising as the voltage does
    @Test
    public void voltageHistoryDrawsItsPoints() throws Exception {
        long now = System.currentTimeMillis();
        // Voltage rises over three points: 12.4, 12.7 and 12.9.
        server.car("user").history.put("voltage", new org.json.JSONArray().put(new JSONObject().put("t", now - 7200000).put("v", 12.4))
                .put(new JSONObject().put("t", now - 3600000).put("v", 12.7)).put(new JSONObject().put("t", now - 60000).put("v", 12.9)));
        TestEnv.login(server, "user", 1);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 480, android.graphics.Bitmap.Config.ARGB_8888));
        HistoryFragment f = openAndDraw(tapInfoRows().get(HistoryFragment.class.getName() + " voltage"), HistoryFragment.class,
                h -> h.getChild() instanceof TimeSeriesChart, h -> h.getChild(), canvas);
        // Robolectric's legacy canvas shadow keeps a list of every path drawn and its paint.
        org.robolectric.shadows.ShadowLegacyCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas);
        // The series line is drawn in the theme's accent colour; if more than one accent path is
        // drawn, the last one is checked.
        int accent = Utils.getThemeColor(f.getContext(), R.attr.colorAccent, R.color.colorAccent);
        java.util.List<org.robolectric.shadows.ShadowPath.Point> line = null;
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++)
            if (drawn.getDrawnPathPaint(i).getColor() == accent)
                line = ((org.robolectric.shadows.ShadowPath) org.robolectric.shadow.api.Shadow.extract(drawn.getDrawnPath(i))).getPoints();
        // One path point per history point.
        assertEquals(3, line.size());
        // Later points lie further right.
        assertTrue(line.get(0).getX() < line.get(1).getX() && line.get(1).getX() < line.get(2).getX());
        // Screen y grows downward, so a rising voltage gives falling y values.
        assertTrue(line.get(0).getY() > line.get(1).getY() && line.get(1).getY() > line.get(2).getY());
    }

    // the satellites row's sky plot: a satellite at elevation 45, azimuth 120 sits halfway out, south-east
    @Test
    public void satellitesPlacedByElevationAndAzimuth() throws Exception {
        // A single satellite, 04, at elevation 45 and azimuth 120.
        server.car("user").gps.put("gsa", "$GPGSA,A,3,04,,,,,,,,,,,,1.8,1.0,1.5*33").put("gsv", "$GPGSV,1,1,01,04,45,120,40*70");
        TestEnv.login(server, "user", 1);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 480, android.graphics.Bitmap.Config.ARGB_8888));
        GpsFragment f = openAndDraw(tapInfoRows().get(GpsFragment.class.getName() + " null"), GpsFragment.class,
                g -> g.vGps != null && !g.vGps.satellites.isEmpty(), g -> g.vGps, canvas);
        org.robolectric.shadows.ShadowLegacyCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas);
        // the last circle is the satellite; the plot's radius is the half-size less 12 dp
        org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent satellite = drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1);
        // The view is 480 px, so its half-size is 240. The outer ring's radius is 240 less 12 dp.
        // Elevation 45 lies halfway between the horizon at the rim (0) and the centre (90), so the
        // satellite sits at half that radius.
        float d = (240 - Utils.dpToPx(12, f.getResources())) / 2f;
        // Azimuth is measured clockwise from up: x = centre + d·sin(az) and y = centre −
        // d·cos(az). At 120° the sine is about 0.866 and the cosine is −0.5, so the point lies
        // right of and below the centre. The tolerance is 0.5 px.
        assertEquals(240 + d * Math.sin(Math.toRadians(120)), satellite.centerX, 0.5);
        assertEquals(240 - d * Math.cos(Math.toRadians(120)), satellite.centerY, 0.5);
    }

    @Test
    public void notificationTapOpensItsCarAndClearsIt() throws Exception {
        // Two cars, in slots 0 and 1, so the tap must pick car 0 rather than one that was selected
        // before.
        TestEnv.login(server, "user", 0);
        TestEnv.login(server, "second", 1);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Notification.show(app, 0, 1, "Door opened", 0, System.currentTimeMillis(), null);
        TestEnv.idleUntil(() -> BackgroundTest.posted("Door opened") != null);
        // The tap's intent is read back from the notification's PendingIntent and used to start
        // MainActivity.
        Intent tap = shadowOf(BackgroundTest.posted("Door opened").contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(0, activity.getSelectedId());
        Intent service;
        // Skips any other services the activity started until the dismiss action; it does not stop
        // if none is found.
        while (!NotificationService.ACTION_DISMISS.equals((service = shadowOf(activity).getNextStartedService()).getAction()))
            ;
        // The dismiss service runs with that intent, and afterwards the stored value for car 0 is
        // 0.
        Robolectric.buildService(NotificationService.class, service).startCommand(0, 1);
        assertEquals(0, Notification.get(app, 0).getId(1));
    }

    /** lays the screen out, then runs frames (16 ms and a draw) until the panel settles in the state */
    static void settle(MainActivity activity, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState wanted) {
        // Fails if the panel has not reached the state within the frame limit of frames.
        frames(activity, () -> activity.slidingPanel.getPanelState() == wanted);
        assertEquals(wanted, activity.slidingPanel.getPanelState());
        // Runs what the last frames posted before the caller checks anything.
        TestEnv.idle();
    }

    /** runs frames (the screen laid out in the window's size, then 16 ms and a draw) until done */
    static void frames(MainActivity activity, java.util.function.BooleanSupplier done) {
        // Every frame measures and lays out the decor view at the window size, as the system
        // would.
        android.view.View decor = activity.getWindow().getDecorView();
        android.util.DisplayMetrics window = activity.getResources().getDisplayMetrics();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(window.widthPixels, window.heightPixels, android.graphics.Bitmap.Config.ARGB_8888));
        // At most 300 frames, about 4.8 s of looper clock. done is checked after each layout and
        // before the clock moves, so a condition true at once costs no time.
        for (int i = 0; i < 300; i++) {
            decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(window.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(window.heightPixels, android.view.View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, window.widthPixels, window.heightPixels);
            if (done.getAsBoolean()) return;
            // Runs the main looper 16 ms, so animations and posted work move one frame, then draws
            // so drawing-time state updates.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void fabOpensThePanelWithItsTabs() throws Exception {
        TestEnv.login(server, "user", 1);
        // A polled car is needed so the panel and tabs have the car's data.
        MainActivity activity = polled();
        settle(activity, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertFabOnPanelEdge(activity);
        openPanel(activity);
        // Four tabs for this car, in the order commands, state, tracks and statistics.
        androidx.viewpager.widget.PagerAdapter tabs = activity.viewPager.getAdapter();
        String[] titles = new String[tabs.getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = tabs.getPageTitle(i).toString();
        assertArrayEquals(new String[]{activity.getString(R.string.commands), activity.getString(R.string.state),
                activity.getString(R.string.tracks), activity.getString(R.string.stat)}, titles);
        // on screen: the panel's bar, the tab strip under it and the selected page (the state) under that
        Rect bar = new Rect(), strip = new Rect(), page = new Rect();
        android.view.View collapsedBar = activity.findViewById(R.id.collapsed_layout);
        assertTrue(collapsedBar.isShown() && collapsedBar.getGlobalVisibleRect(bar));
        assertTrue(activity.tabLayout.isShown() && activity.tabLayout.getGlobalVisibleRect(strip));
        // The tab strip starts at or below the bottom of the panel's bar.
        assertTrue(strip.top >= bar.bottom);
        android.view.View state = activity.findViewById(R.id.tvState);
        assertTrue(state.isShown() && state.getGlobalVisibleRect(page) && page.top >= strip.bottom);
        // the commands tab, tapped in the strip, shows the car's commands
        RecyclerView list = activity.viewPager.findViewById(R.id.list);
        // While the state page is selected, the commands list is off screen.
        assertFalse(list.getGlobalVisibleRect(page));
        tapTab(activity, 0);
        // The list must be visible and hold the car's four commands, the last one on screen too.
        frames(activity, () -> list.getGlobalVisibleRect(new Rect()) && list.getChildCount() == 4);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(list.isShown() && list.getGlobalVisibleRect(page) && page.top >= strip.bottom);
        assertEquals(4, list.getChildCount());
        assertTrue(list.getChildAt(3).getGlobalVisibleRect(page));
        // a day picked in the statistics shows that day's track
        activity.showTrackAt(1700000000000L);
        TestEnv.idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(1700000000000L, activity.selectedDate);
        // back closes the panel; the FAB is back on its edge
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle(activity, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertFabOnPanelEdge(activity);
    }

    // the cards over the map: the state's time is dimmed until the poll confirms it, then in the colour of the other cards;
    // they overflow the strip, which keeps room for its arrows by centring the cards that fit less the last of them
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void cardsFollowThePolledState() throws Exception {
        // Before the poll the car is offline. Each later "state" request gets a fresh copy of the
        // state, so changes made to it after one reply do not alter that reply.
        server.car("user").state.put("online", false);
        server.on("state", (c, r) -> new JSONObject(c.state.toString()));
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        settle(activity, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED);
        CenteredScrollView strip = activity.findViewById(R.id.cardList);
        android.widget.TextView time = strip.getChildAt(0).findViewById(R.id.text);
        // Before any poll the state's time in the first card is dimmed.
        assertEquals(activity.getResources().getColor(R.color.cDimColor), time.getCurrentTextColor());
        BackgroundTest.runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> activity.getCurrentStatus() == MainActivity.DataStatus.OK);
        settle(activity, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED);
        // The card is looked up again because the list may have rebound its views after the poll.
        time = strip.getChildAt(0).findViewById(R.id.text);
        assertTrue(time.isShown() && time.getGlobalVisibleRect(new Rect()));
        assertEquals(((android.widget.TextView) strip.getChildAt(1).findViewById(R.id.text)).getCurrentTextColor(), time.getCurrentTextColor());
        InfoListAdapter cards = (InfoListAdapter) strip.getAdapter();
        int[] w = new int[cards.getItemCount()];
        for (int k = 0; k < w.length; k++) {
            // Each card is built and bound alone and measured with unspecified width, so w holds
            // its natural width.
            RecyclerView.ViewHolder card = cards.createViewHolder(strip, 0);
            cards.bindViewHolder(card, k);
            card.itemView.measure(0, 0);
            w[k] = card.itemView.getMeasuredWidth();
        }
        // Subtracts card widths from the strip width while a card still fits; i ends at the first
        // card that does not. For example, a 1000 px strip with four 300 px cards leaves room 100
        // and i 3. The first card must then sit at the left padding plus (100 + 300) / 2 = 200.
        int room = strip.getWidth(), i = 0;
        while (room >= w[i])
            room -= w[i++];
        assertEquals(strip.getPaddingLeft() + (room + w[i - 1]) / 2, strip.getChildAt(0).getLeft());
    }

    /** the FAB is seen whole with its centre on the panel's top edge, clear of the map bar's menu */
    static void assertFabOnPanelEdge(MainActivity activity) {
        // Child 1 of the sliding layout is the panel itself, whose top is the edge the FAB sits
        // on.
        android.view.View fab = activity.findViewById(R.id.fab), panel = activity.slidingPanel.getChildAt(1);
        Rect seen = new Rect(), menu = new Rect();
        // Seen whole: the visible rectangle has the FAB's full height, and that height is not
        // zero.
        assertTrue(fab.isShown() && fab.getGlobalVisibleRect(seen) && seen.height() == fab.getHeight() && fab.getHeight() > 0);
        int[] edge = new int[2];
        panel.getLocationInWindow(edge);
        // The FAB's centre is within 1 px of the panel's top edge in window coordinates.
        assertEquals(edge[1], seen.centerY(), 1);
        android.view.ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        // The menu rectangle is filled only if the toolbar has an ActionMenuView; left empty, the
        // last assertion fails.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof androidx.appcompat.widget.ActionMenuView)
                assertTrue(toolbar.getChildAt(i).getGlobalVisibleRect(menu));
        assertFalse(menu.isEmpty() || Rect.intersects(seen, menu));
    }

    /** the main screen of car 1, polled */
    MainActivity polled() throws Exception {
        // Runs one poll and waits until the activity reports its data as OK.
        MainActivity activity = start();
        BackgroundTest.runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> activity.getCurrentStatus() == MainActivity.DataStatus.OK);
        return activity;
    }

    /** the main screen of car 1 with the panel opened by the FAB */
    MainActivity openPanel() throws Exception {
        return openPanel(polled());
    }

    static MainActivity openPanel(MainActivity activity) {
        // The FAB opens the panel; settle fails unless it ends fully expanded.
        activity.findViewById(R.id.fab).performClick();
        settle(activity, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED);
        return activity;
    }

    static void tapTab(MainActivity activity, int i) {
        ((android.view.ViewGroup) activity.tabLayout.getChildAt(0)).getChildAt(i).performClick();
        TestEnv.idle();
    }

    // the commands tab's menu opens the command history
    @Test
    public void commandsTabMenuOpensTheHistory() throws Exception {
        // One command in the server's history, which the history screen must list.
        server.car("user").cmdHistory.put(new JSONObject().put("time", System.currentTimeMillis()).put("text", "Arm").put("status", "OK"));
        TestEnv.login(server, "user", 1);
        MainActivity activity = openPanel();
        tapTab(activity, 0);
        // The history action shows in the options menu once the commands tab is selected.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_history).isVisible());
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_history, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The history screen is opened for car 1.
        assertEquals(1, started.getBundleExtra("args").getInt("ID"));
        ContainerActivity history = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        CmdHistoryFragment f = (CmdHistoryFragment) history.getSupportFragmentManager().findFragmentById(R.id.container);
        TestEnv.idleUntil(() -> f.getList() != null && f.getList().getAdapter().getItemCount() == 1);
    }

    // the tracks tab asks for the day from midnight: a trip at 00:20 is the day's, whatever the hour now
    @Test
    public void tracksTabShowsTheDaysEarlyTrip() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // a zone where it is about noon now
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        try {
            // Today's local midnight in the zone set above.
            java.util.Calendar midnight = java.util.Calendar.getInstance();
            midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
            midnight.set(java.util.Calendar.MINUTE, 0);
            midnight.set(java.util.Calendar.SECOND, 0);
            midnight.set(java.util.Calendar.MILLISECOND, 0);
            // One track starting 20 minutes after local midnight.
            server.car("user").tracks.put(new JSONObject().put("track", MapTest.track(midnight.getTimeInMillis() + 20 * 60000)));
            TestEnv.login(server, "user", 1);
            MainActivity activity = openPanel();
            tapTab(activity, 2);
            TestEnv.idleUntil(() -> activity.mapView.tracks != null && activity.mapView.tracks.length == 1);
            // The tracks request starts at local midnight, not some hours before now, so the early
            // trip is in range.
            assertEquals(midnight.getTimeInMillis(), server.last("tracks").getLong("begin"));
        } finally {
            // The default zone is put back even when the test fails, so later tests run in the
            // usual zone.
            java.util.TimeZone.setDefault(zone);
        }
    }

    // after a command's reply, its "done" state is on the state line at once, without a poll
    @Test
    public void stateLineFollowsTheCommandsReply() throws Exception {
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        BackgroundTest.runJob(UpdateJob.class);
        android.widget.TextView state = activity.findViewById(R.id.tvState);
        // The resource text is not lower-cased here, unlike the dashboard test.
        TestEnv.idleUntil(() -> state.getText().toString().toLowerCase().contains(activity.getString(R.string.car_state_disarm)));
        // the state tab's first button: Arm
        activity.findViewById(R.id.ivButton).performClick();
        TestEnv.idle();
        // The tap only queues the command and starts CommandService; the test runs that service
        // itself.
        runStarted(activity, CommandService.class);
        // Car 1's command 1 leaves the queue once its reply has been handled.
        TestEnv.idleUntil(() -> !CommandQueue.hasCommand(1, 1));
        TestEnv.idle();
        String line = state.getText().toString().toLowerCase();
        // The guard mode shows and the disarm state is gone, with no poll run after the command.
        assertTrue(line.contains(activity.getString(R.string.car_mode_guard)) && !line.contains(activity.getString(R.string.car_state_disarm)));
    }

    /** the next service of this class the app started; the system starts it */
    static Intent runStarted(MainActivity activity, Class<? extends android.app.Service> service) {
        Intent started;
        // Skips services of other classes that the application started before this one.
        while (!service.getName().equals((started = shadowOf(activity.getApplication()).getNextStartedService()).getComponent().getClassName()))
            ;
        // The service is created before its command is delivered, as the system would do.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return started;
    }

    // a command's error with the app in front: the dialog shows the message and the notification's buttons
    @Test
    public void commandErrorInFrontOffersRetryAndSms() throws Exception {
        // With the telephony feature present, the error dialog offers sending by SMS.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        // Every "command" request gets result 1 with the message shown in the dialog.
        server.on("command", (c, r) -> new JSONObject().put("result", 1).put("message", "Engine busy"));
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        BackgroundTest.runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> activity.getCurrentStatus() == MainActivity.DataStatus.OK);
        // the state tab's third button: Engine start
        ((android.view.ViewGroup) activity.findViewById(R.id.vCommands)).getChildAt(2).findViewById(R.id.ivButton).performClick();
        // The tap queues command 3, and the service below sends it.
        TestEnv.idle();
        runStarted(activity, CommandService.class);
        // The error dialog is shown as a fragment tagged "error".
        TestEnv.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog)
                ((ErrorFragment) activity.getSupportFragmentManager().findFragmentByTag("error")).getDialog();
        assertEquals("Engine busy", dialog.getContentView().getText().toString());
        assertEquals(activity.getString(R.string.send_sms), dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEUTRAL).getText().toString());
        // The positive button retries: NotificationService is started with the command action and
        // command 3, which is queued again for car 1.
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        Intent retry = runStarted(activity, NotificationService.class);
        assertEquals(NotificationService.ACTION_COMMAND, retry.getAction());
        assertEquals(3, retry.getIntExtra("command", 0));
        assertTrue(CommandQueue.hasCommand(1, 3));
    }

    @Test
    public void selectAndDeleteCar() throws Exception {
        TestEnv.login(server, "user", 0);
        TestEnv.login(server, "second", 1);
        MainActivity activity = start();
        Menu menu = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // This menu item selects the car in slot 0, both on screen and in the stored settings.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_dev1));
        assertEquals(0, activity.getSelectedId());
        assertEquals(0, SettingsStore.get().getId());
        // The delete item asks first; the positive button deletes the selected car, leaving only
        // slot 1.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_del_dev));
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertArrayEquals(new int[]{1}, SettingsStore.get().getIds());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        TestEnv.login(server, "user", 1);
        // With USB host support, the USB item is offered in the drawer.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST, true);
        MainActivity activity = start();
        Menu menu = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The items and screens are paired by index; each tap must start ContainerActivity with
        // the matching class.
        int[] items = {R.id.nav_add_dev, R.id.nav_settings, R.id.nav_support, R.id.nav_about, R.id.nav_lock, R.id.nav_usb};
        Class<?>[] screens = {LoginFragment.class, SettingsFragment.class, SupportFragment.class, AboutFragment.class,
                SecurityFragment.class, UsbFragment.class};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(menu.findItem(items[i]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getStringExtra("Class"));
        }
    }

    // the app's version: registration keeps it, the app starts again after it, About shows it
    @Test
    public void versionKeptByRegistrationAndShownInAbout() throws Exception {
        // A fixed push token, which registration must send to the server.
        com.google.firebase.iid.FirebaseInstanceId.getInstance().setToken("token-1");
        TestEnv.login(server, "user", 1);
        start();
        // the registration asked for 2 s after the start
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The registration job runs by hand; the car's token list on the server shows it reached
        // the server.
        BackgroundTest.runJob(RegisterJob.class);
        TestEnv.idleUntil(() -> server.car("user").tokens.contains("token-1"));
        TestEnv.idle();
        // A second start after registration; About must still show the version.
        MainActivity activity = start();
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_about, 0);
        ContainerActivity about = Robolectric.buildActivity(ContainerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The About screen shows the version label followed by ": 1.0".
        assertEquals(activity.getString(R.string.about_version) + ": 1.0", ((android.widget.TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void nightModeAndKeepScreenOn() throws Exception {
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        // Picking night mode "yes" stores the AppCompat night-mode constant in the settings.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_night_mode_yes));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SettingsStore.get().getNightMode());
        // The keep-screen-on item turns on the stored keyguard flag.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.keep_screen_on));
        assertTrue(SettingsStore.get().isDisable_keyguard());
    }

    @Test
    public void pullToRefreshPollsAtOnce() throws Exception {
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        BackgroundTest.runJob(UpdateJob.class);
        // Pull-to-refresh marks car 1 for a refresh and reschedules UpdateJob with no delay.
        activity.onRefresh();
        assertTrue(UpdateJob.isRefresh(1));
        assertEquals(0, BackgroundTest.pending(UpdateJob.class).getMinLatencyMillis());
    }

    @Test
    public void onlineCarAskedForItsStatusAndTheFabResetsTheAlarm() throws Exception {
        // An online car with alarm value 2, which the poll copies into CarState.
        server.car("user").state.put("online", true).put("alarm", 2);
        TestEnv.login(server, "user", 1);
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = screen.get();
        BackgroundTest.runJob(UpdateJob.class);
        TestEnv.idleUntil(() -> activity.getCurrentStatus() == MainActivity.DataStatus.OK && CarState.get(1).getAlarm() == 2);
        // back to the app: the online car is asked for its status, and again two minutes later
        screen.pause().resume();
        TestEnv.idleUntil(() -> server.last("command") != null);
        assertEquals(1808, server.last("command").getInt("command"));
        // The requests for 1808 so far are counted, so the next wait can tell when a new one
        // arrives.
        long asked = server.requests().stream().filter(r -> r.optInt("command") == 1808).count();
        // Two minutes of looper clock bring the next 1808 request.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
        TestEnv.idleUntil(() -> server.requests().stream().filter(r -> r.optInt("command") == 1808).count() > asked);

        // With the alarm set, the FAB sends set_state with alarm 0 and clears the alarm stored for
        // car 1.
        activity.findViewById(R.id.fab).performClick();
        TestEnv.idleUntil(() -> server.last("set_state") != null);
        assertEquals(0, server.last("set_state").getInt("alarm"));
        assertEquals(0, CarState.get(1).getAlarm());
    }

    @Test
    public void permissionsAreAskedAndDenialsKept() throws Exception {
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        activity.maybeRequestPermissions();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permissions are asked with request code 300, which the result call below repeats.
        assertEquals(300, asked.requestCode);
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        // Every requested permission is answered as denied; the first one must be stored as
        // denied.
        activity.onRequestPermissionsResult(300, asked.requestedPermissions, denied);
        assertTrue(SettingsStore.get().isDenied(asked.requestedPermissions[0]));
    }

    @Test
    public void grantedPermissionsThenTheSwitchOffer() throws Exception {
        // The login's CarState gets "v4" = 3, and a switch time of 1 is stored, before the
        // activity starts.
        ConfigStore.update(TestEnv.login(server, "user", 1), new JSONObject().put("v4", 3));
        SettingsStore.get().setSwitch_time(1);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        MainActivity activity = start();
        activity.maybeRequestPermissions();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission is
        // answered as granted.
        activity.onRequestPermissionsResult(300, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Five seconds later a snackbar offers a switch; its action opens the switch screen.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        activity.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(SwitchServerFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getStringExtra("Class"));
    }

    @Test
    public void mainScreenCommandsChoice() throws Exception {
        // The login returns car 1's CarState, which the choice below changes.
        CarState car = TestEnv.login(server, "user", 1);
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("ID", 1);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("Class", MainCommandsFragment.class.getName()).putExtra("args", args);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Tapping the first row makes car 1's main_off list hold just 1.
        list.getChildAt(0).performClick();
        assertArrayEquals(new int[]{1}, car.getMain_off());
    }

    @Test
    public void commandsTabOpensTheSendDialog() throws Exception {
        TestEnv.login(server, "user", 1);
        MainActivity activity = start();
        // Shown straight in MainActivity's content rather than through the panel.
        CommandsFragment tab = show(activity, new CommandsFragment());
        RecyclerView list = tab.getView().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getItemCount());
        // Tapping the first of the four commands queues command 1 for car 1.
        list.getChildAt(0).performClick();
        TestEnv.idle();
        assertTrue(CommandQueue.hasCommand(1, 1));
    }

    @Test
    public void canTabListsTheCanValues() throws Exception {
        TestEnv.login(server, "user", 1);
        CanFragment tab = show(start(), new CanFragment());
        // The CAN tab lists the car's two values.
        assertEquals(2, ((RecyclerView) tab.getView().findViewById(R.id.list)).getAdapter().getItemCount());
        // its view made again, as the tabs' pager does when the page comes back into reach
        tab.getParentFragmentManager().beginTransaction().detach(tab).commitNow();
        tab.getParentFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals(2, ((RecyclerView) tab.getView().findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void photosTabShowsEachCamera() throws Exception {
        server.car("user").photos.put(new JSONObject().put("channel", 1).put("time", 1).put("data", PHOTO));
        TestEnv.login(server, "user", 1);
        PhotosFragment tab = show(start(), new PhotosFragment());
        LinearLayout list = tab.getView().findViewById(R.id.list);
        // One camera with one photo gives one entry in the list.
        TestEnv.idleUntil(() -> list.getChildCount() == 1);
    }

    // a tall photo turned a quarter by two fingers that spread a little: it settles filling the image's height
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photoTurnedByTwoFingersFillsItsHeight() throws Exception {
        // The show_photo cap adds the photos tab, at index 4, and the photo is taller than wide.
        server.car("user").caps.getJSONObject("caps").put("show_photo", true);
        server.car("user").photos.put(new JSONObject().put("channel", 1).put("time", 1).put("data", TALL_PHOTO));
        TestEnv.login(server, "user", 1);
        MainActivity activity = openPanel();
        tapTab(activity, 4);
        TransformImageView[] image = new TransformImageView[1];
        frames(activity, () -> (image[0] = find(activity.viewPager, TransformImageView.class)) != null && image[0].getGlobalVisibleRect(new Rect()));
        android.view.View v = image[0];
        // The image view itself is wider than it is tall.
        assertTrue(v.isShown() && v.getGlobalVisibleRect(new Rect()) && v.getWidth() > v.getHeight());
        // Both fingers stay centred on the view. They start 270 px from the centre on a horizontal
        // line, then over ten steps turn 9° each, to 90°. Their distance grows 4% per step, to 1.4
        // × 270 = 378 px.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t0 = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t0, t0, android.view.MotionEvent.ACTION_DOWN, 1, cx, cy, 0, 270));
        // The pointer index goes in the action's bits from 8 up, so this is the second finger
        // going down.
        v.dispatchTouchEvent(touch(t0, t0 + 10, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, cx, cy, 0, 270));
        for (int step = 1; step <= 10; step++)
            v.dispatchTouchEvent(touch(t0, t0 + 10 + 40 * step, android.view.MotionEvent.ACTION_MOVE, 2, cx, cy, 9 * step, 270 * (1 + 0.04f * step)));
        v.dispatchTouchEvent(touch(t0, t0 + 500, android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, cx, cy, 90, 378));
        v.dispatchTouchEvent(touch(t0, t0 + 510, android.view.MotionEvent.ACTION_UP, 1, cx, cy, 90, 378));
        // Frames run until 1.5 s after the first touch, so the settle animation ends.
        frames(activity, () -> android.os.SystemClock.uptimeMillis() > t0 + 1500);
        // The quarter turn is stored as 90 for camera 1.
        assertEquals(90, CarState.get(1).getCamRotate(1));
        android.graphics.drawable.Drawable photo = image[0].getDrawable();
        // The photo's own bounds, mapped through the image matrix, give the size shown on screen.
        android.graphics.RectF shown = new android.graphics.RectF(0, 0, photo.getIntrinsicWidth(), photo.getIntrinsicHeight());
        image[0].getImageMatrix().mapRect(shown);
        // Turned a quarter, the tall photo's height must fill the view's height to within 2 px.
        assertEquals(v.getHeight(), shown.height(), 2);
    }

    /** a touch of one or two fingers placed opposite each other about (cx, cy), at the angle and distance r from it */
    static android.view.MotionEvent touch(long down, long time, int action, int fingers, float cx, float cy, float degrees, float r) {
        // Each finger has its pointer id equal to its index.
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[fingers];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[fingers];
        double a = Math.toRadians(degrees);
        for (int i = 0; i < fingers; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new android.view.MotionEvent.PointerCoords();
            // Finger 0 is placed at −r and finger 1 at +r along the angle from (cx, cy). With one
            // finger, it sits at the −r end.
            at[i].x = cx + (i == 0 ? -1 : 1) * r * (float) Math.cos(a);
            at[i].y = cy + (i == 0 ? -1 : 1) * r * (float) Math.sin(a);
            // Pressure and size are both set to 1.
            at[i].pressure = at[i].size = 1;
        }
        // No meta or button state, precision 1 on both axes, device 0, no edge flags, the
        // touchscreen as source and no flags.
        return android.view.MotionEvent.obtain(down, time, action, fingers, ids, at, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Depth-first search from v itself: returns the first view of the type in child order, or
     * null.
     */
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
