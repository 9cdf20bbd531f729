/*
 * Keeps one OkHttp WebSocket to the configured server and sends API requests over it as JSON text
 * messages. Each request gets an integer id and waits in a static table until a reply with that id
 * arrives; requests made while disconnected wait there too and go out when onOpen fires. Failed
 * connections are retried by a three-second timer built on the main thread, up to three times,
 * after which every waiting request is failed. An idle socket may be dropped after thirty seconds,
 * and suspend marks tracked subscriptions so that their errors re-create them.
 */
package ru.lanmezo.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.Inflater;

import org.json.JSONObject;

// WebSocket-соединение с сервером и очередь запросов к нему
public class WebSocketManager extends okhttp3.WebSocketListener {
    /**
     * One API call: the method and params become a JSON message and the listener receives the
     * reply; every instance is queued on the shared singleton.
     */
    static class Request {
        String method;
        Object params;
        RequestListener listener;

        Request(String method, Object params) {
            this.method = method;
            this.params = params;
        }

        void enqueue(boolean force) {
            enqueueRequest(getInstance(), this, force);
        }

        /**
         * A nonzero reason reaches the listener with null error text; zero removes silently, as
         * cancel does. Either way a later reply with this id is ignored, and emptying the table
         * schedules the idle shutdown.
         */
        void complete(int reason) {
            if (reason != 0 && listener != null) {
                listener.onRequestError(this, null, reason);
            }
            setListener(null);
            removeRequest(getInstance(), this);
        }

        void notifyError(String error, int reason) {
            if (listener != null) {
                listener.onRequestError(this, error, reason);
            }
        }

        void start() {
            enqueue(false);
        }

        void cancel() {
            complete(0);
        }

        /**
         * ConfigStore.saveJson turns params into the object; with no params only the fields added
         * by sendRequest are sent.
         */
        JSONObject buildJson() {
            if (params != null) {
                return (JSONObject) ConfigStore.saveJson(params);
            } else {
                return new JSONObject();
            }
        }

        void setListener(RequestListener l) {
            listener = l;
        }
    }

    /**
     * onRequestResult gets the whole reply object; onRequestError gets the server's error text, or
     * null when complete reports a local reason.
     */
    interface RequestListener {
        void onRequestResult(Request request, JSONObject result);

        void onRequestError(Request request, String error, int reason);
    }

    /**
     * Built on JsonRequest with path "/" plus the method name and the request's JSON; it stays in
     * the shared set until a result or error removes it.
     */
    class Subscription extends JsonRequest {
        /**
         * Set by suspend, so that the next error re-creates the subscription instead of being
         * reported.
         */
        boolean cancelled;

        Subscription(Request request) {
            super("/" + request.method, request.buildJson());
            this.request = request;
        }

        Request request;

        @Override
        void handleJson(JSONObject res) {
            synchronized (getSubscriptions()) {
                getSubscriptions().remove(this);
            }
            if (request == null) {
                return;
            }
            if (request.listener != null) {
                request.listener.onRequestResult(request, res);
            }
        }

        @Override
        void onError(String error, int reason) {
            synchronized (getSubscriptions()) {
                getSubscriptions().remove(this);
            }

            Request saved = request;
            if (saved == null) {
                return;
            }
            // After suspend the error counts as an interruption: this object lets go of the
            // request and a new Subscription for it joins the set, and the listener hears nothing.
            if (cancelled) {
                request = null;
                synchronized (getSubscriptions()) {
                    getSubscriptions().add(new Subscription(saved));
                }
            } else {
                saved.notifyError(error, reason);
            }
        }
    }

    private static int nextRequestId;
    private okhttp3.WebSocket socket;
    private boolean closed;
    private static final SparseArray pendingRequests = new SparseArray<Request>();
    private static final Set<Subscription> subscriptions = new HashSet<>();
    private CountDownTimer retryTimer;
    private int retryCount;
    private boolean wifiConnected;
    private static WebSocketManager instance;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Same as Request, but the JSON also carries the key of the car given by carId.
     */
    static class KeyedRequest extends Request {
        int carId;

        KeyedRequest(String method, int carId, Object params) {
            super(method, params);
            this.carId = carId;
        }

