/*
 * Runs the app's request layer against a CarServer from TestEnv, with replies stored in CarState.
 * Most tests build a WebSocketManager request, give it the shared listener and start it. They then
 * wait until the listener has a reply or an error text. Replies go through ConfigStore.update into
 * a CarState, and the server's last request per method shows which transport carried it. The rest
 * check the retry timer against a server that answers 503, the change set ConfigStore.update
 * returns, and how CarState.checkVersion orders versions.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lanmezo.stub.CarServer;

/** The transport and the data path: requests over the WebSocket and HTTP, replies stored in CarState. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Made fresh in setUp with one car, "user"/"secret", and shut down in tearDown, so no test
     * sees another's requests.
     */
    CarServer server;
    /**
     * The listener's callbacks may run off the test thread, so the reply and error text sit in
     * atomic references. JUnit builds a new instance for each test method, so both start null in
     * every test.
     */
    final AtomicReference<JSONObject> result = new AtomicReference<>();
    final AtomicReference<String> error = new AtomicReference<>();
    /**
     * Keeps only the latest reply or error text; the request and the numeric reason are not looked
     * at.
     */
    final WebSocketManager.RequestListener listener = new WebSocketManager.RequestListener() {
        @Override
        public void onRequestResult(WebSocketManager.Request request, JSONObject json) {
            result.set(json);
        }

        @Override
        public void onRequestError(WebSocketManager.Request request, String text, int reason) {
            error.set(text);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        server.addCar("user", "secret");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The listener is set before start so the first callback cannot be missed. The wait ends on
     * either outcome, so on an error this returns null and callers can assertNull it.
     */
    JSONObject send(WebSocketManager.Request request) throws Exception {
        request.setListener(listener);
        request.start();
        TestEnv.idleUntil(() -> result.get() != null || error.get() != null);
        return result.get();
    }

    @Test
    public void loginStoresTheCar() throws Exception {
        LoginFragment.LoginParams params = new LoginFragment.LoginParams();
        params.login = "user";
        params.password = "secret";
        // The "key" method with login and password is the login; its reply carries the car's key,
        // deviceid and a nested "state" object.
        JSONObject reply = send(new WebSocketManager.Request("key", params));

        // The reply is applied in two passes, first its top-level fields and then the nested
        // "state" object, which carries the GPS position checked below.
        CarState car = CarState.create(1);
        ConfigStore.update(car, reply);
        ConfigStore.update(car, reply.getJSONObject("state"));
        // The saved car lands in the default shared preferences under "car_" plus its id, here
        // "car_1". If nothing was written, the "" default makes the JSONObject parse below throw.
        CarState.save();

        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("car_1", "");
        assertEquals(server.car("user").key, new JSONObject(stored).getString("key"));
        assertEquals(server.car("user").deviceid, car.getDeviceid());
        assertEquals("55.751244,37.618423", car.getGps());
        // The server records the transport of each request; the login must have used the
        // WebSocket.
        assertEquals("ws", server.last("key").getString("transport"));
    }

    @Test
    public void binaryRepliesAreInflated() throws Exception {
        // Makes the server send its replies as binary frames. The test passes only if such a reply
        // still yields the same JSON with the car's deviceid.
        server.binaryReplies = true;
        LoginFragment.LoginParams params = new LoginFragment.LoginParams();
        params.login = "user";
        params.password = "secret";
        assertEquals(server.car("user").deviceid, send(new WebSocketManager.Request("key", params)).getString("deviceid"));
    }

    @Test
    public void subscriptionGoesOverHttpWithTheKey() throws Exception {
        // Car 2 gets the server's real key, so the KeyedRequest below is accepted.
        CarState car = CarState.create(2);
        car.setKey(server.car("user").key);
        // Overriding start routes this request through subscribe instead of the normal send. The
        // server then records it with the "http" transport.
        JSONObject reply = send(new WebSocketManager.KeyedRequest("caps", 2, null) {
            @Override
            void start() {
                WebSocketManager.getInstance().subscribe(this);
            }
        });
        ConfigStore.update(car, reply);
        assertEquals("Car 1", car.getName());
        // The server's caps for this car hold four commands.
        assertEquals(4, car.getCmd().length);
        assertEquals("http", server.last("caps").getString("transport"));
    }

    @Test
    public void authErrorReachesTheListener() throws Exception {
        // Car 3's key "stale" is unknown to the server. The request therefore gives no reply, and
        // the listener gets the text "Auth error".
        CarState.create(3).setKey("stale");
        assertNull(send(new WebSocketManager.KeyedRequest("state", 3, null)));
        assertEquals("Auth error", error.get());
    }

    // a socket opened on mobile data after wifi came up is made again over wifi, and the request answered
    @Test
    public void socketMadeAgainOverWifi() throws Exception {
        // Robolectric's shadow of ConnectivityManager lets the test choose which network is
        // active. Mobile data is active when the request starts.
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        org.robolectric.shadows.ShadowConnectivityManager network = org.robolectric.Shadows.shadowOf(cm);
        network.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The request for car 0 is built before car 0's state exists. The key is set before start,
        // which is when it is read.
        WebSocketManager.KeyedRequest request = new WebSocketManager.KeyedRequest("state", 0, null);
        CarState.create(0).setKey(server.car("user").key);
        request.setListener(listener);
        request.start();
        // Wi-Fi becomes the active network after start. The test passes once a reply arrives;
        // idleUntil gives no other assertion.
        network.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        TestEnv.idleUntil(() -> result.get() != null);
    }

    // a server that does not take the socket: the request fails only after the retry timer's three turns
    @Test
    public void failedConnectionRetriesOnTheTimer() throws Exception {
        // Every request to this server, the WebSocket upgrade included, gets a 503 after a 100 ms
        // header delay, so the socket can never open.
        okhttp3.mockwebserver.MockWebServer busy = new okhttp3.mockwebserver.MockWebServer();
        busy.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest r) {
                return new okhttp3.mockwebserver.MockResponse().setResponseCode(503).setHeadersDelay(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        });
        busy.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // commit, not apply, writes the "server" preference at once, before the request below
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server", "ws://127.0.0.1:" + busy.getPort()).commit();
        // Empty login params are enough, since the connection never gets far enough to send them.
        WebSocketManager.Request request = new WebSocketManager.Request("key", new LoginFragment.LoginParams());
        request.setListener(listener);
        request.start();
        // About two seconds of real time while the loopers run without the clock moving. No error
        // yet shows that the first failed connect is not reported to the listener.
        for (int i = 0; i < 100; i++) {
            TestEnv.idle();
            Thread.sleep(20);
        }
        assertNull(error.get());
        int turns = 0;
        // Each turn moves the main looper clock 3 s, which fires any retry timer due. It then
        // gives the network thread 500 ms of real time and runs what it posted. The loop stops at
        // 10 turns.
        while (error.get() == null && turns < 10) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            turns++;
            Thread.sleep(500);
            TestEnv.idle();
        }
        // The error must first appear on the third turn, no sooner and no later, so the request
        // gives up only between 6 and 9 s of looper time.
        assertEquals(3, turns);
        busy.shutdown();
    }

    @Test
    public void updateMapsFieldsAndReportsTheChangedOnes() throws Exception {
        CarState car = CarState.create(4);
        // "speed" comes as the string "42" and is stored as the int 42. "unknown" maps to no
        // field, so it is not in the returned set, while "cmd" is.
        Set<String> changed = ConfigStore.update(car, new JSONObject(
                "{\"speed\":\"42\",\"guard\":true,\"name\":\"A\",\"unknown\":1,\"cmd\":[{\"id\":5,\"name\":\"Arm\"}]}"));
        assertEquals(Set.of("speed", "guard", "name", "cmd"), changed);
        assertEquals(42, car.getSpeed());
        assertEquals("Arm", car.getCommand(5).name);
        // The same values again, with speed now the number 42, change nothing, and the result is
        // null rather than an empty set.
        assertNull(ConfigStore.update(car, new JSONObject("{\"speed\":42,\"guard\":true,\"name\":\"A\"}")));
        // a type error skips only that field
        assertEquals(Set.of("hood"), ConfigStore.update(car, new JSONObject("{\"speed\":\"fast\",\"hood\":true}")));
        // "fast" could not be read as a speed, so the earlier 42 stays while "hood" in the same
        // update was still applied.
        assertEquals(42, car.getSpeed());
    }

    @Test
    public void versionCompare() {
        // In these cases the result is true when the first version is older than the second.
        // "5.12" is older than "5.12a", and 9 is below 12 as a number although "9" sorts after
        // "12" as text. A later letter, a higher major version or an unreadable first version
        // gives false.
        assertTrue(CarState.checkVersion("5.12", "5.12a"));
        assertTrue(CarState.checkVersion("5.9", "5.12"));
        assertFalse(CarState.checkVersion("5.12b", "5.12a"));
        assertFalse(CarState.checkVersion("6.0", "5.99"));
        assertFalse(CarState.checkVersion("x", "5.1"));
    }
}
