/*
 * Parses HTTP responses whose body is a JSON object. parseResponse turns a server "error" (with an
 * optional numeric "reason") into a reportError call and passes any other object to the subclass's
 * handleJson.
 */
package ru.lanmezo.app;

import android.util.Log;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequest extends HttpRequest
{

    JsonRequest(String url, Object ... params) {
        super(url, params);
    }

    abstract void handleJson(JSONObject json) throws JSONException;

    @Override
    void parseResponse(Response response) {
        JSONObject json;
        try {
            String text = response.body().string();
            json = new JSONObject(text);
            Log.d("JsonRequest", "response: " + text);
            // isNull is true both for a missing key and for JSON null, so only a present, non-null
            // "error" counts as a failure.
            if (!json.isNull("error")) {
                int reason = 0;
                if (json.has("reason"))
                    reason = json.getInt("reason");
                reportError(json.getString("error"), reason);
                return;
            }
            if (AppConfig.get().isRequest())
                Utils.log("HTTP", json);
            handleJson(json);
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            if (message == null)
                message = e.getMessage();
            if (message == null)
                message = e.toString();
            reportError(message, 0);
        }
    }
}
