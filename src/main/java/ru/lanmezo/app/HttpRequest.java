/*
 * Base for requests that POST a JSON body to a path under the configured server address, through
 * one shared OkHttp client. The constructor builds the request and enqueues it at once. OkHttp
 * then calls back: a successful response goes to parseResponse, and a transport failure or any
 * other status goes through reportError to onError.
 */
package ru.lanmezo.app;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An HTTP request to the server: POST of the JSON parameter to the server's url; it starts when made,
 * the reply goes to parseResponse, a failure to onError.
 */
public abstract class HttpRequest implements Callback {
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client reuses its connection pool for all requests; a read may wait up to 60
     * seconds.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build();

    HttpRequest(String url, Object... params) {
        // Only the first parameter is sent, converted to text with String.valueOf; with no
        // parameters the body is "{}".
        String body = params.length > 0 ? String.valueOf(params[0]) : "{}";
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(AppConfig.get().getServer() + url)
                .addHeader("User-Agent", userAgent())
                .post(RequestBody.create(JSON, body))
                .build();
        client.newCall(request).enqueue(this);
    }

    static String userAgent() {
        // Produces text of the form Lanmezo/<app version> (Android <release>; <model>).
        return "Lanmezo/" + Utils.getAppVersion(ConfigStore.mContext) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    abstract void parseResponse(Response response);

    void onError(String error, int reason) {
    }

    void reportError(String error, int reason) {
        onError(error, reason);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Some IOExceptions carry no message, so toString, which includes the class name, is used
        // instead; the reason is 0.
        reportError(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), 0);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The response is closed in every case, even when parseResponse throws, so parseResponse
        // must read the body before it returns.
        try {
            if (response.isSuccessful())
                parseResponse(response);
            else
                reportError("HTTP " + response.code(), 0);
        } finally {
            response.close();
        }
    }
}
