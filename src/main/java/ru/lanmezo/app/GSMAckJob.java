/*
 * Schedules and runs a job that sends an "ack" request over the web socket, carrying a push
 * message id. schedule stores the id in the extras under "info" and names the job after it.
 * onStartJob reads the id back, sends the request and calls finished when a result or an error
 * arrives.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

import org.json.JSONObject;

// Tells the server that a push message has arrived
public class GSMAckJob extends ScheduledJob {
	private static final String JOB_NAME = "GSMAck";

	static void schedule(Context context, String messageId) {
		// Without an id there is nothing to acknowledge, so no job is scheduled.
		if (messageId == null)
			return;
		Bundle extras = new Bundle();
		extras.putString("info", messageId);
		// Each message gets its own job name; for example, id "42" gives "GSMAck42".
		ScheduledJob.schedule(context, JOB_NAME + messageId, GSMAckJob.class, extras, true, 0);
	}

	@Override
	public boolean onStartJob() {
		AckParams params = new AckParams();
		params.message_id = getString("info");
		WebSocketManager.Request request = new WebSocketManager.Request("ack", params);
		request.setListener(new WebSocketManager.RequestListener() {
			@Override
			public void onRequestResult(WebSocketManager.Request request, JSONObject result) {
				finished(false);
			}

			@Override
			public void onRequestError(WebSocketManager.Request request, String error, int reason) {
				finished(true);
			}
		});
		request.start();
		return true;
	}

	static class AckParams implements Serializable {
		String message_id;
	}
}
