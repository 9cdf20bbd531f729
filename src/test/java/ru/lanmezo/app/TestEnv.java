package ru.lanmezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ru.lanmezo.stub.CarServer;

/** Shared test setup: the car-server stand-in, static state reset between tests, main-looper waits. */
class TestEnv {
    /** a fresh stand-in with the app pointed at it; the app's static state reset */
    static CarServer server() throws Exception {
        reset();
        CarServer server = new CarServer();
        server.pointApp(RuntimeEnvironment.getApplication());
        // Creates the singleton again after reset() cleared it. idle() then runs what it posted to
        // the main looper.
        WebSocketManager.getInstance();
        idle();
        return server;
    }

    /** clears what the app keeps in static fields, as a new process would start */
    static void reset() throws Exception {
        set(SettingsStore.class, "instance", null);
        // receivers of earlier tests' activities stay registered in the one LocalBroadcastManager
        set(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ((SparseArray<?>) get(CarState.class, "config")).clear();
        WebSocketManager old = (WebSocketManager) get(WebSocketManager.class, "instance");
        if (old != null) {
            // the old connection must not retry into the next test
            if (WebSocketManager.getRetryTimer(old) != null)
                WebSocketManager.getRetryTimer(old).cancel();
            // Cleared even when no timer was set, so a later reset finds nothing to cancel.
            WebSocketManager.setRetryTimer(old, null);
            if (WebSocketManager.getSocket(old) != null)
                WebSocketManager.getSocket(old).cancel();
        }
        set(WebSocketManager.class, "instance", null);
        // Any request still pending from an earlier test is dropped along with its listener.
        WebSocketManager.getPendingRequests().clear();
        ((Collection<?>) get(WebSocketManager.class, "subscriptions")).clear();
        // background work: running jobs, pending commands, polls, notification ids
        clearStatic("JobDispatcher", "runningJobs");
        clearStatic("CommandQueue", "commands");
        clearStatic("UpdateJob", "refreshing");
        clearStatic("UpdateJob", "watchers");
        clearStatic("Notification", "notifications");
        clearStatic("Notification", "channels_setup");
        // car settings: the link to a locally attached alarm unit
        set(DiagramService.class, "link", null);
    }

    /** empties a static collection (or resets a static flag) of an app class, by name */
    static void clearStatic(String className, String name) throws Exception {
        // A class the app does not have is skipped quietly. A missing field in a class that exists
        // still throws NoSuchFieldException from get().
        Class<?> c;
        try {
            c = Class.forName("ru.lanmezo.app." + className);
        } catch (ClassNotFoundException e) {
            return;
        }
        // A SparseArray, Collection or Map is emptied and a Boolean is set to false. A null or any
        // other value is left as it is.
        Object v = get(c, name);
        if (v instanceof SparseArray)
            ((SparseArray<?>) v).clear();
        else if (v instanceof Collection)
            ((Collection<?>) v).clear();
        else if (v instanceof java.util.Map)
            ((java.util.Map<?, ?>) v).clear();
        else if (v instanceof Boolean)
            set(c, name, false);
    }

    /** a car logged in as the login screen does it: the "key" reply stored in CarState, the car added and selected */
    static CarState login(CarServer server, String login, int id) throws Exception {
        LoginFragment.LoginParams params = new LoginFragment.LoginParams();
        params.login = login;
        params.password = server.car(login).password;
        java.util.concurrent.atomic.AtomicReference<org.json.JSONObject> reply = new java.util.concurrent.atomic.AtomicReference<>();
        WebSocketManager.Request request = new WebSocketManager.Request("key", params);
        request.setListener(new WebSocketManager.RequestListener() {
            @Override
            public void onRequestResult(WebSocketManager.Request r, org.json.JSONObject json) {
                reply.set(json);
            }

            @Override
            public void onRequestError(WebSocketManager.Request r, String error, int reason) {
            }
        });
        request.start();
        // onRequestError leaves reply null, so a refused login ends in the 30 s timeout rather
        // than in an error.
        idleUntil(() -> reply.get() != null);
        CarState car = CarState.create(id);
        car.setLogin(login);
        // The reply is applied at four levels: its top-level fields, then "state", then "caps",
        // then the feature flags nested in caps.caps. If "state" or "caps" is missing,
        // getJSONObject throws JSONException.
        ConfigStore.update(car, reply.get());
        ConfigStore.update(car, reply.get().getJSONObject("state"));
        ConfigStore.update(car, reply.get().getJSONObject("caps"));
        ConfigStore.update(car, reply.get().getJSONObject("caps").getJSONObject("caps"));
        CarState.save();
        SettingsStore settings = SettingsStore.get();
        // The id is appended only if it is absent, so logging in with the same id twice keeps one
        // entry.
        if (!org.apache.commons.lang3.ArrayUtils.contains(settings.getIds(), id))
            settings.setIds(org.apache.commons.lang3.ArrayUtils.add(settings.getIds(), id));
        settings.setId(id);
        settings.setTerm(true);
        SettingsStore.save();
        return car;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds; fails after 30 s */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time, not looper time: replies arrive from the socket's own threads, and
        // the 20 ms sleep gives them real time. The condition is checked after every idle, and the
        // deadline only after a failed check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Reads static fields only, since the receiver is null. setAccessible reaches private fields,
     * and an unknown name throws NoSuchFieldException.
     */
    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
