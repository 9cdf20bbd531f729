/*
 * Requests per-day driving statistics for the selected car over the web socket and shows them as a
 * collapsible tree: a total row, then rows per year, month and day. onResult groups records by
 * watching for changes of year and month, so records of one year and one month must be adjacent.
 * Each record is summed into its total, year and month rows and kept unchanged as its day row.
 * Tapping a day opens that day's track in the main activity, while tapping other rows expands or
 * collapses them. The padding and formats read by bindStat are set in onResult before the adapter
 * is created.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.ExpandableViewHolder;

public class StatFragment extends RefreshFragment {
	Handler handler = new Handler();

	int itemPadding;
	NumberFormat numberFormat;
	DateFormat dateFormat;
	DateFormat monthFormat;
	
	abstract class StatItem extends AbstractExpandableHeaderItem implements ISectionable {
		StatRecord record = new StatRecord();
		StatItem parent;

		StatItem() {
			setExpanded(false);
		}

		/**
		 * Sums a child record's counters into this row, but keeps the maximum speed rather than
		 * adding it. The y, m and b fields are untouched, so group rows keep the year or month key
		 * set when they were created.
		 */
		void accumulate(StatRecord rhs) {
			record.et += rhs.et;
			record.t += rhs.t;
			record.r += rhs.r;
			if (rhs.v > record.v)
				record.v = rhs.v;
			record.f += rhs.f;
			record.fa += rhs.fa;
		}

		abstract String getTitle();

		public int getLayoutRes() {
			return R.layout.item_stat;
		}

		public StatItem getHeader() {
			return parent;
		}

		public void setParent(StatItem parent) {
			this.parent = parent;
		}

		@Override
		public void setHeader(IHeader g) {
			setParent((StatItem) g);
		}

		@Override
		public boolean equals(Object o) {
			// Identity equality keeps rows with equal numbers distinct, for example two month rows
			// with the same totals in different years.
			return o instanceof StatItem && o == this;
		}

		@Override
		public void bindViewHolder(FlexibleAdapter listAdapter, RecyclerView.ViewHolder holder, int position, List payloads) {
			bindStat(listAdapter, (StatViewHolder) holder, position, payloads);
		}

		public void bindStat(final FlexibleAdapter listAdapter, StatViewHolder holder, final int position, List payloads) {
			View itemView = holder.itemView;
			// Left padding grows with depth: with padding p, rows at level 0 get p, months get 3p
			// and days get 5p.
			itemView.setPadding(itemPadding *  (1 + 2 * getExpansionLevel()), itemPadding, itemPadding, itemPadding);

			holder.titleView.setText(getTitle());
			holder.valueView.setText(record.r > 0 ? numberFormat.format(record.r) + " " + getString(R.string.distant_km) : "");

			StringBuilder sb = new StringBuilder();
			if (record.t > 0) {
				sb.append(String.format(getString(R.string.stat_duration_distance), Utils.formatDuration(getContext(), record.t * 1000)));
				if (record.r > 0) {
					// Average speed from kilometres and seconds: 120 km over 7200 s gives
					// 3600*120/7200 = 60. It is shown with the maximum speed only when it rounds
					// above zero.
					int avg_speed = (int) Math.round(3600. * record.r / record.t);
					if (avg_speed > 0)
						sb.append(String.format(getString(R.string.stat_speed), avg_speed, record.v));
				}
			}
			if (record.et > 0) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(String.format(getString(R.string.caption_last_seen), Utils.formatDuration(getContext(), record.et * 1000)));
			}
			if (record.f > 0) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(String.format(getString(R.string.stat_flag_count), record.f));
				if (record.fa > 0) {
					sb.append("\n");
					sb.append(String.format(getString(R.string.stat_flag_amount), record.fa));
				}
				// The flag count relative to distance appears only beyond 20 km; for example f=3
				// over r=50 gives 6.0.
				if (record.r > 20) {
					sb.append("\n");
					sb.append(String.format(getString(R.string.stat_flag_percent), record.f * 100.f / record.r));
				}
			}
			holder.detailView.setText(Utils.formatText(sb.toString(), true, null, null, null));

		}

		@Override
		public StatViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
			return new StatViewHolder(view, adapter);
		}
	}

	class DayItem extends StatItem {

		@Override
		public int getExpansionLevel() {
			return 2;
		}

		@Override
		String getTitle() {
			// b is in epoch seconds, so it is scaled to milliseconds for formatting.
			return Utils.formatDate(record.b * 1000);
		}

	}

	class MonthItem extends StatItem {

		@Override
		public int getExpansionLevel() {
			return 1;
		}

		@Override
		String getTitle() {
			// The current calendar gets the month replaced and the day set to 1, so a current day
			// such as the 31st can't roll over when month m is shorter. The first letter is
			// upper-cased because the standalone month name from "LLLL" can be lower-case.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.MONTH, record.m);
			c.set(Calendar.DAY_OF_MONTH, 1);
			String t = monthFormat.format(c.getTime());
			return t.substring(0, 1).toUpperCase() + t.substring(1);
		}

	}

	class YearItem extends StatItem {

		@Override
		String getTitle() {
			return "" + record.y;
		}

	}

	class TotalItem extends StatItem {

		@Override
		String getTitle() {
			return getString(R.string.stat_total);
		}

	}

	class StatViewHolder extends ExpandableViewHolder {
		TextView titleView;
		TextView valueView;
		TextView detailView;

		public StatViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

			titleView = (TextView) view.findViewById(R.id.title);
			valueView = (TextView) view.findViewById(R.id.value);
			detailView = (TextView) view.findViewById(R.id.detail);
		}

		/**
		 * Expansion is driven only by StatAdapter.onItemClick, so the holder's own toggling is
		 * left empty.
		 */
		@Override
		protected void toggleExpansion() {

		}
	}

	static class StatRecord implements Serializable {
		int d;
		int m;		// month
		int y;		// year
		long b;		// day, in epoch seconds
		double r;	// distance, km
		long t;		// driving time, seconds
		long et;
		int v;		// maximum speed
		int w;
		long f;
		long fa;
	}

	static class StatResponse implements Serializable {
		StatRecord stat[];
	}

	class StatAdapter extends FlexibleAdapter implements FlexibleAdapter.OnItemClickListener {

		public StatAdapter(List<AbstractExpandableHeaderItem> items) {
			super(items);
			addListener(this);
			// Expanding one row auto-collapses others; onItemClick sets the minimum collapsible
			// level to the tapped row's level before each expand.
			setAutoCollapseOnExpand(true);
			setAutoScrollOnExpand(true);
		}

		@Override
		public boolean onItemClick(View view, int position) {
			StatItem item = (StatItem) getItem(position);
			// Day rows never expand: a tap opens the track at the day's start in milliseconds.
			// Every tap is reported as handled.
			if (item instanceof DayItem) {
				MainActivity activity = (MainActivity) getActivity();
				activity.showTrackAt(item.record.b * 1000);
			} else if (item.isExpanded() == false) {
				setMinCollapsibleLevel(item.getExpansionLevel());
				expand(position);
			} else {
				collapse(position);
			}
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the handler, formats and padding across configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	void setArgs(Bundle args) {
	}

	@Override
	int id() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return 0;
		return activity.getSelectedId();
	}

	@Override
	WebSocketManager.Request createRequest() {
		// The 20 s timer is started only when no request is pending. If request is still non-null
		// when the timer fires and the fragment is attached, the no-response error is shown.
		if (request == null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null)
						return;

					if (request != null)
						error(getString(R.string.no_server_response), null, null, false);
				}
			}, 20 * 1000);
		}
		return new WebSocketManager.KeyedRequest("stat", id(), null);
	}

	@Override
	void onResult(JSONObject data) {
		StatResponse resp = new StatResponse();
		ConfigStore.update(resp, data);		
		List<AbstractExpandableHeaderItem> items = new ArrayList<>();
		StatItem total = new TotalItem();
		items.add(total);
		YearItem yearItem = null;
		MonthItem monthItem = null;
		for (int i = 0; i < resp.stat.length; i++) {
			StatRecord rec = resp.stat[i];
			// Trace with months 0,0,1,0 in years Y1,Y1,Y1,Y2: the first record opens Y1 and month
			// 0, and the second only accumulates. The third moves month 0 under Y1 and opens month
			// 1. The fourth moves month 1 under Y1, adds Y1 to the list, and opens Y2 with a fresh
			// month 0.
			if (yearItem == null || yearItem.record.y != rec.y) {
				if (yearItem != null) {
					if (monthItem != null)
						yearItem.addSubItem(monthItem);
					// Clearing monthItem makes the month check below open a new month row for the
					// new year, even when the month number equals the previous one.
					monthItem = null;
					items.add(yearItem);
				}
				yearItem = new YearItem();
				yearItem.record.y = rec.y;
			}
			
			if (monthItem == null || monthItem.record.m != rec.m) {
				if (monthItem != null) {
					yearItem.addSubItem(monthItem);
				}
				monthItem = new MonthItem();
				monthItem.record.m = rec.m;
			}
			

			total.accumulate(rec);
			yearItem.accumulate(rec);
			monthItem.accumulate(rec);

			StatItem dayItem = new DayItem();
			dayItem.record = rec;
			monthItem.addSubItem(dayItem);
		}
		// Flushes the last month and year after the loop; with an empty stat array only the total
		// row is listed.
		if (yearItem != null) {
			if (monthItem != null) {
				yearItem.addSubItem(monthItem);
			}
			items.add(yearItem);
		}
		// These are set before setList because binding reads them. Distances always show exactly
		// one fractional digit, so 12 km becomes "12.0" in an English locale.
		itemPadding = Utils.dpToPx(9, getResources());
		numberFormat = NumberFormat.getInstance(getResources().getConfiguration().locale);
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);
		dateFormat = DateFormat.getDateInstance();
		monthFormat = new SimpleDateFormat("LLLL");
		setList(new StatAdapter(items));
	}

	
}
