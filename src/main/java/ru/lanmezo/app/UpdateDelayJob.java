/*
 * Schedules a delayed job for a car and chart; when the job runs, it schedules an UpdateJob for
 * that car.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.os.Bundle;

public class UpdateDelayJob extends ScheduledJob {
	private static final String JOB_NAME = "UpdateDelay";

	static void schedule(Context context, int carId, String chart, int delay) {
		Utils.log(JOB_NAME, carId, chart, delay);
		Bundle extras = new Bundle();

		extras.putInt("ID", carId);
		// The tag joins the name, id and chart, for example "UpdateDelay" with 7 and "speed" gives
		// "UpdateDelay7speed"; only the id travels in the extras.
		ScheduledJob.schedule(context, JOB_NAME + carId + chart, UpdateDelayJob.class, extras, true, delay);
	}

	@Override
	public boolean onStartJob() {
		int carId = getInt("ID");
		Utils.log("UpdateDelay start", carId);
		UpdateJob.schedule(getContext(), carId, false, false);
		return false;
	}

}
