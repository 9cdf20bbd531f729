/*
 * Looks up a street address for a coordinate on a new background thread using the platform
 * geocoder. It then posts the first address line, or null, to the main looper for the callback. A
 * lookup that throws an exception is logged and reported as null.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding off the main thread; the address comes back on the main thread.
 */
public class Geocoder {
    public interface AddressCallback {
        void result(String address);
    }

    public static void requestAddress(final Context context, final double lat, final double lon, int hdop, final AddressCallback callback) {
        // The handler is bound to the main looper, so the result reaches the main thread whichever
        // thread made the call.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    // Asks for at most one match, and only its first address line is used.
                    List<Address> list = new android.location.Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
                    if (list != null && !list.isEmpty())
                        text = list.get(0).getAddressLine(0);
                } catch (Exception e) {
                    Utils.log("Geocoder", e);
                }
                // A final copy is needed because the inner Runnable cannot capture the reassigned
                // text variable.
                final String address = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.result(address);
                    }
                });
            }
        }).start();
    }
}