        @Override
        JSONObject buildJson() {
            JSONObject obj = super.buildJson();
            CarState carState = CarState.get(carId);
            // If the key can't be read, the stack trace is printed and the request goes without
            // skey.
            try {
                obj.put("skey", carState.getKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * CountDownTimer needs a looper thread, so it is built on the main looper; until that runs,
     * retryTimer is null and connect does nothing.
     */
    WebSocketManager() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // One-shot three-second countdown whose finish drops the socket and reconnects
                // when requests are waiting.
                retryTimer = new CountDownTimer(3000, 3000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        try {
                            resetConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                if (retryCount > 0) {
                    retryTimer.start();
                }
            }
        });
    }

    // вернуть ид запроса
    int getRequestId(Request request) {
        synchronized (pendingRequests) {
            // Searches by identity; -1 means the request is no longer waiting, for example after
            // its reply or cancel.
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (pendingRequests.valueAt(i) == request) {
                    return pendingRequests.keyAt(i);
                }
            }
        }
        return -1;
    }

    // вернуть запрос по ид
    Request getRequest(int id) {
        synchronized (pendingRequests) {
            return (Request) pendingRequests.get(id, null);
        }
    }

    private void sendRequest(int id, Request request) {
        // With no socket the request stays in the table and is sent from onOpen.
        if (socket == null) {
            return;
        }
        try {
            JSONObject object = request.buildJson();
            // These keys are written after params, so params named "id" or "get" are overwritten.
            object.put("id", id);
            object.put("get", request.method);
            if (AppConfig.get().isRequest()) {
                Utils.log("Send", id, object);
            }
            socket.send(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitRequest(Request request, boolean force) {
        int id;
        // Taking the id and storing the entry in one locked step keeps ids unique and means a fast
        // reply always finds its entry; with the counter at 5, the request is stored as 5 and the
        // counter becomes 6.
        synchronized (pendingRequests) {
            id = nextRequestId++;
            pendingRequests.append(id, request);
        }
        sendRequest(id, request);
        if (socket == null) {
            // force lets the connection ignore the roaming setting.
            connect(force);
        }
    }

    private void removePendingRequest(Request request) {
        synchronized (pendingRequests) {
            int index = -1;
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (pendingRequests.valueAt(i) == request) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                pendingRequests.removeAt(index);
                if (pendingRequests.size() == 0) {
                    scheduleIdleShutdown();
                }
            }
        }
    }

    // закрыть соединение, если 30 секунд не было запросов
    private void scheduleIdleShutdown() {
        // Each time the table empties another delayed check is posted, and each one decides when
        // it runs: the socket survives if it is already gone, requests are waiting, or
        // CommandQueue.rescheduleRecent returns true.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket == null) {
                        return;
                    }
                    if (pendingRequests.size() > 0) {
                        return;
                    }
                    if (CommandQueue.rescheduleRecent(ConfigStore.mContext)) {
                        return;
                    }
                    socket.cancel();
                    socket = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 30000);
    }

    private void connect(boolean force) {
        // Any exception here, including the network checks below, goes to onFailure with a null
        // socket and counts as a failed attempt.
        try {
            synchronized (this) {
                if (socket != null) {
                    // With force an existing socket is cancelled, and this call returns without
                    // opening another.
                    if (force) {
                        socket.cancel();
                        socket = null;
                    }
                    return;
                }
                if (retryTimer == null) {
                    return;
                }
                // A new attempt clears the suspend mark, so later failures go back to timed
                // retries.
                closed = false;
                ConnectivityManager cm =
                        (ConnectivityManager) ConfigStore.mContext.
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
                if (ni == null || !ni.isConnected()) {
                    throw new Exception("No data connection");
                }
                if (!force && ni.isRoaming() && !SettingsStore.get().isRoaming()) {
                    throw new Exception("Data transfer disabled in roaming");
                }
                String server = AppConfig.get().getServer() + "/";
                okhttp3.Request request = new okhttp3.Request.Builder().url(server)
                        .addHeader("User-Agent", HttpRequest.userAgent())
                        .addHeader("Sec-WebSocket-Protocol", "api")
                        .build();
                // known before onOpen, which may come at once on a fast link
                wifiConnected = (ni.getType() == ConnectivityManager.TYPE_WIFI);
                // This object is the listener, so OkHttp's open, message, close and failure
                // callbacks arrive at the methods below.
                socket = HttpRequest.client.newWebSocket(request, this);
                Utils.log("Connect", server, wifiConnected);
            }
        } catch (Exception e) {
            onFailure(null, e, null);
        }
    }

