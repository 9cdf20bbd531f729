package ru.lanmezo.app;

import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

/**
 * Build and run configuration. The server address is the setting "server" of the default
 * preferences, else the string resource server.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public static AppConfig get() {
        return instance;
    }

    public String getServer() {
        return PreferenceManager.getDefaultSharedPreferences(ConfigStore.mContext)
                .getString("server", ConfigStore.mContext.getString(R.string.server));
    }

    /** a paid build: no payment notices */
    public boolean isPay() {
        return false;
    }

    public boolean isDebug() {
        return (ConfigStore.mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** log the requests and replies */
    public boolean isRequest() {
        return isDebug();
    }
}
