/*
 * Refreshes a car's home-screen widgets by running UpdateJob for that car and redrawing once it
 * reports completion. schedule queues one such job per car, and onStartJob chains the watcher and
 * the update.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.os.Bundle;

// Fetches the car's state and then redraws its home-screen widgets
public class WidgetUpdateJob extends ScheduledJob {
	private static final String JOB_NAME = "WidgetUpdate";

	static void schedule(Context context, int carId) {
		Bundle extras = new Bundle();
		extras.putInt("ID", carId);
		// Adding the car id to the job name gives each car its own job, so jobs for different cars
		// don't collide.
		ScheduledJob.schedule(context, JOB_NAME + carId, WidgetUpdateJob.class, extras, true, 0);
	}

	@Override
	public boolean onStartJob() {
		final int carId = getInt("ID");
		final Context context = getContext().getApplicationContext();
		// The watcher is registered before UpdateJob is scheduled so the completion can't happen
		// before anyone is listening.
		UpdateJob.addCompletedWatcher(carId, new Runnable() {
			@Override
			public void run() {
				Widget.update(context, carId);
			}
		});
		UpdateJob.schedule(context, carId, true, false);
		return false;
	}
}
