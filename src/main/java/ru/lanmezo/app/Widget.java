/*
 * Draws home-screen widgets that each show one car's name, guard state and state time, and open
 * the app on that car when tapped. Each widget's car comes from the widget state in SettingsStore;
 * onUpdate first binds any widget without a state to the selected car, as long as at least one car
 * id exists. init reruns onUpdate over every placed widget. update redraws only the widgets bound
 * to the given car, and views builds the shared layout for both paths.
 */
package ru.lanmezo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Date;

// Home-screen widget: the car's name, state and the time of the state
public class Widget extends AppWidgetProvider {

    /** widgets placed without a car show the selected one */
    static void init(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null)
            return;
        // A fresh provider instance is enough because onUpdate keeps no fields; all state lives in
        // SettingsStore.
        new Widget().onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, Widget.class)));
    }

    /** redraws the widgets of a car */
    static void update(Context context, int carId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null)
            return;
        SettingsStore settings = SettingsStore.get();
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, Widget.class))) {
            SettingsStore.WidgetState state = settings.getWidget(widgetId);
            // Widgets with no stored state are skipped here; only onUpdate assigns them a car.
            if (state != null && state.car_id == carId)
                manager.updateAppWidget(widgetId, views(context, carId));
        }
    }

    /**
     * Builds the layout for one car; both redraw paths go through here, so a change to the
     * widget's look belongs only in this method.
     */
    static RemoteViews views(Context context, int carId) {
        CarState car = CarState.get(carId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.name, car.getDisplayName());
        views.setTextViewText(R.id.state, context.getString(car.isGuard() ? R.string.car_mode_guard : R.string.car_state_disarm));
        // A time of zero or less leaves the field blank rather than showing the epoch.
        views.setTextViewText(R.id.time, car.getTime() > 0 ? DateFormat.getTimeFormat(context).format(new Date(car.getTime())) : "");
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context such as a widget
        // host.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ID", carId);
        // PendingIntents compare data but not extras, and the request code is always 0, so this
        // per-car URI keeps the widgets of different cars from sharing one intent and its "ID"
        // extra.
        intent.setData(Uri.withAppendedPath(Uri.parse("http://widget/id/"), "" + carId));
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, App.getPendingIntentFlags()));
        return views;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        SettingsStore settings = SettingsStore.get();
        for (int widgetId : widgetIds) {
            // Saves right after each binding so a widget keeps its car even if the loop stops part
            // way.
            if (settings.getWidget(widgetId) == null && settings.getIds().length > 0) {
                settings.setWidget(widgetId, settings.getId());
                SettingsStore.save();
            }
            SettingsStore.WidgetState state = settings.getWidget(widgetId);
            if (state != null)
                manager.updateAppWidget(widgetId, views(context, state.car_id));
        }
    }
}
