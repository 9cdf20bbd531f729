/*
 * Sends an SMS command for a car. It first reduces the car's phone number to '+' and digits, then
 * prefers a service in the package named by smsPackagePrefix, started as a foreground service with
 * the body, number, SIM, car id, command and optional data. When no such service resolves, it
 * opens an SMS compose screen prefilled with the number and body, using the default SMS app when
 * one is known.
 */
package ru.lanmezo.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;

import androidx.core.content.ContextCompat;

import java.util.List;

public abstract class SmsSender {

    static String smsPackagePrefix = "ru.lanmezo.sms";

    public static String getDefaultSmsPackage(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    static void sendSms(Context context, int carId, int cmd, Bundle data, String body)
    {
        CarState carState = CarState.get(carId);

        String tel = carState.getPhone();
        // Keeps only '+' and digits; for example "+1 (23) 45-6" becomes "+123456".
        StringBuilder telNormalized = new StringBuilder();
        for (int i=0; i<tel.length(); i++) {
            char c = tel.charAt(i);
            if (c == '+' || (c >= '0' && c <= '9'))
                telNormalized.append(c);
        }

        Intent intent = new Intent();
        intent.setAction(smsPackagePrefix+".SMS");
        intent.setPackage(smsPackagePrefix);

        // setPackage limits the lookup to the smsPackagePrefix package, and only the first
        // matching service is used.
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
        if (list.size() > 0) {
            ServiceInfo serviceInfo = list.get(0).serviceInfo;
            if (serviceInfo != null) {
                Intent sendIntent = new Intent();
                sendIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
                sendIntent.putExtra("sms_body", body);
                sendIntent.putExtra("phone", telNormalized.toString());
                sendIntent.putExtra("sim", carState.getSim_cmd());
                sendIntent.putExtra("id", carId);
                sendIntent.putExtra("cmd", cmd);
                if (data != null)
                    sendIntent.putExtra("data", data);

                // From Android 8.0 a service started this way must call startForeground shortly
                // after it starts.
                ContextCompat.startForegroundService(context, sendIntent);
                return;
            }
        }

        // Fallback when no matching service exists: a compose screen that the user finishes by
        // hand.
        String sendPackage = getDefaultSmsPackage(context);

        Uri uri = Uri.parse("sms:"+telNormalized.toString());
        intent = new Intent();
        intent.setData(uri);
        // The body is set both as EXTRA_TEXT and "sms_body", and the number both in the sms: URI
        // and as "address".
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra("sms_body", body);
        intent.putExtra("address", telNormalized.toString());
        intent.putExtra("exit_on_sent", true);
        intent.setAction(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no default SMS package, any app that handles the sms: URI may open the screen.
        if (sendPackage != null)
            intent.setPackage(sendPackage);
        // If no activity can take the intent, the error is printed and nothing is sent.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
