/*
 * Shows upload or download progress as a single notification on the firmware channel. The
 * constructor builds it with an optional title and text and a small icon that falls back to the
 * launcher icon. onProgress, showMessage and cancel all use the same notification id, so each call
 * replaces or removes that one notification.
 */
package ru.lanmezo.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class ProgressNotifier implements ProgressRequestBody.ProgressListener {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    ProgressNotifier(Context context, int title, int text, int icon) {
        // -1 is passed as the id, so the channel is not tied to any area.
        String channel = Notification.getChannel(context, -1, R.string.firmware_channel);
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        int small = 0;
        // An icon that fails to load or loads as null is replaced by the launcher icon.
        try {
            small = context.getResources().getDrawable(icon) != null ? icon : 0;
        }
        catch (Exception ex) {
            Utils.logError(ex);
        }
        if (small == 0)
            small = R.drawable.ic_launcher;

        builder = new NotificationCompat.Builder(context, channel);

        // A value of 0 means no resource was given, so that field is left unset.
        if (title != 0)
            builder.setContentTitle(context.getString(title));

        if (text != 0)
            builder.setContentText(context.getString(text));

        try {
            small = context.getResources().getDrawable(small) != null ? small : 0;
        }
        catch (Exception ex) {
            Utils.logError(ex);
            small = 0;
        }
        if (small == 0)
            small = R.drawable.ic_launcher;

        builder.setSmallIcon(small);
    }

    @Override
    public void onProgress(long progress, long total) {
        // The progress bar is determinate. Example: progress 512 of total 2048 shows a
        // quarter-filled bar.
        builder.setProgress((int) total, (int) progress, false);
        notificationManager.notify(123456, builder.build());
    }

    void cancel() {
        notificationManager.cancel(123456);
    }

    /**
     * The builder keeps its earlier title and progress. Only the text and icon change, and a
     * share-logs action is added when a PendingIntent is given.
     */
    void showMessage(String message, PendingIntent pendingIntent) {
        builder.setContentText(message)
            .setSmallIcon(R.drawable.ic_warning_white_24dp);

        if (pendingIntent != null)
            builder.addAction(R.drawable.ic_share_variant_white_24dp,
                ConfigStore.mContext.getString(R.string.share_logs),
                pendingIntent);

        notificationManager.notify(123456, builder.build());
    }
}
