/*
 * Receives system and app broadcasts and reacts to each. On unlock it refreshes per-car
 * notifications and schedules updates, and on boot or reinstall it re-broadcasts widget updates.
 * On a locale change it schedules a job per car, and on command SMS sent or delivered results it
 * shows a toast or, on failure, takes the command out of the queue and posts a notification with a
 * reset-timer action. Incoming SMS are rebuilt from their PDUs and offered to each car in turn:
 * messages from the car's own number go first to the command reply queue and then to every
 * configured pattern, while messages from other numbers only reach patterns flagged all. The first
 * handler that claims a message stops the loop and aborts the ordered broadcast so lower-priority
 * receivers don't get it.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsMonitor extends BroadcastReceiver {

    // A four-digit car phone is compared with the last four digits of the sender
    static boolean matchPhone(String carPhone, String msgPhone) {
        if (carPhone.length() == 4) {
            // A sender shorter than four characters can't match; for example "1234" matches
            // "+79001231234" because its last four characters are 1234. Other lengths use the
            // platform's loose number comparison instead of exact string equality.
            return msgPhone.length() >= 4 && msgPhone.substring(msgPhone.length() - 4).equals(carPhone);
        } else {
            return PhoneNumberUtils.compare(carPhone, msgPhone);
        }
    }

    /**
     * Tries the car's SMS configs in array order and returns true at the first whose regex finds a
     * match anywhere in the message. strict is true when the sender is the car's own number; when
     * it is false, only configs with all set are tried. A match always aborts the broadcast, and
     * the method returns false if the car has no configs or nothing matches.
     */
    boolean handleSms(Context context, int id, String message, boolean strict) {
        CarState state = CarState.get(id);
        CarState.SmsConfig[] configs = state.getSms();
        if (configs == null)
            return false;
        for (CarState.SmsConfig cfg : configs) {
            if (strict || cfg.all) {
                try {
                    // The pattern is compiled on every call. An invalid regex throws and is caught
                    // below, so that config is skipped and the loop moves on to the next one.
                    Pattern smsPattern = Pattern.compile(cfg.sms);
                    Matcher smsMatcher = smsPattern.matcher(message);
                    if (smsMatcher.find()) {
                        // The set block is applied before any other reaction, so state changes
                        // still happen when the alarm or notify branch returns early. changed
                        // stays null when the config has no set block.
                        Set<String> changed = cfg.set != null ? Utils.applyState(cfg.set, state) : null;
                        // Alarm takes precedence over notify: a config with both only starts the
                        // alarm. Neither of these two branches sends the car-updated broadcast.
                        if (cfg.alarm != null) {
                            AlarmService.startAlarm(context, id, cfg.alarm);
                            abortBroadcast();
                            return true;
                        }
                        if (cfg.notify != null) {
                            Notification.replace(context, id, R.string.app_name, cfg.notify,  R.drawable.ic_stat_notify, null, 0, false);
                            abortBroadcast();
                            return true;
                        }
                        // Only the set-only path tells in-app listeners, through the local
                        // broadcast manager, that this car changed.
                        if (changed != null) {
                            Intent intent = new Intent(BroadcastActions.CAR_UPDATED);
                            intent.putExtra("ID", id);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                        abortBroadcast();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent leaves action null, so no branch matches and the method does nothing.
        String action = intent != null ? intent.getAction() : null;
        try {
            // On unlock, only cars with notifications enabled get their permanent notification
            // refreshed and an update job scheduled.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Utils.log("ACTION_USER_PRESENT");
                for (int id: SettingsStore.get().getIds()) {
                    if (CarState.get(id).isNotify()) {
                        PermanentNotificationService.update(context, id);
                        UpdateJob.schedule(context, id, false, false);
                    }
                }
            } else if (BroadcastActions.STATE_CHANGED.equals(action)) {
                // The car id comes from the ID extra and is -1 when the extra is missing.
                PermanentNotificationService.update(context, intent.getIntExtra("ID", -1));
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                // After boot or an app update, each placed widget that has stored settings gets an
                // explicit update broadcast limited to this package, plus a refresh job for its
                // car. Widgets without stored settings are skipped.
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                if (awm != null) {
                    int[] appWidgetIds = awm.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget.class.getName()));
                    SettingsStore settings = SettingsStore.get();
                    for (int appWidgetId : appWidgetIds) {
                        SettingsStore.WidgetState widgetState = settings.getWidget(appWidgetId);
                        if (widgetState != null) {
                            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            updateIntent.setPackage(context.getPackageName());
                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                            context.sendBroadcast(updateIntent);
                            WidgetUpdateJob.schedule(context, widgetState.car_id);
                        }
                    }
                }
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                for (int id: SettingsStore.get().getIds()) {
                    CapsJob.shedule(context, id, true, null);
                }
            } else if (BroadcastActions.SMS_DELIVERED.equals(action)) {
                Utils.log("SMS DELIVERED");
                // Sent and delivered intents carry the car id, the command id and the command's
                // argument bundle. On failure, the bundle is passed on to the notification's
                // reset-timer action.
                int id = intent.getIntExtra("ID", 0);
                int command_id = intent.getIntExtra("command", 0);
                Bundle args = intent.getBundleExtra("extra");
                CarState state = CarState.get(id);
                // Only the command whose id equals the reported one is handled; if none matches,
                // nothing happens.
                for (CarState.Command cmd:  state.getCmd()) {
                    if (cmd.id != command_id)
                        continue;

                    // Any result other than OK counts as a failure. The command data is taken out
                    // of the queue, a notification titled with the command name is posted, and the
                    // method returns so that the completion steps below don't run.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, R.string.command_sms_delivered, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            CommandQueue.takeCommandData(context, id, cmd.id);
                            String msg = context.getString(R.string.command_sms_failed);
                            if (getResultCode() == Activity.RESULT_CANCELED) {
                                msg += ": Ccanceled";
                            }
                            Notification.Action[] actions = new Notification.Action[2];
                            actions[1] = new Notification.Action(context.getString(R.string.alarm_menu_reset_timer), R.drawable.ic_clock, cmd.id, args);
                            Notification.create(context, R.string.command_sent_all, msg, R.drawable.ic_stat_notify, id, null, 0, cmd.name, actions, 0);
                            return;
                    }
                    // A single-part command is finished once its SMS is delivered
                    String[] parts = cmd.sms.split("\\|");
                    if (parts.length == 1) {
                        CommandQueue.takeCommandData(context, id, cmd.id);
                        if (cmd.done != null) {
                            Set<String> done = Utils.applyState(cmd.done, state);
                            if (done != null) {
                                // This package-restricted STATE_CHANGED broadcast is the action
                                // the earlier branch of onReceive handles by refreshing the
                                // permanent notification.
                                Intent chg = new Intent(BroadcastActions.STATE_CHANGED);
                                chg.putExtra("ID", id);
                                chg.setPackage(context.getPackageName());
                                context.sendBroadcast(chg);
                                Notification.updateState(context, id, done, true);
                            }
                        }
                        if (cmd.next != 0) {
                            Bundle b = new Bundle();
                            // The follow-up command is started with an empty bundle rather than
                            // the original arguments.
                            SendCommandFragment.retry_command(context, id, cmd.next, b);
                        }
                    } else {
                        if (cmd.send != null) {
                            Utils.applyState(cmd.send, state);
                        }

                    }

                    break;
                }
            }else if (BroadcastActions.SMS_SENT.equals(action)) {
                Utils.log("SMS_SENT");
                int id = intent.getIntExtra("ID", 0);
                int command_id = intent.getIntExtra("command", 0);
                Bundle args = intent.getBundleExtra("extra");
                CarState state = CarState.get(id);
                for (CarState.Command cmd:  state.getCmd()) {
                    if (cmd.id != command_id)
                        continue;

                    // Success here only shows a toast; the done and next steps run in the delivery
                    // branch. Any other code removes the command data and posts a failure
                    // notification, appending a short reason for four known SmsManager error codes
                    // and none for other codes.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, R.string.command_sms_sent, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            CommandQueue.takeCommandData(context, id, cmd.id);
                            String msg = context.getString(R.string.command_sms_failed);
                            switch (getResultCode()) {
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    msg += ": Generic failure";
                                    break;

                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    msg += ": Radio OFF";
                                    break;

                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                    msg += ": Null PDU";
                                    break;

                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    msg += ": No service";
                                    break;
                            }
                            Notification.Action[] actions = new Notification.Action[2];
                            actions[1] = new Notification.Action(context.getString(R.string.alarm_menu_reset_timer), R.drawable.ic_clock, cmd.id, args);
                            Notification.create(context, R.string.command_sent_all, msg, R.drawable.ic_stat_notify, id, null, 0, cmd.name, actions, 0);
                            break;
                    }
                    break;
                }
            }
            // This check stands apart from the else-if chain above, and the app's own SMS action
            // goes through the same PDU parsing as a real incoming SMS.
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action) || "ru.lanmezo.app.SMS".equals(action)) {
                Bundle extras = intent.getExtras();
                Object messages[] = (Object[]) extras.get("pdus");
                SmsMessage smsMessage[] = new SmsMessage[messages.length];
                for (int n = 0; n < messages.length; n++) {
                    // From API 23 the format extra is passed along with each PDU; older versions
                    // use the one-argument createFromPdu.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = intent.getStringExtra("format");
                        smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n], format);
                    } else {
                        smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
                    }
                }
                // A long SMS arrives as several PDUs, so the sender is taken from the first one
                // and all bodies are joined in order into one message.
                String phone = smsMessage[0].getOriginatingAddress();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < smsMessage.length; i++) {
                    sb.append(smsMessage[i].getMessageBody());
                }
                final String message = sb.toString();
                // Cars are tried in settings order, and the loop stops at the first that claims
                // the message. In test mode every car is treated as the sender; otherwise a
                // non-matching car only gets its all-flagged patterns.
                for (int id : SettingsStore.get().getIds()) {
                    CarState state = CarState.get(id);
                    if (!matchPhone(state.getPhone(), phone) && !Utils.isTestMode()) {
                        if (handleSms(context, id, message, false))
                            break;
                        continue;
                    }

                    // Replies to pending commands are checked before the car's patterns. When the
                    // queue claims the reply, the broadcast is aborted here because handleSms is
                    // not reached.
                    if (CommandQueue.handleSmsReply(context, id, message)) {
                        abortBroadcast();
                        break;
                    }

                    if (handleSms(context, id, message, true))
                        break;

                }

            }
        } catch (Exception e) {
            // Any exception in any branch is logged and swallowed, so a malformed intent or a
            // missing extra doesn't escape the receiver.
            Utils.logError(e);
        }
    }


}
