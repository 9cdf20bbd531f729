/*
 * Shows a chart of one stored reading of a car over a few days ending with a chosen day.
 * onCreateView fills the activity spinner with the readings that the car's current state offers.
 * Picking one goes through setType, which calls onRefresh; onRefresh clears the cached points, so
 * createRequest builds a keyed "history" request instead of returning null. onResult turns the
 * reply into chart points and caches them in data, so a recreated view can redraw without loading
 * again. id, type and date come from the arguments and are saved with the instance state.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class HistoryFragment extends RefreshFragment {
	/**
	 * Prefix of temperature series keys, followed by the sensor number, as in "t_2"; getDelta
	 * treats any key starting with 't' as a temperature.
	 */
	static final String TEMP    = "t_";
	static final String BALANCE = "balance";
	static final String VOLTAGE = "voltage";
	static final String RESERV  = "reserved";
	static final String DATE    = "date";
	/**
	 * Days covered by one request; the window ends at the midnight after the selected day.
	 */
	static final int LOAD_DAYS  = 3;
	int id;
	String type;
	long  date;
	TimeSeriesChart     plot;
	/**
	 * Last loaded points; while non-null, createRequest sends nothing and onCreateView redraws
	 * from them.
	 */
	TimeSeriesChart.DataPoint []data;
	/**
	 * Unit suffix of the selected series, set by OptionList.setSelected and handed to the chart's
	 * range axis.
	 */
	String units;
	/**
	 * Spinner adapter over the readings offered for this car; the selection lives in the
	 * fragment's type field, not here.
	 */
	class OptionList extends BaseSpinnerAdapter {
		Vector items = new Vector();
		OptionList() {
			super(null);
		}
		public int getCount() {return items.size();}
		public Object getItem(int index) {
			return ((OptionItem)items.get(index)).label;
		}
		@Override
		public int getSelectedIndex() {
			for(int i = 0 ; i < items.size() ; ++ i) {
				if(((OptionItem)items.get(i)).type.equals(type))
					return i;
			}
			// Falls back to the first entry when no option matches the current type.
			return 0;
		}
		@Override
		public void setSelected(int position) {
			// Ignores positions past the end, which also covers an empty list.
			if(position >= items.size())
				return;
			OptionItem option = (OptionItem)items.get(position);
			setType(option.type);
			units = option.units;
		}
		void addOption(String type, int name, String units) {
			addItem(type, getString(name), units);			
		}
		void addItem(String type, String name, String units) {
			OptionItem o = new OptionItem();
			o.type = type;
			o.label = name;
			o.units = units;
			items.add(o);
		}
	}
	
	static class OptionItem {
		String type;
		String label;
		String units;
	}
	
	static class HistoryRequest implements Serializable {
		String type;
		long begin;
		long end;
	}
	
	void setType(String type) {
		// Re-selecting the current type returns early, so nothing reloads and the cached points
		// stay.
		if(type.equals(this.type))
			return;
		
		this.type = type;
		onRefresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so data and the request fields
		// survive and the chart can be redrawn from the cache.
		setRetainInstance(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID", id);
		outState.putString("State", type);
		outState.putLong("date", date);
	}

	@Override
	void setArgs(Bundle args) {
		id   = args.getInt("ID", 0);
		type = args.getString("State");
		date = args.getLong("date");
	}

	@Override
	int id() {
		return id;
	}

	@Override
	public void setDate(long date) {
		this.date = date;		
	}

	@Override
	long date() {
		return date;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		CarState state = CarState.get(id);
		OptionList o = new OptionList();
		// An option is offered only when the state has a value for it: a zero voltage or an empty
		// balance leaves it out.
		if(state.getPower() > 0.0)
			o.addOption(VOLTAGE, R.string.voltage, "V");
		if(state.getReserved() > 0.0)
			o.addOption(RESERV, R.string.reserved, " V");
		if(!state.getBalance().equals(""))
			o.addOption(BALANCE, R.string.balance, "");
		
		// Entries look like "number:value[:zone]", separated by commas. For example "1:22:1,2:85"
		// gives keys t_1 and t_2, and only t_1 gets the zone 1 label because t_2 has no zone. A
		// value of -100 skips the sensor, and the catch drops malformed entries.
		String tt[] = state.getTemperature().split(",");
		for(String t : tt) {
			String s[] = t.split(":");
			try {
				int number = Integer.parseInt(s[0]);
				int temp = Integer.parseInt(s[1]);
				int zone = 0;
				try {
					zone = Integer.parseInt(s[2]);
				} catch(Exception e) {}
				if(temp == -100)
					continue;
				String name = getString(R.string.temp);
				if(tt.length > 1 && zone > 0)
					name += " (" + getString(R.string.zone) + " " + zone + ")";
				o.addItem(TEMP + number, name, " °C");
			} catch(Exception e) {}
		}
		// Each character names an available bus series. 'G' falls through into 'R' unless it is
		// flagged bad, and fuelAdded keeps at most one fuel entry, keyed by whichever of cG or cR
		// comes first.
		String cc = state.getCan();
		if(cc != null) {
			boolean fuelAdded = false;
			for(int i = 0; i < cc.length() ; ++ i) {
				switch(cc.charAt(i)) {
				case 'G':
					if(state.isBad_cG())
						break;
				case 'R':
					if(fuelAdded)
						break;
					fuelAdded = true;
					o.addOption("c" + cc.charAt(i), R.string.fuel_level, "");
					break;
				case 'H':
					o.addOption("cH", R.string.rpm, " " + getString(R.string.rpm_units));
					break;
				case 'I':
					o.addOption("cI", R.string.engine_temp, " °C");
					break;
				case 'C':
					o.addOption("cC", R.string.mileage, " " + getString(R.string.km));
					break;
				}
			}
		}
		ContainerActivity ca = (ContainerActivity)getActivity();
		ca.setSpinnerAdapter(o);
		o.setSelected(o.getSelectedIndex()); // applies the units of the current type
		// A retained instance with cached points redraws at once; otherwise the chart appears when
		// onResult runs.
		if(data != null) {
			if(plot == null) {
				plot = new TimeSeriesChart(getContext(), null);
			}
			plot.rangeUnit = units;
			plot.setPoints(data, getDelta());
			setView(plot);
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The chart belonged to the destroyed view, so it is rebuilt on the next onCreateView
		// while data stays cached.
		plot = null;
	}
	
	float getDelta() {
		// Sent to the chart with the points: 0.05 for the two voltage series, 2.5 for
		// temperatures, 0 for everything else.
		float delta = 0.0f;
		if(VOLTAGE.equals(type))
			delta = 0.05f;
		else if(RESERV.equals(type))
			delta = 0.05f;
		else if(type.charAt(0) == 't') // temperature
			delta = 2.5f;
		return delta;
	}

	@Override
	void onResult(JSONObject result) {
		TimeSeriesChart.PointHolder ph = new TimeSeriesChart.PointHolder();
		ConfigStore.update(ph, result);
		// An empty reply clears the view and leaves data null, so the next refresh asks again.
		if(ph.res == null || ph.res.length == 0) {
			setList(null);
			return;
		}
		if(plot == null)
			plot = new TimeSeriesChart(getContext(), null);
		plot.rangeUnit = units;
		plot.setPoints(ph.res, getDelta());
		data = ph.res;
		setView(plot);
	}
	
	@Override
	public void onRefresh() {
		// Dropping the cache first is what lets createRequest build a new request.
		data = null;
		super.onRefresh();
	}
	
	@Override
	WebSocketManager.Request createRequest() {
		if(data != null)
			return null;
		// A date of 0 means today. The date is then truncated to local midnight and stored back,
		// so later calls reuse the same day.
		if(date == 0)
			date = new Date().getTime();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		date = c.getTimeInMillis();
		HistoryRequest r = new HistoryRequest();
		r.type = type;
		// Example: a selected day D at midnight gives end = D + 1 day and begin = end - 3 days = D
		// - 2 days, so the window covers D-2, D-1 and D.
		c.setTimeInMillis(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		r.end = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -LOAD_DAYS);
		r.begin = c.getTimeInMillis();
		return new WebSocketManager.KeyedRequest("history", id, r);
	}
}