    static WebSocketManager getInstance() {
        if (instance == null) {
            instance = new WebSocketManager();
        }
        return instance;
    }

    public static boolean isConnected() {
        if (instance == null) {
            return false;
        }
        // Also true while the handshake is still running, since connect stores the socket before
        // onOpen.
        return instance.socket != null;
    }

    /**
     * Locks the class, not the instance that connect and onFailure lock; it drops any socket and
     * opens a new one only if requests are waiting.
     */
    static synchronized void resetConnection() {
        WebSocketManager instance = getInstance();
        if (instance.socket != null) {
            instance.socket.cancel();
            instance.socket = null;
        }
        getInstance().reconnectIfPending();
    }

    @Override
    public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
        socket = null;
        try {
            if (ConfigStore.mContext != null) {
                LocalBroadcastManager.getInstance(ConfigStore.mContext)
                        .sendBroadcast(new Intent(BroadcastActions.ACTION_CONNECTION_CHANGED));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code 0 comes only from onFailure; OkHttp's own close leads to an immediate reconnect on
        // the main thread if requests wait.
        if (code == 0) {
            // a failure (onFailure): the retry timer connects again
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reconnectIfPending();
            }
        });
    }

    @Override
    public void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
        synchronized (this) {
            // an old socket, cancelled by a reset or the idle shutdown, fails after a new one was made
            if (webSocket != null && socket != null && webSocket != socket) {
                return;
            }
            socket = null;
        }
        // Passing code 0 sends the broadcast but skips onClosed's reconnect.
        onClosed(webSocket, 0, t.getLocalizedMessage());
        // After suspend, a failure reconnects at once and resets the count instead of using the
        // timer.
        if (closed) {
            retryCount = 0;
            connect(false);
            return;
        }
        // Counting from 0, the first three failures in a row restart the timer (0→1, 1→2, 2→3);
        // the fourth sees 3 and fails every waiting request. The count stays above 3, so later
        // failures fail at once until onOpen or the suspend path zeroes it.
        if (retryCount++ < 3) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer.start();
            }
            return;
        }
        // Falls back from the localized message to the message to toString, so listeners get
        // non-null text.
        String error = t.getLocalizedMessage();
        if (error == null) {
            error = t.getMessage();
        }
        if (error == null) {
            error = t.toString();
        }
        // The table is copied and cleared under its lock and listeners run after, so a request
        // enqueued from a callback lands in the empty table and is not failed by this loop.
        Vector<Request> pr = new Vector<>();
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                pr.add((Request) pendingRequests.valueAt(i));
            }
            pendingRequests.clear();
        }
        for (Request request : pr) {
            if (request.listener != null) {
                request.listener.onRequestError(request, error, 0);
            }
        }
    }

    // двоичное сообщение: сжатый текст в UTF-16LE
    @Override
    public void onMessage(okhttp3.WebSocket webSocket, okio.ByteString bytes) {
        // Inflates in 4096-byte steps, decodes each step as UTF-16LE and handles the joined string
        // as a text message; end frees the inflater even when that fails, since the exception is
        // caught first.
        Inflater d = new Inflater();
        d.setInput(bytes.toByteArray());
        byte[] result = new byte[4096];
        StringBuilder text = new StringBuilder();
        try {
            while (!d.finished()) {
                int bytesDeflated = d.inflate(result);
                text.append(new String(result, 0, bytesDeflated, "UTF-16LE"));
            }
            onMessage(webSocket, text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        d.end();
    }

    @Override
    public void onMessage(okhttp3.WebSocket webSocket, String text) {
        try {
            JSONObject result = new JSONObject(text);
            // A message without an integer id throws and is dropped after its stack trace is
            // printed.
            int id = result.getInt("id");
            if (AppConfig.get().isRequest()) {
                Utils.log(id, text);
            }
            Request request = null;
            synchronized (pendingRequests) {
                request = (Request) pendingRequests.get(id);
                if (request != null) {
                    pendingRequests.remove(id);
                    if (pendingRequests.size() == 0) {
                        scheduleIdleShutdown();
                    }
                }
            }
            // Replies whose id is gone, as after cancel or the mass failure in onFailure, are
            // ignored.
            if (request == null) {
                return;
            }
            // An error field wins over any result; the reason defaults to 0 when absent.
            if (result.has("error")) {
                String error = result.getString("error");
                if (request.listener != null) {
                    int reason = result.has("reason") ? result.getInt("reason") : 0;
                    request.listener.onRequestError(request, error, reason);
                }
                return;
            }
            if (request.listener != null) {
                request.listener.onRequestResult(request, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
        // the handshake may end before connect() has stored the socket
        socket = webSocket;
        retryCount = 0;
        ConnectivityManager cm = (ConnectivityManager) ConfigStore.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        // A connection begun off WiFi while WiFi is now active is dropped and rebuilt, so traffic
        // moves to WiFi if requests wait.
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && !wifiConnected) {
            resetConnection();
            return;
        }
        // Stops any retry, then sends every waiting request under its old id, including ones sent
        // on an earlier socket that got no reply.
        retryTimer.cancel();
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                sendRequest(pendingRequests.keyAt(i), (Request) pendingRequests.valueAt(i));
            }
        }
        LocalBroadcastManager.getInstance(ConfigStore.mContext)
                .sendBroadcast(new Intent(BroadcastActions.ACTION_CONNECTION_CHANGED));
    }

    /**
     * Sets the suspend mark so the next failure reconnects at once. Under the subscriptions lock,
     * so the set can't change mid-loop, it drops a socket opened off WiFi when WiFi is now active
     * and marks every subscription.
     */
    void suspend() {
        try {
            closed = true;
            if (ConfigStore.mContext == null) {
                return;
            }
            synchronized (subscriptions) {
                if (socket != null) {
                    ConnectivityManager cm =
                            (ConnectivityManager) ConfigStore.mContext.
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && !wifiConnected) {
                        try {
                            socket.cancel();
                            socket = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (Subscription subscription : subscriptions) {
                    subscription.cancelled = true;
                }
            }
        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    /**
     * Connects only when at least one request waits, never forcing, so the roaming setting holds.
     */
    public void reconnectIfPending() {
        if (pendingRequests.size() > 0) {
            connect(false);
        }
    }

    /**
     * Static entry points for Request, a static nested class that reaches the manager through
     * getInstance.
     */
    static void enqueueRequest(WebSocketManager manager, Request request, boolean force) {
        manager.submitRequest(request, force);
    }

    static void removeRequest(WebSocketManager manager, Request request) {
        manager.removePendingRequest(request);
    }

    /**
     * Returns the live set; every add, remove and iteration here locks on it.
     */
    static Set<Subscription> getSubscriptions() {
        return subscriptions;
    }

    // подписка
    void subscribe(Request request) {
        synchronized (subscriptions) {
            subscriptions.add(new Subscription(request));
        }
    }

    /**
     * These static accessors read and write the instance fields directly, without taking any lock.
     */
    static CountDownTimer getRetryTimer(WebSocketManager instance) {
        return instance.retryTimer;
    }

    static int getRetryCount(WebSocketManager instance) {
        return instance.retryCount;
    }

    static okhttp3.WebSocket getSocket(WebSocketManager instance) {
        return instance.socket;
    }

    /**
     * A null timer makes connect return without opening a socket.
     */
    static void setRetryTimer(WebSocketManager instance, CountDownTimer timer) {
        instance.retryTimer = timer;
    }

    /**
     * The socket stored here is the one isConnected, sendRequest and onFailure's old-socket check
     * compare against.
     */
    static void setSocket(WebSocketManager instance, okhttp3.WebSocket socket) {
        instance.socket = socket;
    }

    /**
     * Returns the shared table itself; every change made to it here happens under its lock.
     */
    static SparseArray getPendingRequests() {
        return pendingRequests;
    }
}
