package ru.lanmezo.app;

import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    /** the phone's maker and model, as the server shows it in the device lists */
    public static String getDeviceName() {
        String model = Build.MODEL;
        // Avoids naming the maker twice: maker "M" with model "M 10" gives "M 10", not "M M 10".
        if (model.startsWith(Build.MANUFACTURER))
            return model;
        return Build.MANUFACTURER + " " + model;
    }

    /** the phone's id */
    public static String getDeviceId() {
        // ConfigStore.mContext must be set before this is called.
        return Settings.Secure.getString(ConfigStore.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
