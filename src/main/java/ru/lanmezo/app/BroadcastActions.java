package ru.lanmezo.app;

/**
 * Intent actions and keys that join the parts of the app; names that carry the same action share a value.
 */
public class BroadcastActions {
    static final String PREFIX = "ru.lanmezo.app.";

    public static final String ACTION_ALARM = PREFIX + "ALARM";
    public static final String ACTION_STATE = PREFIX + "STATE";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String ACTION_STATUS = PREFIX + "STATUS";
    public static final String ACTION_COMMAND = PREFIX + "COMMAND";
    public static final String ACTION_TRACK_SELECTED = PREFIX + "TRACK_SELECTED";
    public static final String ACTION_DEVICE_CHANGED = PREFIX + "DEVICE_CHANGED";

    // the ordered broadcast that lets a foreground screen swallow a notification
    public static final String NOTIFICATION = PREFIX + "NOTIFICATION";
    public static final String ACTION_NOTIFY = NOTIFICATION;
    public static final String DEVICE_NOTIFY = NOTIFICATION;

    public static final String DEVICES_CHANGED = PREFIX + "DEVICES_CHANGED";
    public static final String ACTION_DEVICES_CHANGED = DEVICES_CHANGED;
    public static final String CARS_CHANGED = DEVICES_CHANGED;

    public static final String CONNECTION_CHANGED = PREFIX + "CONNECTION_CHANGED";
    public static final String ACTION_CONNECTION_CHANGED = CONNECTION_CHANGED;

    public static final String STATE_CHANGED = PREFIX + "STATE_CHANGED";
    public static final String ACTION_STATE_CHANGED = STATE_CHANGED;
    public static final String STATE_UPDATED = STATE_CHANGED;
    public static final String DATA_UPDATED = STATE_CHANGED;
    // the main screen redrawn for a car, with "ID": its tabs redraw too
    public static final String ACTION_UPDATE = STATE_CHANGED;
    public static final String UPDATE = ACTION_UPDATE;

    // the command queue of a car changed
    public static final String COMMAND = "command";
    public static final String ACTION_COMMANDS_CHANGED = COMMAND;
    public static final String COMMANDS_CHANGED = COMMAND;
    public static final String COMMAND_QUEUE_CHANGED = COMMAND;
    public static final String COMMAND_DONE = PREFIX + "COMMAND_DONE";

    public static final String CAR_UPDATED = PREFIX + "CAR_UPDATED";
    public static final String CAR_CHANGED = CAR_UPDATED;
    public static final String CONFIG_CHANGED = PREFIX + "CONFIG_CHANGED";
    public static final String ADDRESS_UPDATED = PREFIX + "ADDRESS_UPDATED";

    // a car's new state, with "ID" (after a command); in the local broadcasts: the sliding panel expanded / collapsed, extra "State"
    public static final String STATE = ACTION_STATE;
    public static final String PANEL_STATE_CHANGED = STATE;

    public static final String REFRESH = PREFIX + "REFRESH";
    public static final String REFRESH_ALL = PREFIX + "REFRESH_ALL";
    public static final String MAP_CHANGED = PREFIX + "MAP_CHANGED";

    public static final String SMS_SENT = PREFIX + "SMS_SENT";
    public static final String SMS_DELIVERED = PREFIX + "SMS_DELIVERED";

    public static final String SETTINGS_DATA = "settings_data";
    public static final String SEND_COMMAND_TAG = "send_command";
}
