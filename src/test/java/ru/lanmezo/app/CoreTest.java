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
    CarServer server;
    final AtomicReference<JSONObject> result = new AtomicReference<>();
    final AtomicReference<String> error = new AtomicReference<>();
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

    JSONObject send(WebSocketManager.Request request) throws Exception {
        request.setListener(listener);
        request.start2();
        TestEnv.idleUntil(() -> result.get() != null || error.get() != null);
        return result.get();
    }

    @Test
    public void loginStoresTheCar() throws Exception {
        LoginFragment.LoginParams params = new LoginFragment.LoginParams();
        params.login = "user";
        params.password = "secret";
        JSONObject reply = send(new WebSocketManager.Request("key", params));

        CarState car = CarState.create(1);
        ConfigStore.update(car, reply);
        ConfigStore.update(car, reply.getJSONObject("state"));
        CarState.save();

        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("car_1", "");
        assertEquals(server.car("user").key, new JSONObject(stored).getString("key"));
        assertEquals(server.car("user").deviceid, car.getDeviceid());
        assertEquals("55.751244,37.618423", car.getGps());
        assertEquals("ws", server.last("key").getString("transport"));
    }

    @Test
    public void binaryRepliesAreInflated() throws Exception {
        server.binaryReplies = true;
        LoginFragment.LoginParams params = new LoginFragment.LoginParams();
        params.login = "user";
        params.password = "secret";
        assertEquals(server.car("user").deviceid, send(new WebSocketManager.Request("key", params)).getString("deviceid"));
    }

    @Test
    public void subscriptionGoesOverHttpWithTheKey() throws Exception {
        CarState car = CarState.create(2);
        car.setKey(server.car("user").key);
        JSONObject reply = send(new WebSocketManager.KeyedRequest("caps", 2, null) {
            @Override
            void start2() {
                WebSocketManager.getInstance().subscribe(this);
            }
        });
        ConfigStore.update(car, reply);
        assertEquals("Car 1", car.getName());
        assertEquals(4, car.getCmd().length);
        assertEquals("http", server.last("caps").getString("transport"));
    }

    @Test
    public void authErrorReachesTheListener() throws Exception {
        CarState.create(3).setKey("stale");
        assertNull(send(new WebSocketManager.KeyedRequest("state", 3, null)));
        assertEquals("Auth error", error.get());
    }

    @Test
    public void updateMapsFieldsAndReportsTheChangedOnes() throws Exception {
        CarState car = CarState.create(4);
        Set<String> changed = ConfigStore.update(car, new JSONObject(
                "{\"speed\":\"42\",\"guard\":true,\"name\":\"A\",\"unknown\":1,\"cmd\":[{\"id\":5,\"name\":\"Arm\"}]}"));
        assertEquals(Set.of("speed", "guard", "name", "cmd"), changed);
        assertEquals(42, car.getSpeed());
        assertEquals("Arm", car.getCommand(5).name);
        assertNull(ConfigStore.update(car, new JSONObject("{\"speed\":42,\"guard\":true,\"name\":\"A\"}")));
        // a type error skips only that field
        assertEquals(Set.of("hood"), ConfigStore.update(car, new JSONObject("{\"speed\":\"fast\",\"hood\":true}")));
        assertEquals(42, car.getSpeed());
    }

    @Test
    public void versionCompare() {
        assertTrue(CarState.checkVersion("5.12", "5.12a"));
        assertTrue(CarState.checkVersion("5.9", "5.12"));
        assertFalse(CarState.checkVersion("5.12b", "5.12a"));
        assertFalse(CarState.checkVersion("6.0", "5.99"));
        assertFalse(CarState.checkVersion("x", "5.1"));
    }
}
