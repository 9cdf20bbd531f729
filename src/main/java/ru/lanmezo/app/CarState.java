/*
 * Holds the state and settings of each car, cached per car id in a static SparseArray and stored
 * as JSON strings in the default SharedPreferences under "car_" plus the id. get loads a car
 * lazily through read, most setters set the inherited upd flag only when the value really changes,
 * and the static save writes the flagged cars in one commit. Derived views such as the state
 * color, color and style resources, the filtered main command list and whether autostart or the
 * heater is active are computed from the status fields and the current clock. createSettings
 * filters the settings catalog against a firmware version string using checkVersion.
 */
package ru.lanmezo.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class CarState extends ConfigStore {
	/**
	 * Freshness tolerance of 600000 ms used by isOkTime, on top of the 24 h window for pointer
	 * devices.
	 */
	public static final int TIME_ERROR = 10 * 60 * 1000; // 10 min

	/**
	 * getStateColor returns only GUARD, ALARM or NO_GUARD; the color, style and command color
	 * methods map those codes to resources.
	 */
	static final int RESFRESH = 0;
	static final int WHITE = 1;
	static final int GUARD = 2;
	static final int NO_GUARD = 3;
	static final int ALARM = 4;

	// static fields
	static Pattern pattern = Pattern.compile("([0-9]+)\\.([0-9]+)([a-z]?)");
	/**
	 * Cache of loaded car states keyed by car id. create and get fill it, and the static save
	 * walks it to find the cars whose upd flag is set.
	 */
	private static SparseArray<CarState> config = new SparseArray<>();
	/**
	 * Last login passed to Crashlytics as the user id, so get calls setUserId only when the login
	 * differs.
	 */
	static String lastLogin=null;

	/**
	 * Preferences key prefix; car 3 is stored under "car_3".
	 */
	private static final String CAR_KEY = "car_";

	// primary settings
	private String name = "";
	/**
	 * Starts as "" so the equals checks in the setters have a non-null receiver.
	 */
	private String key = "";
	private String login = "";
	private String phone = "";
	private String deviceid = "";
	private String device_type = "";
	private String auth = "";

	// statuses
	private String gsm = "";
	private String gps = "";
	private String temperature = "";
	private String balance = "";
	private String zone = "";
	private String address = "";
	private String addr_type = "";
	private double addr_lat;
	private double addr_lon;
	private int addr_hdop;
	private long time;
	private boolean online;
	private boolean gps_valid;
	private boolean ignition;
	private boolean engine;
	private boolean move;
	private boolean brake;
	private boolean door_fl;
	private boolean door_fr;
	private boolean door_bl;
	private boolean door_br;
	private boolean hood;
	private boolean trunk;
	private boolean guard;
	private boolean stat;
	private boolean sos;
	private boolean tilt;
	private boolean accessory;
	private int alarm;
	private int hdop;
	private int speed;
	private int course;
	private int satelites;
	private int fuel;
	private int fuel_percent;
	private int engine_temp;
	private int rpm;
	private int input;
	private int n_input;
	private int in_out;
	private int n_rele;
	private int rele;
	private int n_in_out;
	private long mileage;
	private long alarm_time;
	private long guard_mode_time;
	private long last_stand;
	/**
	 * When positive, holds the start time in ms set by setHeater; when negative, holds the negated
	 * switch-off time.
	 */
	private long heater_time; // < 0 - turning off
	private long ignition_time;
	private long zone_time;
	private String version = "";

	private double power;
	private int power_state;
	private double reserved;
	private int reserved_state;
	private long card;
	private int cardn;
	private double card_voltage;
	private double card_level;
	private int gsm_level;
	private long pay_end;
	private int pay_id;
	private int pay_state;
	private long card_guard_time;
	private long card_wait_time;

	private String CCode="";
	private boolean alphabetCCode;

	private int eventFilter = 3;
	private String can="";

	private boolean channels;
	private boolean diagram;
	private boolean pointer;
	private boolean show_photo;
	private boolean bad_cG;
	private long az_start;
	private boolean in_sensor;
	private boolean ext_sensor;

	//ALARM
	private String notification_sound="";
	private String alarm_sound="";
	private boolean v5;
	private boolean notify;
	private boolean add_admin;
	private boolean notify_card;
	private int notify_main;
	private int notification_vibro;
	private int alarm_vibro;
	private int notify_balance;
	private boolean notify_name;
	private String cam_rotate="";

	private String v5_server="";
	private int v4;
	private int guard_mode;

	private long update_time;


	private EventType[] event_types;
	private String[] events;
	private long firstEvent;

	private SettingEntry[] settings;
	private Interval[] intervals;
	private Command[] cmd;
	private SmsConfig[] sms;

	/**
	 * When non-null, getMainCommands turns this list into main_on and main_off once, then clears
	 * it.
	 */
	private int[] main_cmd;
	private int[] main_on;
	private int[] main_off;

	private String pay_title="";
	private String pay_text="";

	private Timer timers[];

	private long az_fail;
	private long az_send;
	/**
	 * Lookup from event type to EventType, built on the first getEventType call.
	 */
	private Map<Integer, EventType> _events_hash;
	private long guard_time;
	private long az_time;
	private Command[] bad_cmd;

	private int sim_cmd;
	private int az_state;

	private int az_mode;

	/**
	 * Returns 0 after logging when s is null or not a valid int, such as a digit run that
	 * overflows int.
	 */
	static int getInteger(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			Utils.logError(e);
		}
		return 0;
	}

	/**
	* Returns true when version s2 is the same as or newer than version s1.
	*/
	public static boolean checkVersion(String s1, String s2) {
		// Lowercases both strings and finds the first "digits.digits[letter]" in each; if either
		// has no match, or an exception is logged, the result is false. The major and minor parts
		// are compared as numbers, so "2.10" ranks above "2.9". When both are equal, the letters
		// decide: checkVersion("2.1", "2.1a") is true, checkVersion("2.1b", "2.1a") is false.
		try {
			Matcher m1 = pattern.matcher(s1.toLowerCase());
			Matcher m2 = pattern.matcher(s2.toLowerCase());
			if (m1 == null || m2 == null || ! m1.find() || ! m2.find()) return false;

			int big, small;
			big = getInteger(m2.group(1));
			small = getInteger(m1.group(1));
			if (big > small) return true;
			if (big < small) return false;
			//equal
			big = getInteger(m2.group(2));
			small = getInteger(m1.group(2));
			if (big > small) return true;
			if (big < small) return false;
			//equal
			String a1 = m1.group(3);
			String a2 = m2.group(3);
			// An empty letter suffix becomes char 0, so "2.1a" ranks above "2.1" and "2.1" equals
			// "2.1".
			char ch1 = a1 == null || ! (a1.length() > 0) ? (char) 0 : a1.charAt(0);
			char ch2 = a2 == null || ! (a2.length() > 0) ? (char) 0 : a2.charAt(0);

			return ! (ch1 > ch2);
		} catch (Exception e) {
			Utils.logError(e);
		}
		return false;
	}

	/**
	 * Puts a fresh, empty state into the cache for this id, replacing any cached one, without
	 * reading preferences.
	 */
	public static CarState create(int carId) {
		CarState c = new CarState();
		config.put(carId, c);
		return c;
	}

	// builds the settings available for the given firmware version
	public static SettingEntry[] createSettings(String version, Map<String, SettingsStore.SettingEntry> map, int store_size) {
		// Uses the catalog already in SettingsStore. If the settings or the defaults are missing,
		// parses the bundled settings.json asset into the store and reads the settings again.
		// Errors are printed and not rethrown.
		SettingsStore store = SettingsStore.get();
		SettingsStore.SettingEntry[] settings = store.getSettings();
		if (settings == null || store.getDef() == null) {
			try {
				StringBuilder str = new StringBuilder();
				InputStream is = mContext.getAssets().open("settings.json");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				String line;
				while (null != (line = reader.readLine())) {
					str.append(line);
				}
				reader.close();

				JSONObject o = new JSONObject(str.toString());
				update(store, o);
			} catch (Exception e) {
				e.printStackTrace();
			}
			settings = store.getSettings();
		}


		Vector<SettingEntry> primary_settings = new Vector<>();

		loop_settings:
		for (SettingsStore.SettingEntry se : settings) {
			// version holds substrings separated by "|". The entry is kept when any of them occurs
			// anywhere in the firmware version, e.g. "A|B" with version "B2.3" is kept.
			if (se.version != null && se.version != null) {
				String[] vs = se.version.split("\\|");
				boolean is = false;
				for (String v : vs) {
					if (version.indexOf(v) >= 0) {
						is = true;
						break;
					}
				}

				if (!is) continue;
			}


			// Skipped when the firmware is older than min_version. Because checkVersion also
			// returns true on equal versions, max_version is exclusive: max "3.0" with version
			// "3.0" is skipped.
			if (se.min_version != null && !checkVersion(se.min_version, version)) continue;
			if (se.max_version != null && checkVersion(se.max_version, version)) continue;
			// Entries need a word or a type, and a word index must be below store_size.
			if (se.word == null && se.type == null) continue;
			if (se.word != null && se.word >= store_size) continue;

			String values_str = null;
			// values holds "value:label[:minVersion]" items separated by "|". An item with a third
			// part is dropped when the firmware is older, and that part is always stripped.
			// Example: "0:Off|1:On|2:Auto:2.5" with version "2.4" gives "0:Off|1:On", and the
			// leading "|" is removed. If every item is dropped the result is "".
			if (se.values != null) {
				// check values
				String[] vs = se.values.split("\\|");

				values_str = "";
				for (String v : vs) {
					String[] a = v.split(":");
					if (a.length > 2 && !checkVersion(a[2], version))
						continue;

					if (a.length == 1)
						values_str += "|" + a[0];
					else
						values_str += "|" + a[0] + ":" + a[1];
				}
				if (values_str.length() > 0)
					values_str = values_str.substring(1);
			}

			// The caller's map gets the catalog entry itself, keyed by id, for each setting that
			// passes the filters.
			map.put(se.id, se);

			// Copies only the display fields into the per-car entry; ccode, cmd, main and title
			// keep their defaults.
			SettingEntry e = new SettingEntry();
			e.id = se.id;
			e.name = se.name;
			e.unit = se.unit;
			e.values = values_str;
			e.zero = se.zero;
			e.min = se.min;
			e.max = se.max;
			e.k = se.k;
			e.text = se.text;
			e.type = se.type;
			e.symbol = se.symbol;
			e.icon = se.icon;
			e.mask = se.mask;

			primary_settings.add(e);
		}


		int size = primary_settings.size();
		SettingEntry ret[] = new SettingEntry[size];

		for (int i = 0; i < size; i++) {
			SettingEntry s = primary_settings.get(i);
			ret[i] = s;
		}
		return ret;
	}

	/**
	 * Private, so instances come only from create or get.
	 */
	private CarState() {
	}

	/**
	 * Static accessors that the anonymous Geocoder callback in getAddress uses to reach this
	 * instance's address fields.
	 */
	static void setAddrHdop(CarState carState, int addr_hdop) {
		carState.addr_hdop = addr_hdop;
	}

	static int getHdopOf(CarState carState) {
		return carState.hdop;
	}

	static void setAddressOf(CarState carState, String address) {
		carState.address = address;
	}

	static String getAddressOf(CarState state) {
		return state.address;
	}

	static void setAddrLat(CarState carState, double lat) {
		carState.addr_lat = lat;
	}

	static void setAddrLon(CarState carState, double lon) {
		carState.addr_lon = lon;
	}

	static void setAddrType(CarState carState, String addr_type) {
		carState.addr_type = addr_type;
	}

	/**
	 * On a cache miss, builds the state from preferences and caches it. When Crashlytics is ready,
	 * it also updates the Crashlytics user id if the login changed.
	 */
	public static CarState get(int n) {
		CarState c = config.get(n);
		if (c == null) {
			c = new CarState();
			c.read(n);
			config.put(n, c);

			if (App.crashlyticsReady) {
				String login = c.getLogin();
				if (!login.equals(lastLogin)) {
					lastLogin = login;
					FirebaseCrashlytics.getInstance().setUserId(login);
				}
			}
		}
		return c;
	}

	/**
	 * Like most setters here, it returns early on an equal value, so upd marks only real changes
	 * for the static save.
	 */
	public void setAdd_admin(boolean add_admin) {
		if (this.add_admin == add_admin) return;
		this.add_admin = add_admin;
		upd = true;
	}

	public void setAlarm(int alarm) {
		if (this.alarm == alarm) return;
		this.alarm = alarm;
		upd = true;
	}

	public void setKey(String key) {
		if (this.key.equals(key)) return;
		this.key = key;
		upd = true;
	}

	public void setName(String name) {
		if (this.name.equals(name)) return;
		this.name = name;
		upd = true;
	}

	public void setNotify(boolean notify) {
		if (this.notify == notify) return;
		this.notify = notify;
		upd = true;
	}

	public void setNotify_card(boolean notify_card) {
		if (this.notify_card == notify_card) return;
		this.notify_card = notify_card;
		upd = true;
	}

	public void setNotify_name(boolean notify_name) {
		if (this.notify_name == notify_name) return;
		this.notify_name = notify_name;
		upd = true;
	}

	public void setLogin(String login) {
		if (this.login.equals(login)) return;
		this.login = login;
		upd = true;
	}

	public void setPhone(String phone) {
		if (this.phone.equals(phone)) return;
		this.phone = phone;
		upd = true;
	}

	public void setAuth(String auth) {
		if (this.auth.equals(auth)) return;
		this.auth = auth;
		upd = true;
	}

	public void setAlphabetCCode(boolean alphabetCCode){
		if (this.alphabetCCode==alphabetCCode) return;
		this.alphabetCCode=alphabetCCode;
		upd=true;
	}

	public void setEventFilter(int eventFilter) {
		if (this.eventFilter == eventFilter) return;
		this.eventFilter = eventFilter;
		upd = true;
	}

	public void setCCode(String CCode) {
		if (this.CCode.equals(CCode)) return;
		this.CCode = CCode;
		upd = true;
	}

	/**
	 * Unlike the other setters, this one sets upd even when the time is unchanged.
	 */
	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
		upd = true;
	}

	/**
	 * A mode change also stamps guard_mode_time with the current time.
	 */
	public void setGuard_mode(int guard_mode) {
		if (this.guard_mode == guard_mode) return;
		this.guard_mode = guard_mode;
		guard_mode_time = new Date().getTime();
		upd = true;
	}

	/**
	 * With az_state 0 the state is timestamp based. "On" starts a new az_time and az_start only if
	 * the previous az_time is more than 150000 ms old or negative. "Off" negates a positive
	 * az_time. Example: on at 1,000,000 with az_time 0 sets both to 1,000,000. Another on at
	 * 1,100,000 keeps them. Off at 1,200,000 gives -1,200,000. Any other az_state is a flag: 1 for
	 * on, 2 for off. Both branches set ignition.
	 */
	public void setAz(boolean az) {
		switch (az_state) {
			case 0: {
				long now = new Date().getTime();
				if (az) {
					if (az_time < now - 150000) {
						az_time = now;
						az_start = az_time;
					}
					ignition = true;
				} else {
					if (az_time > 0) {
						az_time = -now;
					}
					ignition = false;
				}
				upd = true;
			}
			break;
			default:
				if (az) {
					az_state = 1;
					ignition = true;
				} else {
					az_state = 2;
					ignition = false;
				}
				upd = true;
				break;
		}
	}

	/**
	 * Flag mode counts only az_state 1 with ignition or engine. Otherwise az_time must be
	 * positive, guard must be on, guard_time must be earlier than az_time, and az_time must be
	 * within the last 1,500,000 ms (25 min).
	 */
	public boolean isAz() {
		if ((az_state == 1) && (ignition || engine)) return true;
		if (az_time <= 0) return false;
		if (!guard) return false;
		if (guard_time >= az_time) return false;
		if (az_time < new Date().getTime() - 1500000) return false;

		return true;
	}

	/**
	 * Uses the same 150000 ms restart window and negated switch-off time as setAz. It always sets
	 * upd.
	 */
	public void setHeater(boolean heater) {
		long now = new Date().getTime();
		if (heater) {
			if (heater_time < now - 150000) {
				heater_time = now;
			}
		} else if (heater_time > 0) {
			heater_time = -now;
		}
		upd = true;
	}

	/**
	 * True only for a positive start time within the last 1,500,000 ms.
	 */
	public boolean isHeater() {
		if (heater_time <= 0) return false;
		return heater_time >= new Date().getTime() - 1500000;
	}

	public void setCard_guard_time(long card_guard_time) {
		if (this.card_guard_time == card_guard_time) return;
		this.card_guard_time = card_guard_time;
		upd = true;
	}

	public void setCard_wait_time(long card_wait_time) {
		if (this.card_wait_time == card_wait_time) return;
		this.card_wait_time = card_wait_time;
		upd = true;
	}

	/**
	 * Stores the current time when send is true and 0 otherwise. upd is set only when the stored
	 * value changes.
	 */
	public void setAzsend(boolean send) {
		long n = send ? new Date().getTime() : 0;
		if (az_send != n) {
			upd = true;
		}
		az_send = n;
	}

	public void setSim_cmd(int sim_cmd) {
		if (this.sim_cmd == sim_cmd) return;
		this.sim_cmd = sim_cmd;
		upd = true;
	}

	public int getSim_cmd() {
		return sim_cmd;
	}

	/**
	 * The clock is shifted by the SettingsStore delta. Status is fresh if time is within
	 * TIME_ERROR of now; for pointer devices the window is 24 h plus TIME_ERROR.
	 */
	public boolean isOkTime() {
		SettingsStore store = SettingsStore.get();
		long now = new Date().getTime() - store.getDelta();
		return pointer ? ( time >= now - 24 * 60 * 60 * 1000 - TIME_ERROR )
				: time >= now - TIME_ERROR;
	}

	/**
	 * Linear search by id; null when there are no commands or no match.
	 */
	public Command getCommand(int id) {
		if (cmd == null) return null;

		for (Command c : cmd) {
			if (c.id == id)
				return c;
		}
		return null;
	}

	public String getDisplayName() {
		if (!name.equals("")) return name;
		return login;
	}

	public String getName() {
		return name;
	}

	/**
	 * Same mapping as getColorForState; unlike getStateColorId it ignores stale data.
	 */
	public int getCmdColorId() {
		switch (getStateColor()) {
			case GUARD:
				return R.color.green;
			case ALARM:
				return R.color.red;
			default:
				return R.color.gray_text;
		}
	}

	/**
	 * Stale status (isOkTime false) is gray_light before any state color is checked.
	 */
	public int getStateColorId() {
		if (!isOkTime()) {
			return R.color.gray_light;
		} else {
			switch (getStateColor()) {
				case GUARD:
					return R.color.green;
				case ALARM:
					return R.color.red;
				default:
					return R.color.gray_text;
			}
		}
	}

	public int getStateStyle() {
		if (!isOkTime()) {
			return R.style.DateDim;
		} else {
			switch (getStateColor()) {
				case GUARD:
					return R.style.DateStyle;
				case ALARM:
					return R.style.TimeStyle;
				default:
					return R.style.TheDate;
			}
		}
	}

	/**
	 * Returns null when there are no commands. Skips commands without an icon or whose icon
	 * resource cannot be found. A command with on set is shown unless its id is in main_off; any
	 * other command is shown only if its id is in main_on. ArrayUtils.contains on a null array is
	 * false. always forces a command to show, and a condition must also pass Utils.checkCondition.
	 */
	public Vector<Command> getMainCommands(Context context) {
		if (cmd == null) return null;
		Vector<Command> v = new Vector<>();

		Map<String, Boolean> groups = new HashMap<>();

		if (main_cmd != null) {
			// A pending main_cmd triggers a one-time migration, so both lists restart empty before
			// the loop refills them.
			main_on = new int[]{};
			main_off = new int[]{};
		}

		for (Command c : cmd) {
			if (c.icon == null || c.icon.equals("")) continue;
			if (Utils.getResourceId(context, c.icon) == 0) continue;

			// The first command of a non-empty group that reaches this point decides for the whole
			// group; later members reuse that choice without checking their own lists.
			Boolean send = null;
			if (c.group != null && !c.group.equals("")) {
				send = groups.get(c.group);
			}
			if (send == null) {
				// the first
				if (c.on) {
					// Migration step: on commands missing from main_cmd go to main_off, and other
					// commands present in main_cmd go to main_on.
					if (main_cmd != null && ! ArrayUtils.contains(main_cmd, c.id))
						main_off = ArrayUtils.add(main_off, c.id);
					send = ! ArrayUtils.contains(main_off, c.id);
				} else {
					if (main_cmd != null && ArrayUtils.contains(main_cmd, c.id))
						main_on = ArrayUtils.add(main_on, c.id);
					send = ArrayUtils.contains(main_on, c.id);
				}
			}

			// The group decision is stored before always is applied, so a forced command does not
			// force the rest of its group.
			if (c.group != null && ! groups.containsKey(c.group)) {
				groups.put(c.group, send);
			}

			if (c.always) {
				send = true;
			}
			if (! send) {
				if (! c.always) continue;
			}

			if (c.condition != null) {
				if (! Utils.checkCondition(c.condition, this)) continue;
			}

			v.add(c);
		}

		// Clearing main_cmd after the migration makes it run only once, and upd persists the new
		// lists.
		if (main_cmd != null) {
			main_cmd = null;
			upd = true;
		}
		return v;
	}

	/**
	 * cam_rotate is a comma list of "channel:angle". The channel's entry is replaced, or appended
	 * if missing: "1:90,2:180" with (2, 270) gives "1:90,2:270", and with (3, 90) gives
	 * "1:90,2:180,3:90".
	 */
	public String setCamRotate(int channel, int angle) {
		String d = "";
		String [] ss = cam_rotate.split(",");
		boolean found = false;

		for (String x:ss) {
			String [] a = x.split(":");
			if (a[0].equals("" + channel)) {
				x = channel + ":" + angle;
				found = true;
			}
			d += "," + x;

		}
		if (!found) d += "," + channel + ":" + angle;
		cam_rotate = d.substring(1);
		upd = true;
		return cam_rotate;
	}

	public int[] getMain_off() {
		return main_off;
	}

	public int[] getMain_on() {
		return main_on;
	}

	public void setMain_off(int[] main_off) {
		this.main_off = main_off;
		upd = true;
	}

	public void setMain_on(int[] main_on) {
		this.main_on = main_on;
		upd = true;
	}

	/**
	 * Returns 0 when the channel has no entry or its angle does not parse.
	 */
	public int getCamRotate(int channel) {
		try {
			String [] ss = cam_rotate.split(",");

			for (String x:ss) {
				String [] a = x.split(":");
				if (a[0].equals("" + channel)) {
					return Integer.parseInt(a[1]);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}

	return 0;
	}

	/**
	 * Order of precedence: pointer devices are GUARD, and guard_mode 1, 2 and 3 override
	 * everything after them. Guard off is NO_GUARD, and any open door, hood or trunk is ALARM.
	 * Active autostart is GUARD. Ignition with no autostart command sent in the last 300000 ms is
	 * ALARM, as is a nonzero alarm; everything else is GUARD.
	 */
	public int getStateColor () {
		if (isPointer()) {
			return GUARD;
		} else if (guard_mode==1) {
			return ALARM;
		} else if (guard_mode==2) {
			return NO_GUARD;
		} else if (guard_mode==3) {
			return GUARD;
		}else if (!isGuard()) {
			return NO_GUARD;
		} else if (door_fl || door_fr || door_bl || door_br || hood || trunk ) {
			return ALARM;
		} else {
			if (isAz()) {
				return GUARD;
			} else {
				if (ignition && az_send + 300000 < new Date().getTime()) {
					return ALARM;
				} else {
					if (alarm != 0) return ALARM;
				}
			}
		}
		return GUARD;
	}

	public int getColorForState () {
		switch (getStateColor()) {
			case GUARD:
				return R.color.green;
			case ALARM:
				return R.color.red;
		}
		return R.color.gray_text;
	}

	/**
	 * Opens the editor only when a car is flagged, so nothing is written when none are. A failure
	 * for one car is logged and skipped, and the rest are still written in a single synchronous
	 * commit.
	 */
	public static void save() {
        if (config == null) return;
		try {
			SharedPreferences.Editor editor = null;

			CarState c;
			for (int i = 0; i < config.size(); i++) {
				c = config.valueAt(i);
				if (c == null || !c.upd) continue;
				try {
					if (editor == null) {
						editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					}
					editor.putString(CAR_KEY + config.keyAt(i), save(c));
				} catch (Exception e) {
					Utils.logError(e);
				}
			}
			if (editor != null) {
				editor.commit();
			}
		} catch (Exception e) {
			Utils.logError(e);
		}
	}

	/**
	 * An empty stored string leaves the defaults. Parse errors are printed and not rethrown.
	 */
	void read(int n) {
		String line = PreferenceManager.getDefaultSharedPreferences( mContext ).getString(CAR_KEY + n, "");
		if (!line.equals("")) {
			try {
				JSONObject o = new JSONObject(line);

				update(this, o);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes this car under the given id whatever upd holds, and commits synchronously.
	 */
	public void save(int n) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( mContext ).edit();
		editor.putString(CAR_KEY + n, save(this)).commit();
	}


	public String [] getEvents() {
		return events;
	}

	public EventType[] getEvent_types() {
		return event_types;
	}

	/**
	 * Null when there are no event types or the type is unknown. For a duplicate type, the last
	 * entry in event_types wins.
	 */
	public EventType getEventType(int type) {
		EventType t=null;
		if (event_types==null) return null;

		if (_events_hash==null) {
			_events_hash = new HashMap<>();
			for (EventType e : event_types) {
				_events_hash.put(e.type, e);
			}
		}
		t=_events_hash.get(type);
		return t;
	}

	public SettingEntry[] getSettings() {
		if (settings == null) return null;
		return settings;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Built once with values 0, 60, 120, 180, 240, 360, 1440 and 10080. The names are resolved
	 * from string resources, which needs mContext.
	 */
	public Interval [] getIntervals() {
		if (intervals !=null) return intervals;
		intervals = new Interval [8];
		intervals[0]=new Interval(0,R.string.none,0);
		intervals[1]=new Interval(1,R.string.int_1,1*60);
		intervals[2]=new Interval(2,R.string.int_2,2*60);
		intervals[3]=new Interval(3,R.string.int_3,3*60);
		intervals[4]=new Interval(4,R.string.int_4,4*60);
		intervals[5]=new Interval(5,R.string.int_5,6*60);
		intervals[6]=new Interval(6,R.string.int_6,24*60);
		intervals[7]=new Interval(7,R.string.int_7,24*60*7);
		return intervals;
	}

	public Command [] getCmd () {
		return cmd;
	}

	public boolean isChannels() {
		return channels;
	}

	public int getRpm() {
		return rpm;
	}

	public int getInput() {
		return input;
	}

	public String getCan() {
		return can;
	}


	public boolean isPointer() {
		return pointer;
	}

	public boolean isShow_photo() {
		return show_photo;
	}

	public String getVersion() {
		return version;
	}

	public String getDevice_type() {
		return device_type;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public String getZone() {
		return zone;
	}

	public String getGsm() {
		return gsm;
	}

	public Timer[] getTimers() {
		return timers;
	}

	public double getPower() {
		return power;
	}

	public int getGuard_mode() {
		return guard_mode;
	}

	public long getGuard_mode_time() {
		return guard_mode_time;
	}

	public int getPower_state() {
		return power_state;
	}

	public boolean isDiagram() {
		return diagram;
	}

	public double getReserved() {
		return reserved;
	}

	public int getSatelites() {
		return satelites;
	}

	public long getCard() {
		return card;
	}

	public double getCard_voltage() {
		return card_voltage;
	}

	public double getCard_level() {
		return card_level;
	}

	public int getFuel_percent() {
		return fuel_percent;
	}

	public int getReserved_state() {
		return reserved_state;
	}

	public int getFuel() {
		return fuel;
	}

	/**
	 * gps is "lat,lon". The cached address is dropped once the distance from its point exceeds
	 * 400. A lookup is requested when the distance exceeds 80, the hdop differs by more than 100,
	 * or the map type, language and "65" key changed. With no cached address the distance is taken
	 * as 1000. The call returns the cached address or null at once; the callback later stores the
	 * point, hdop and key, and broadcasts ADDRESS_UPDATED with this id only when the text changed.
	 * A parse error returns null.
	 */
	public String getAddress(final Context context, final int id) {
		try {
			String [] ss=gps.split(",");
			final double lat=Double.parseDouble(ss[0]);
			final double lon=Double.parseDouble(ss[1]);
			double r = 1000;
			if (!address.equals("")) {
				r = Utils.distance(lat, lon, addr_lat, addr_lon);
			}
			if (r > 400 && !address.equals("")) {
				address="";
				upd=true;
			}
			int d = hdop - addr_hdop;
			if (d<0) d=-d;
			String t = SettingsStore.get().getMap_type() + Locale.getDefault().getLanguage() + "65";
			if (!addr_type.equals(t)) r=100;
			if (r > 80 || d > 100) {
				Geocoder.requestAddress(context, lat, lon, hdop, new Geocoder.AddressCallback() {
					@Override
					public void result(String s) {
						if (s == null) return;
						setAddrLat(CarState.this, lat);
						setAddrLon(CarState.this, lon);
						setAddrHdop(CarState.this, getHdopOf(CarState.this));
						setAddrType(CarState.this, t);
						upd = true;
						if (s.equals(getAddressOf(CarState.this))) return;
						setAddressOf(CarState.this, s);
						upd=true;
						Intent intent = new Intent(BroadcastActions.ADDRESS_UPDATED);
						intent.putExtra("ID", id);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				});
			}
		} catch (Exception e) {
			return null;
		}
		return address.equals("") ? null : address;
	}

	/**
	 * Returns null when gps lacks two parseable comma-separated parts.
	 */
	public IGeoPoint getLocation() {
		try {
			String [] ss = getGps().split(",");
			return new GeoPoint(Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public SmsConfig[] getSms() {
		if (sms == null) return null;
		return sms;
	}

	public Command[] getBad_cmd() {
		return bad_cmd;
	}

	public int getCardn() {
		return cardn;
	}

	public long getPay_end() {
		return pay_end;
	}

	public int getPay_id() {
		return pay_id;
	}

	public int getPay_state() {
		return pay_state;
	}

	public String getPay_title() {
		return pay_title;
	}

	public String getPay_text() {
		return pay_text;
	}

	public long getGuard_time() {
		return guard_time;
	}

	public long getCard_guard_time() {
		return card_guard_time;
	}

	public long getCard_wait_time() {
		return card_wait_time;
	}

	public long getTime() {
		return time;
	}

	public long getLast_stand() {
		return last_stand;
	}

	/**
	 * Replaces a null phone with "" so callers always get a string.
	 */
	public String getPhone() {
		if (phone == null) phone = "";
		return phone;
	}

	public String getAuth() {
		return auth;
	}

	public int getSpeed() {
		return speed;
	}

	public int getCourse() {
		return course;
	}

	public int getEngine_temp() {
		return engine_temp;
	}

	public boolean isGuard() {
		return guard;
	}

	public boolean isEngine() {
		return engine;
	}

	public boolean isTrunk() {
		return trunk;
	}

	public boolean isDoor_br() {
		return door_br;
	}

	public boolean isDoor_bl() {
		return door_bl;
	}

	public boolean isDoor_fr() {
		return door_fr;
	}

	/**
	 * True when any of the four doors is open; hood and trunk are not counted.
	 */
	public boolean isDoor() {
		return door_fl || door_fr || door_bl || door_br;
	}

	public boolean isDoor_fl() {
		return door_fl;
	}

	public boolean isHood() {
		return hood;
	}

	public boolean isBrake() {
		return brake;
	}

	public boolean isMove() {
		return move;
	}

	public boolean isGps_valid() {
		return gps_valid;
	}

	public int getHdop() {
		return hdop;
	}

	public long getMileage() {
		return mileage;
	}

	public long getAlarm_time() {
		return alarm_time;
	}

	public boolean isOnline() {
		return online;
	}

	public String getGps() {
		return gps;
	}

	public String getBalance() {
		return balance;
	}

	public int getGsm_level() {
		return gsm_level;
	}

	public long getIgnition_time() {
		return ignition_time;
	}

	public long getHeater_time() {
		return heater_time;
	}

	public long getZone_time() {
		return zone_time;
	}

	public String getTemperature() {
		return temperature;
	}

	public int getEventFilter() {
		return eventFilter;
	}

	public String getCCode() {
		return CCode;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public int getNotify_main() {
		return notify_main;
	}

	public int getNotification_vibro() {
		return notification_vibro;
	}

	public int getAlarm_vibro() {
		return alarm_vibro;
	}

	public int getNotify_balance() {
		return notify_balance;
	}

	public String getLogin() {
		return login;
	}

	public int getAlarm() {
		return alarm;
	}

	public long getAz_time() {
		return az_time;
	}

	public int getAz_mode() {
		return az_mode;
	}

	public long getAz_fail() {
            return az_fail;
        }

	public long getAz_send() {
		return az_send;
	}

	public long getAz_start() { return az_start; }

	public boolean isAlphabetCCode(){
		return alphabetCCode;
	}

	public String getAlarm_sound() {
		return alarm_sound;
	}

	public String getNotification_sound() {
		return notification_sound;
	}

	public boolean isV5() {
		return v5;
	}

	public int getV4() {
		return v4;
	}

	public String getV5_server() {
		return v5_server;
	}

	public boolean isBad_cG() {
		return bad_cG;
	}

	public boolean isNotify() {
		return notify;
	}

	public boolean isAdd_admin() {
		return add_admin;
	}

	public boolean isNotify_card() {
		return notify_card;
	}

	public boolean isNotify_name() {
		return notify_name;
	}

	public boolean isAccessory() {
		return accessory;
	}

	public boolean isIn_sensor() {
		return in_sensor;
	}

	public boolean isExt_sensor() {
		return ext_sensor;
	}
	public boolean isIgnition() {
		return ignition;
	}

	public boolean isStat() {
		return stat;
	}

	public boolean isSos() {
		return sos;
	}

	public boolean isTilt() {
		return tilt;
	}

	public long getFirstEvent () {
		return firstEvent;
	}

	/**
	 * Per-car copy of a catalog setting; createSettings fills only its display fields.
	 */
	public static class SettingEntry implements Serializable {
		boolean ccode;
		int[] cmd;
		String icon;
		String id;
		double k;
		boolean main;
		int mask;
		Integer max;
		Integer min;
		String name;
		String symbol;
		String text;
		String title;
		String type;
		String unit;
		String values;
		String zero;
	}

	/**
	 * getMainCommands reads icon, group, on, always, condition and id to decide what is shown.
	 */
	public static class Command implements Serializable {
		boolean always;
		String call;
		String condition;
		boolean confirm;
		boolean custom_name;
		String data;
		String done;
		String fail;
		String group;
		String icon;
		int id;
		int inet;
		boolean inet_ccode;
		String name;
		int next;
		boolean notification;
		boolean on;
		String send;
		String sms;
		String state;
		String time;
	}

	public static class SmsConfig implements Serializable {
		String alarm;
		boolean all;
		String notify;
		String set;
		String sms;
	}

	public static class EventType implements Serializable {
		String icon;
		int level;
		String name;
		int type;
	}

	public static class Timer implements Serializable {
		String icon;
		int id;
		String name;
		int type;
	}

	public static class Interval implements Serializable {
		int id;
		String name;
		int value;

		Interval() {
		}

		/**
		 * Resolves nameRes through mContext at construction, so the context must already be set.
		 */
		Interval(int id, int nameRes, int value) {
			this.id = id;
			name = mContext.getString(nameRes);
			this.value = value;
		}
	}

}
