/*
 * Maps short state tokens to drawable resources and pixel offsets, built once into stateMap.
 * updateState builds a semicolon-joined token string from CarState. A pointer car yields only
 * "pon" or "poff". Otherwise the string holds front, doors and trunk tokens (plain, open, or alarm
 * when guarded), then a guard token, then "l;lb" while the ignition is on. It returns true only
 * when the string differs from the last one.
 */
package ru.lanmezo.app;

import java.util.HashMap;
import java.util.Map;

public class IconStateTracker {
	public static int baseWidth=1080;
	public static int baseHeight=1470;


	static Map stateMap=buildIconMap();
	static class IconInfo {
		IconInfo(int res, int x, int y)
			{
				resId=res;
				offsetX=x;
				offsetY=y;
			}
		int resId;
		int offsetX;
		int offsetY;
	};

	IconStateTracker() {}

	// state token -> drawable resource and its drawing offset
	static Map buildIconMap() {
		Map m=new HashMap();
		m.put("f", new IconInfo(R.drawable.car_front, 0,0));
		m.put("fo", new IconInfo(R.drawable.car_front_open, 0,0));
		m.put("fa", new IconInfo(R.drawable.car_front_alarm, 0,0));

		m.put("c", new IconInfo(R.drawable.car_doors, 0, 490));
		m.put("co", new IconInfo(R.drawable.car_doors_open, 0, 490));
		m.put("ca", new IconInfo(R.drawable.car_doors_alarm, 0, 490));

		m.put("r", new IconInfo(R.drawable.car_trunk, 0, 980));
		m.put("ro", new IconInfo(R.drawable.car_trunk_open, 0, 980));
		m.put("ra", new IconInfo(R.drawable.car_trunk_alarm, 0, 980));


		m.put("g", new IconInfo(R.drawable.car_lock, 443, 731));
		m.put("go", new IconInfo(R.drawable.car_unlock, 442, 730));
		m.put("gv", new IconInfo(R.drawable.car_valet, 401, 818));
		m.put("gb", new IconInfo(R.drawable.car_lock_alarm, 399, 816));

		m.put("l", new IconInfo(R.drawable.car_lights, 52, 96));
		m.put("lb", new IconInfo(R.drawable.car_lights_back, 241, 1214));
		m.put("pon", new IconInfo(R.drawable.pointer_online, -10,336));
		m.put("poff", new IconInfo(R.drawable.pointer_offline, -10,336));
		return m;
	}

	/**
	 * Returns null for a token that is not in the map.
	 */
	static IconInfo getIconInfo(String state) {
		return (IconInfo)stateMap.get(state);
	}



	/**
	 * updateState never builds this three-token value, because the non-pointer branch always adds
	 * a guard token. The first call therefore always returns true. Example: hood open, guarded,
	 * doors and trunk shut, mode 0 and ignition off give "fa;c;r;g".
	 */
	String lastState="f;c;r";
	boolean updateState(CarState carState)
	{
		StringBuilder sb=new StringBuilder();
		if (carState.isPointer()) {
			sb.append(carState.isOkTime()?"pon":"poff");
		} else {
			boolean guard=carState.isGuard();
			if (carState.isHood()) {
				sb.append(guard?"fa":"fo");
			} else {
				sb.append("f");
			}
			sb.append(";");
			if (carState.isDoor()) {
				sb.append(guard?"ca":"co");
			} else {
				sb.append("c");
			}
			sb.append(";");
			if (carState.isTrunk()) {
				sb.append(guard?"ra":"ro");
			} else {
				sb.append("r");
			}
			sb.append(";");


			int m=carState.getGuard_mode();

			// Mode 2 gives "gv" and mode 1 gives "gb", whatever the guard flag. Any other mode
			// gives "g" when guarded and "go" otherwise.
			switch (m)
			{
				case 2:
					sb.append("gv");
					break;
				case 1:
					sb.append("gb");
					break;
				default:
					sb.append(guard?"g":"go");
					break;
			}


			if (carState.isIgnition()) sb.append(";").append("l;lb");
		}
		String s=sb.toString();
		if (s.equals(lastState))
			return false;
		lastState=s;
		return true;
	}
}
