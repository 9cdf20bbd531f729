/*
 * Fetches a car's capability data over the WebSocket connection and repeats the check daily for
 * each car id. shedule queues a job, onStartJob sends a "caps" request carrying ClientInfo, and
 * the result listener merges the response into the car's CarState through updateCaps. It then
 * saves the state and broadcasts CAPS_CHANGED. When the version or name changed, it also raises a
 * firmware notification or sends a CAR_UPDATED broadcast. Only a successfully handled result
 * reschedules the job through sheduleNext.
 */
package ru.lanmezo.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CapsJob extends ScheduledJob
{
	private static final String PKG = CapsJob.class.getPackage().getName();

	/**
	 * 86400, the number of seconds in a day, used as the repeat interval in sheduleNext.
	 */
	private static final int DAY = 60 * 60 * 24;

	private static final String JOB_NAME = "Caps";

	static final String CAPS_CHANGED = PKG + ".CAPS_CHANGED";

	static void rescheduleNext(CapsJob job, int id)
	{
		job.sheduleNext(id);
	}


	/**
	 * The job name is JOB_NAME plus the id, so each car has its own job; infoMessage, when given,
	 * later becomes the message behind the notification button.
	 */
	static void shedule(Context context, int id, boolean now, String infoMessage)
	{
		Utils.log("Check caps", id);
		Bundle data = new Bundle();
		data.putInt("ID", id);
		if (infoMessage != null)
			data.putString("info", infoMessage);
		ScheduledJob.schedule(context, JOB_NAME + id, CapsJob.class, data);
	}

	/**
	 * Unlike shedule, this bundle has no "info" entry, so daily runs never add a button to the
	 * firmware notification.
	 */
	private void sheduleNext(int id)
	{
		Bundle data = new Bundle();
		data.putInt("ID", id);
		int interval = DAY;
		ScheduledJob.schedule(getContext(), JOB_NAME + id, CapsJob.class, data, false, interval);
	}

	/**
	 * Returns null when the id is no longer among the configured cars. Otherwise it applies the
	 * whole response and then its "caps" object to the car's config, and returns only the keys
	 * changed by the first update. A response without "caps" throws JSONException.
	 */
	public static Set<String> updateCaps(JSONObject response, int id) throws JSONException
	{
		SettingsStore settings = SettingsStore.get();
		int index = ArrayUtils.indexOf(settings.getIds(), id);
		if (index < 0)
			return null;

		CarState carState = CarState.get(id);
		Set<String> changedProperies = ConfigStore.update(carState, response);

		ConfigStore.update(carState, response.getJSONObject("caps"));
		return changedProperies;
	}

	@Override
	public boolean onStartJob()
	{
		try
		{
			final int id = getInt("ID");
			SettingsStore settings = SettingsStore.get();
			int index = ArrayUtils.indexOf(settings.getIds(), id);
			// A car removed from settings ends the job with false and sends no request.
			if (index < 0)
				return false;

			Utils.log("Send caps request", id);
			ClientInfo data = new ClientInfo();

			// The anonymous subclass starts the request by subscribing it to the shared
			// WebSocketManager instead of running the base start().
			WebSocketManager.Request request = new WebSocketManager.KeyedRequest("caps", id, data)
			{
				@Override
				void start()
				{
					WebSocketManager.getInstance().subscribe(this);
				}
			};
			request.setListener(new WebSocketManager.RequestListener()
			{
				@Override
				public void onRequestError(final WebSocketManager.Request request, String error, int errorCode)
				{
					// An auth failure schedules AuthJob and finishes with false; every other error
					// finishes with true.
					if ("Auth error".equals(error))
					{
						AuthJob.shedule(getContext(), id);
						finished(false);
						return;
					}
					finished(true);
				}

				@Override
				public void onRequestResult(WebSocketManager.Request r, JSONObject response)
				{
					try
					{
						final WebSocketManager.KeyedRequest request = (WebSocketManager.KeyedRequest)r;
						// Uses the car id carried by the request, which shadows the outer id.
						final int id = request.carId;
						Set<String> changedProperies = updateCaps(response, id);
						if (changedProperies != null)
						{
							CarState.save();

							{
								Intent intent = new Intent(CAPS_CHANGED);
								intent.putExtra("ID", id);
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
							}

							CarState carState = CarState.get(id);

							String carVersion = carState.getVersion();
							// Fires only when "version" changed to a non-empty value, and shows
							// the notification only if Notification.addInfo returns true.
							if (changedProperies.contains("version") && !carVersion.equals(""))
							{
								//Появилась версия.
								int notificationId = settings.getNotificationId();
								String description = getContext().getString(R.string.firmware_auth_update);
								if (Notification.addInfo(getContext(), id, notificationId, description))
								{
									String notificationButtonText = getString("info");
									Notification.Action[] notificationButtons = null;
									if (notificationButtonText != null)
									{
										Bundle notificationData = new Bundle();
										notificationData.putString("message", notificationButtonText);
										notificationButtons = new Notification.Action[]
												{new Notification.Action(NotificationService.ACTION_MESSAGE, null, R.drawable.ic_info, 0, notificationData)};
									}
									Notification.create(notificationId, getContext(), R.string.app_name,
											description, R.drawable.ic_info, id,
											null, 0L, carState.getDisplayName(), notificationButtons, 0);
								}
							}
							if (changedProperies.contains("name"))
							{
								//Изменилось имя
								Intent intent = new Intent(BroadcastActions.CAR_UPDATED);
								intent.putExtra("ID", id);
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
							}
						}
						// Rescheduling happens only here; an exception above goes to the catch,
						// which finishes with true and does not reschedule.
						finished(false);
						rescheduleNext(CapsJob.this, id);
					}
					catch (Exception e)
					{
						Utils.logError(e);
						finished(true);
					}
				}
			});

			request.start();
			// Returning true keeps the job open until a listener callback calls finished.
			return true;
		}
		catch (Exception e)
		{
			Utils.logError(e);
			return false;
		}
	}


	/**
	 * Request payload: the fixed app value, plus the device's default language code and default
	 * time zone ID, both read once when the object is built.
	 */
	static class ClientInfo
			implements Serializable
	{
		int app = 8;
		String lang;
		String timezone;

		ClientInfo()
		{
			Calendar calendar = Calendar.getInstance();
			TimeZone tz = calendar.getTimeZone();
			lang = Locale.getDefault().getLanguage();
			timezone = tz.getID();
		}
	}

}
