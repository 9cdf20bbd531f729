/*
 * Checks that the application object started by Robolectric is the App, that ConfigStore.mContext
 * holds it, and that a "default_ch" notification channel exists with default importance.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startCreatesDefaultChannel() {
        App app = (App) RuntimeEnvironment.getApplication();
        // assertSame checks that the very same application object was stored, not just an equal
        // one.
        assertSame(app, ConfigStore.mContext);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("default_ch");
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }
}
