/*
 * Stand-in for the car server (the real one commands the car units and is not rebuilt here).
 * One port on 127.0.0.1 carries both transports the app speaks: the WebSocket at "/" (one JSON
 * request per frame, replies carry the request "id") and HTTP "POST /<method>" with the JSON
 * parameters as the body. It keeps a small state per car and computes every reply from it.
 */
package ru.lanmezo.stub;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarServer {
    /** answers one method for a car (null car: no valid skey) */
    public interface Handler {
        JSONObject handle(Car car, JSONObject request) throws Exception;
    }

    public static class Car {
        public final String login;
        public String password;
        public String key;
        public String auth;
        public String deviceid;
        public String ccode = "1234";
        /** top-level CarState fields of the key / caps / set replies */
        public final JSONObject info = new JSONObject();
        /** the car's state object (CarState fields) */
        public final JSONObject state = new JSONObject();
        /** the caps reply: cmd, settings, event_types, events, sms, timers ... and "caps" with the feature flags */
        public final JSONObject caps = new JSONObject();
        /** setting values, as "settings" returns them and "set" stores them */
        public final JSONObject settings = new JSONObject();
        /** sensor type -> [{t, v}] */
        public final JSONObject history = new JSONObject();
        public final JSONObject gps = new JSONObject();
        public final JSONObject diagram = new JSONObject();
        public final JSONArray stat = new JSONArray();
        public final JSONArray cmdHistory = new JSONArray();
        /** [{track: "lat,lon,q,time|..."}] */
        public final JSONArray tracks = new JSONArray();
        /** the last photo of each camera: [{channel, time, data (base64 JPEG/PNG)}] */
        public final JSONArray photos = new JSONArray();
        public boolean parkBegin;
        /** devices registered for pushes: [{name, time}] */
        public final JSONArray devices = new JSONArray();
        public final List<String> tokens = new ArrayList<>();

        Car(String login, String password, int n) throws Exception {
            this.login = login;
            this.password = password;
            key = "K" + n + Long.toHexString(Double.doubleToLongBits(Math.random()));
            auth = "A" + n + Long.toHexString(Double.doubleToLongBits(Math.random()));
            deviceid = "86000000000000" + n;
            long now = System.currentTimeMillis();
            info.put("name", "Car " + n).put("phone", "+7900123456" + n).put("device_type", "T5").put("version", "5.12a");
            state.put("time", now).put("online", true).put("gps", "55.751244,37.618423").put("gps_valid", true)
                    .put("hdop", 8).put("speed", 0).put("course", -1).put("satelites", 9)
                    .put("guard", false).put("guard_mode", 0).put("guard_time", now - 3600000)
                    .put("ignition", false).put("engine", false).put("door_fl", false).put("door_fr", false)
                    .put("door_bl", false).put("door_br", false).put("hood", false).put("trunk", false)
                    .put("alarm", 0).put("power", 12.64).put("reserved", 4.1).put("temperature", "1:21,2:15")
                    .put("balance", "153.20").put("gsm_level", -71).put("mileage", 124500).put("fuel_percent", 48)
                    .put("can", "GC").put("input", 1).put("n_input", 4).put("in_out", 0).put("n_in_out", 2)
                    .put("rele", 0).put("n_rele", 2).put("last_stand", now - 3000000).put("card", 0);
            caps.put("cmd", new JSONArray()
                    .put(command(1, "Arm", "ic_lock", 17, "1234 GUARD ON|ARMED|!ERROR", "guard=true"))
                    .put(command(2, "Disarm", "tb_key", 18, "1234 GUARD OFF|DISARMED|!ERROR", "guard=false"))
                    .put(command(3, "Engine start", "tb_engine", 19, "1234 START|STARTED|!FAIL", "engine=true"))
                    .put(command(4, "Engine stop", "status_engine", 20, "1234 STOP|STOPPED", "engine=false")));
            caps.put("event_types", new JSONArray()
                    .put(new JSONObject().put("type", 1).put("name", "Door opened").put("level", 0))
                    .put(new JSONObject().put("type", 2).put("name", "Shock").put("level", 1)));
            caps.put("events", new JSONArray().put("Alarms").put("Info"));
            caps.put("settings", new JSONArray()
                    .put(new JSONObject().put("id", "notify_door").put("name", "Door notification"))
                    .put(new JSONObject().put("id", "az_time").put("name", "Run time").put("min", 5).put("max", 30).put("unit", "min")));
            caps.put("sms", new JSONArray().put(new JSONObject().put("sms", "ALARM (.*)").put("alarm", "Alarm by SMS")));
            caps.put("timers", new JSONArray().put(new JSONObject().put("id", 40).put("type", 1).put("name", "Autostart")));
            caps.put("pay_state", 0).put("firstEvent", now - 300L * 86400000).put("v4", 0);
            caps.put("caps", new JSONObject().put("stat", true).put("show_photo", false).put("diagram", false)
                    .put("channels", false).put("pointer", false).put("notify_main", 115).put("notify_balance", 50));
            settings.put("notify_door", true).put("az_time", 10).put("tz", 180).put("filter_events", new JSONArray())
                    .put("timers", new JSONArray());
        }

        static JSONObject command(int id, String name, String icon, int inet, String sms, String done) throws Exception {
            return new JSONObject().put("id", id).put("name", name).put("icon", icon).put("inet", inet)
                    .put("sms", sms).put("done", done).put("on", true).put("group", "g" + (id + 1) / 2);
        }

        JSONObject capsReply() throws Exception {
            return merge(merge(new JSONObject(), info), caps);
        }

        JSONObject findCommand(int inet) throws Exception {
            JSONArray cmd = caps.getJSONArray("cmd");
            for (int i = 0; i < cmd.length(); i++) {
                if (cmd.getJSONObject(i).optInt("inet") == inet)
                    return cmd.getJSONObject(i);
            }
            return null;
        }
    }

    /** the command that only asks the unit for its status */
    public static final int STATUS_COMMAND = 1808;

    /** send WebSocket replies as zlib-deflated UTF-16LE binary frames, as the server may */
    public volatile boolean binaryReplies;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Car> cars = new LinkedHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();

    public CarServer() throws IOException {
        defaultHandlers();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
                    return new MockResponse().withWebSocketUpgrade(new Socket());
                try {
                    JSONObject params = new JSONObject(request.getBody().readUtf8());
                    String method = path.substring(1).split("\\?")[0];
                    return new MockResponse().setHeader("Content-Type", "application/json")
                            .setBody(answer(method, params, "http").toString());
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    /** points the app's setting "server" at this stand-in */
    public void pointApp(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", url()).commit();
    }

    public synchronized Car addCar(String login, String password) throws Exception {
        Car car = new Car(login, password, cars.size() + 1);
        cars.put(login, car);
        return car;
    }

    public synchronized Car car(String login) {
        return cars.get(login);
    }

    /** every request received, in order: the parameters with "get" = method and "transport" = ws / http */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** the last request of a method, or null */
    public synchronized JSONObject last(String method) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (method.equals(requests.get(i).optString("get")))
                return requests.get(i);
        }
        return null;
    }

    /** replaces the answer of a method */
    public synchronized void on(String method, Handler handler) {
        handlers.put(method, handler);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    class Socket extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject request = new JSONObject(text);
                JSONObject reply = answer(request.getString("get"), request, "ws");
                reply.put("id", request.getInt("id"));
                if (binaryReplies)
                    webSocket.send(deflate(reply.toString()));
                else
                    webSocket.send(reply.toString());
            } catch (Exception e) {
                webSocket.close(1011, String.valueOf(e));
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }
    }

    static ByteString deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_16LE));
        deflater.finish();
        Buffer out = new Buffer();
        byte[] chunk = new byte[4096];
        while (!deflater.finished())
            out.write(chunk, 0, deflater.deflate(chunk));
        return out.readByteString();
    }

    synchronized JSONObject answer(String method, JSONObject request, String transport) throws Exception {
        JSONObject logged = new JSONObject(request.toString()).put("get", method).put("transport", transport);
        logged.remove("id");
        requests.add(logged);
        Handler handler = handlers.get(method);
        if (handler == null)
            return error("Unknown method");
        Car car = null;
        for (Car c : cars.values()) {
            if (c.key.equals(request.optString("skey", null)))
                car = c;
        }
        if (car == null && !method.equals("key") && !method.equals("support") && !method.equals("reg") && !method.equals("ack"))
            return error("Auth error");
        JSONObject reply = handler.handle(car, request);
        return reply == null ? new JSONObject() : reply;
    }

    static JSONObject error(String text) throws Exception {
        return new JSONObject().put("error", text).put("reason", 0);
    }

    static JSONObject merge(JSONObject to, JSONObject from) throws Exception {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
        return to;
    }

    /** "a=b,c=d" -> fields set on the object (the app's state language) */
    static void applyState(JSONObject to, String state) throws Exception {
        for (String term : state.split("[,;]")) {
            String[] kv = term.trim().split("=", 2);
            if (kv[0].isEmpty())
                continue;
            Object v = kv.length < 2 ? true : kv[1].equals("true") || kv[1].equals("false") ? Boolean.valueOf(kv[1]) : kv[1];
            to.put(kv[0].startsWith("!") ? kv[0].substring(1) : kv[0], kv[0].startsWith("!") ? false : v);
        }
    }

    private void defaultHandlers() {
        handlers.put("key", (car, r) -> {
            for (Car c : cars.values()) {
                boolean byPassword = c.login.equals(r.optString("login")) && c.password.equals(r.optString("password"));
                boolean byAuth = c.auth.equals(r.optString("auth", null));
                if (byPassword || byAuth) {
                    JSONObject reply = merge(new JSONObject(), c.info);
                    return reply.put("key", c.key).put("auth", c.auth).put("deviceid", c.deviceid)
                            .put("state", new JSONObject(c.state.toString())).put("caps", new JSONObject(c.caps.toString()))
                            .put("set", new JSONObject(c.settings.toString()));
                }
            }
            return error("Auth error");
        });
        handlers.put("caps", (car, r) -> car.capsReply());
        // the unit reports all the time: its data is as new as the poll
        handlers.put("state", (car, r) -> new JSONObject(car.state.put("time", System.currentTimeMillis()).toString()));
        handlers.put("reg", (car, r) -> {
            JSONArray devices = r.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                for (Car c : cars.values()) {
                    if (c.key.equals(devices.getJSONObject(i).optString("skey"))) {
                        c.tokens.add(r.optString("token"));
                        c.devices.put(new JSONObject().put("name", r.optString("name")).put("time", System.currentTimeMillis()));
                    }
                }
            }
            return new JSONObject();
        });
        handlers.put("settings", (car, r) -> {
            if ("config".equals(r.optString("part")))
                return new JSONObject().put("filter_events", car.settings.optJSONArray("filter_events"));
            return new JSONObject(car.settings.toString());
        });
        handlers.put("set", (car, r) -> {
            for (Iterator<String> it = r.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.equals("skey") || k.equals("device") || k.equals("tz") || k.equals("timezone") || k.equals("app") || k.equals("lang"))
                    continue;
                if (k.equals("name"))
                    car.info.put("name", r.get(k));
                else
                    car.settings.put(k, r.get(k));
            }
            car.cmdHistory.put(new JSONObject().put("time", System.currentTimeMillis()).put("text", "Settings").put("status", "")
                    .put("device", r.optString("device")).put("error", "").put("send", System.currentTimeMillis()));
            return merge(new JSONObject(), car.info).put("caps", new JSONObject(car.caps.toString()));
        });
        handlers.put("command", (car, r) -> {
            int inet = r.getInt("command");
            if (inet == STATUS_COMMAND)
                return new JSONObject().put("result", 0);
            JSONObject cmd = car.findCommand(inet);
            if (cmd == null)
                return new JSONObject().put("result", 1).put("message", "Unknown command");
            if (cmd.optBoolean("inet_ccode") && !car.ccode.equals(r.optString("ccode")))
                return new JSONObject().put("result", 3).put("message", "Wrong code");
            if (cmd.has("done"))
                applyState(car.state, cmd.getString("done"));
            car.state.put("time", System.currentTimeMillis());
            long now = System.currentTimeMillis();
            car.cmdHistory.put(new JSONObject().put("time", now).put("text", cmd.getString("name")).put("status", "OK")
                    .put("device", r.optString("device")).put("error", "").put("send", now));
            return new JSONObject().put("result", 0);
        });
        handlers.put("set_state", (car, r) -> {
            for (Iterator<String> it = r.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("skey"))
                    car.state.put(k, r.get(k));
            }
            return new JSONObject();
        });
        handlers.put("auth", (car, r) -> {
            if (!car.password.equals(r.optString("old_password")))
                return error("Wrong password");
            cars.remove(car.login);
            Car renamed = car;
            if (r.has("login") && !r.getString("login").equals(car.login)) {
                renamed = new Car(r.getString("login"), r.getString("password"), cars.size() + 1);
                renamed.key = car.key;
                renamed.auth = car.auth;
                renamed.deviceid = car.deviceid;
                merge(renamed.info, car.info);
                merge(renamed.state, car.state);
            }
            renamed.password = r.optString("password", car.password);
            cars.put(renamed.login, renamed);
            return new JSONObject().put("login", renamed.login);
        });
        handlers.put("reglist", (car, r) -> new JSONObject().put("devices", new JSONArray(car.devices.toString())));
        handlers.put("support", (car, r) -> new JSONObject());
        // push message received (GSMAckJob): {message_id}
        handlers.put("ack", (car, r) -> new JSONObject());
        handlers.put("history", (car, r) -> {
            JSONArray all = car.history.optJSONArray(r.optString("type"));
            JSONArray res = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                long t = all.getJSONObject(i).getLong("t");
                if (t >= r.optLong("begin") && t < r.optLong("end", Long.MAX_VALUE))
                    res.put(all.getJSONObject(i));
            }
            return new JSONObject().put("res", res);
        });
        handlers.put("gps", (car, r) -> new JSONObject(car.gps.toString()));
        handlers.put("stat", (car, r) -> new JSONObject().put("stat", new JSONArray(car.stat.toString())));
        handlers.put("cmd_history", (car, r) -> {
            long to = r.optLong("to", Long.MAX_VALUE);
            int limit = r.optInt("limit", 40);
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < car.cmdHistory.length(); i++) {
                if (car.cmdHistory.getJSONObject(i).getLong("time") < to)
                    items.add(car.cmdHistory.getJSONObject(i));
            }
            items.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray cmd = new JSONArray();
            for (int i = 0; i < items.size() && i < limit; i++)
                cmd.put(items.get(i));
            return new JSONObject().put("cmd", cmd).put("more", items.size() > limit);
        });
        handlers.put("tracks", (car, r) -> {
            long begin = r.optLong("begin");
            long end = r.optLong("end", Long.MAX_VALUE);
            JSONArray out = new JSONArray();
            for (int i = 0; i < car.tracks.length(); i++) {
                StringBuilder sb = new StringBuilder();
                for (String point : car.tracks.getJSONObject(i).getString("track").split("\\|")) {
                    long t = Long.parseLong(point.split(",")[3]);
                    if (t > begin && t < end)
                        sb.append(sb.length() > 0 ? "|" : "").append(point);
                }
                if (sb.length() > 0)
                    out.put(new JSONObject().put("track", sb.toString()));
            }
            return new JSONObject().put("tracks", out).put("park_begin", car.parkBegin);
        });
        handlers.put("diagram", (car, r) -> {
            if (!r.has("diagram"))
                return new JSONObject(car.diagram.toString());
            JSONObject changes = new JSONObject();
            for (String k : new String[]{"out", "diagram", "device_name"}) {
                if (r.has(k) && !String.valueOf(r.get(k)).equals(String.valueOf(car.diagram.opt(k)))) {
                    car.diagram.put(k, r.get(k));
                    changes.put(k, r.get(k));
                }
            }
            return new JSONObject().put("changes", changes);
        });
        handlers.put("photos", (car, r) -> new JSONObject().put("photos", new JSONArray(car.photos.toString())));
        handlers.put("upgrade", (car, r) -> {
            car.info.put("v4", 0);
            return new JSONObject();
        });
    }
}
