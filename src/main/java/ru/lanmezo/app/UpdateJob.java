/*
 * Polls a car's state as a scheduled job, one job per car. schedule queues the job either at once
 * or after INTERVAL seconds, and a poll asked for now marks the car in refreshing. onStartJob
 * sends a "state" request. A result is merged into CarState, saved and announced by broadcasts,
 * and an error is broadcast, with "Auth error" scheduling AuthJob. Both paths, and a car that is
 * no longer valid, end in completed. completed clears the refresh mark and runs the car's one-shot
 * watchers.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class UpdateJob extends ScheduledJob {
	/**
	 * The car id is appended, so car 5's job is "Update5" and cars do not replace each other's
	 * polls.
	 */
	private static final String JOB_NAME = "Update";

	// seconds to the next poll when it is not asked for now
	static final int INTERVAL = 10;

	/**
	 * Car ids with an immediate poll still running; reads and writes synchronize on the set.
	 */
	static final Set<Integer> refreshing = new HashSet<>();
	static final SparseArray<Vector<Runnable>> watchers = new SparseArray<>();

	/**
	 * Kept so onStopJob can cancel the request in flight.
	 */
	WebSocketManager.Request request;

	// now: run at once, replacing a pending poll; otherwise the next regular poll, unless one is pending.
	// user: the user asked for it (pull to refresh)
	static void schedule(Context context, int carId, boolean now, boolean user) {
		// Cars whose settings are not OK are never scheduled.
		if (!SettingsStore.get().isOk(carId))
			return;
		Utils.log(JOB_NAME, carId, now, user);
		Bundle extras = new Bundle();
		extras.putInt("ID", carId);
		// Only immediate polls mark the car, so isRefresh stays false for regular polls.
		if (now) {
			synchronized (refreshing) {
				refreshing.add(carId);
			}
		}
		// The delay is 0 for an immediate poll and INTERVAL seconds otherwise.
		ScheduledJob.schedule(context, JOB_NAME + carId, UpdateJob.class, extras, now, now ? 0 : INTERVAL);
	}

	/** a poll of this car asked for now has not finished yet */
	static boolean isRefresh(int carId) {
		synchronized (refreshing) {
			return refreshing.contains(carId);
		}
	}

	/** runs once, after the next poll of this car has finished */
	static void addCompletedWatcher(int carId, Runnable watcher) {
		synchronized (watchers) {
			Vector<Runnable> list = watchers.get(carId);
			if (list == null) {
				list = new Vector<>();
				watchers.put(carId, list);
			}
			list.add(watcher);
		}
	}

	/**
	 * Detaches the watcher list under the lock and runs it outside, so a watcher can register for
	 * the next poll without being run now.
	 */
	static void completed(int carId) {
		Vector<Runnable> list;
		synchronized (refreshing) {
			refreshing.remove(carId);
		}
		synchronized (watchers) {
			list = watchers.get(carId);
			watchers.remove(carId);
		}
		if (list != null) {
			for (Runnable r : list)
				r.run();
		}
	}

	@Override
	public boolean onStartJob() {
		final int id = getInt("ID");
		// A car that is no longer valid still completes, so its waiters are released.
		if (!SettingsStore.get().isOk(id)) {
			completed(id);
			return false;
		}
		final Context context = getContext();
		request = new WebSocketManager.KeyedRequest("state", id, null);
		request.setListener(new WebSocketManager.RequestListener() {
			@Override
			public void onRequestResult(WebSocketManager.Request r, JSONObject result) {
				CarState car = CarState.get(id);
				Set<String> changes = ConfigStore.update(car, result);
				CarState.save();
				// The change broadcasts and the widget update happen only when ConfigStore reports
				// changed fields.
				if (changes != null && !changes.isEmpty()) {
					Notification.updateState(context, id, changes, true);
					CommandQueue.checkDoneConditions(context, id, changes);
					Intent changed = new Intent(BroadcastActions.STATE_CHANGED);
					changed.putExtra("ID", id);
					changed.setPackage(context.getPackageName());
					context.sendBroadcast(changed);
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActions.STATE_UPDATED).putExtra("ID", id));
					Widget.update(context, id);
				}
				// Always sent after a result: ACTION_ALARM when "alarm" changed, ACTION_STATE
				// otherwise.
				Intent intent = new Intent(changes != null && changes.contains("alarm") ? BroadcastActions.ACTION_ALARM : BroadcastActions.ACTION_STATE);
				intent.putExtra("ID", id);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
				finished(false);
				completed(id);
				CommandQueue.rescheduleRecent(context);
			}

			@Override
			public void onRequestError(WebSocketManager.Request r, String error, int reason) {
				if (error == null)
					error = context.getString(R.string.connection_error);
				Intent intent = new Intent(BroadcastActions.ACTION_ERROR);
				intent.putExtra("ID", id);
				intent.putExtra("ERROR", error);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
				// Only this exact server text schedules re-authorisation.
				if ("Auth error".equals(error))
					AuthJob.shedule(context, id);
				finished(false);
				completed(id);
			}
		});
		request.start();
		return true;
	}

	@Override
	public boolean onStopJob() {
		// Cancels the request still in flight when the job is stopped.
		if (request != null)
			request.cancel();
		return false;
	}
}
