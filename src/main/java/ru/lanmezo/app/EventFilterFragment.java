/*
 * Shows the current car's event types as a list grouped by level, lets the user tick which ones
 * are filtered out, and sends the new filter set to the server. The saved filter list arrives in
 * onResult, or through setArgs after a restore, and is kept in events. A working copy lives in
 * filtered, keyed by event type id. Row clicks toggle ids in filtered, and each row compares the
 * two sets to colour entries the user has changed. save sends filtered back only when it differs
 * from events, and each caller here only builds the adapter once events is non-null.
 */
package ru.lanmezo.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableItem;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;
import eu.davidea.viewholders.FlexibleViewHolder;
import org.apache.commons.lang3.ArrayUtils;
import ru.lanmezo.app.CarState.EventType;
import ru.lanmezo.app.WebSocketManager.KeyedRequest;
import ru.lanmezo.app.WebSocketManager.Request;

public class EventFilterFragment extends RefreshFragment {

	/**
	 * Used as a set of filtered event type ids: only key presence is checked, the stored value 1
	 * is never read, and keys stay sorted ascending.
	 */
	SparseIntArray filtered = new SparseIntArray();
	/**
	 * Filter list as last loaded or saved; null means nothing has loaded yet, which makes
	 * createRequest ask the server.
	 */
	int[] events;
	int id;

	static final String FILTERED = "filtered";

	int item_padding;
	int changed_color, nochanged_color;

	/**
	 * Level 0 is always the warning-level header, and each name from getEvents becomes header i +
	 * 1, so getEvents()[0] groups the level-1 types. With no names, a single level-1 header is
	 * used.
	 */
	EventAdapter createAdapter ()
	{
		// create adapter from event list
		CarState state = CarState.get(id());
		Vector<IFlexible> items = new Vector<>();
		String[] events = state.getEvents();
		// warning level
		items.add(new EventHeaderItem(0, getString(R.string.warning_level)));
		// events level
		if (events != null)
			for (int i = 0; i < events.length; i++)
				items.add(new EventHeaderItem(i + 1, events[i]));
		else
			items.add(new EventHeaderItem(1, getString(R.string.other_events)));
		return new EventAdapter(items);
	}

	/**
	 * Returning null skips the network call because the list is built straight from the restored
	 * events. Otherwise the "settings" request asks only for the "config" part, and its reply
	 * comes to onResult.
	 */
	@Override
	Request createRequest() {
		// if we already got a list, no need for a request
		if (events != null) {
			setList(createAdapter());
			return null;
		}
		// request the config part of the settings
		ConfigPart part = new ConfigPart();
		return new KeyedRequest("settings",  id, part);
	}

	@Override
	int id() {
		return id;
	}

	/**
	 * Equal sizes plus every saved id being present means the sets match, because filtered holds
	 * no duplicate keys. For example, events {3, 7} and filtered {3, 8} have the same size, but 7
	 * is missing, so the result is true. Null events means there is nothing to compare, so the
	 * result is false.
	 */
	boolean isUpdated()
	{
		if (events == null)
			return false;
		// if different lengths, then obviously different
		if (events.length != filtered.size())
			return true;
		// same lengths, loop by original
		for (int i = 0; i < events.length; i++)
			// if key is not found in new array, then also different
			if (filtered.indexOfKey(events[i]) < 0)
				return true;
		// nothing is changed
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.events, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = super.onCreateView(inflater, container, savedInstanceState);
		getActivity().setTitle(R.string.event_filter);

		item_padding = Utils.dpToPx(16, getResources());

		// get color for changed and unchanged row
		changed_color = Utils.getThemeColor(getContext(), R.attr.colorAccent, R.color.default_accent);
		nochanged_color = Utils.getThemeColor(getContext(), android.R.attr.textColorSecondary, android.R.color.black);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_apply) {
			// save changes
			save();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes filter_events from the reply as the saved list. A missing list becomes empty, so
	 * events is non-null from here on. The working set is then reset to match it before the
	 * adapter is rebuilt.
	 */
	@Override
	void onResult(JSONObject result)
	{
		FilterData data = new FilterData();
		ConfigStore.update(data, result);
		// update events basing on data
		events = data.filter_events;
		// if events are not sent, create an empty array
		if (events == null)
			events = new int[0];
		filtered.clear();
		for (int event: events)
			filtered.append(event, 1);
		// update adapter
		setList(createAdapter());
	}

	/**
	 * Stores the same keys that setArgs reads back, so a recreated fragment keeps both the loaded
	 * list and any unsaved ticks; "State" is left out while nothing has loaded.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save request data
		outState.putInt("ID", id);
		if (events != null)
			outState.putIntArray("State", events);
		int[] filters = new int[filtered.size()];
		for (int i = 0; i < filtered.size(); i++)
			filters[i] = filtered.keyAt(i);
		outState.putIntArray(FILTERED, filters);
	}

	/**
	 * Does nothing when there are no changes. Otherwise the working set becomes the new saved list
	 * in ascending id order, so rows bound afterwards no longer show as changed, and it is sent
	 * with a "set" request.
	 */
	void save()
	{
		if (!isUpdated())
			return;
		// recreate event array from key set
		events = new int[filtered.size()];
		for (int i = 0; i < filtered.size(); i++)
			events[i] = filtered.keyAt(i);
		FilterData data = new FilterData();
		data.filter_events = events;
		KeyedRequest request = new KeyedRequest("set", id, data);
		request.start();
	}

	/**
	 * A null "State" leaves events null, so createRequest will load the list from the server
	 * instead of building it here.
	 */
	@Override
	void setArgs(Bundle args) {
		id = args.getInt("ID");
		events = args.getIntArray("State");
		int[] filters = args.getIntArray(FILTERED);
		filtered.clear();
		if (filters != null)
			for (int filter: filters)
				filtered.append(filter, 1);
		// if events were restored, rebuild the list
		if (events != null)
			setList(createAdapter());
	}

	/**
	 * Builds the expandable list and turns row clicks into either opening a header or toggling a
	 * type's filter state.
	 */
	class EventAdapter extends FlexibleAdapter
			implements FlexibleAdapter.OnItemClickListener{

		public EventAdapter(List<IFlexible> items) {
			super(items, null, true);
			// The first item is always the warning-level header (level 0), so it starts opened.
			addListener(this);
			((EventHeaderItem)items.get(0)).setExpanded(true);
			expandItemsAtStartUp(); // 5.1.0 opens the items flagged expanded only when asked
			// Opening one header closes the others, so only one level's types are visible at a
			// time.
			setAutoCollapseOnExpand(true);
		}

		@Override
		public boolean onItemClick(View view, int position) {
			IFlexible item = getItem(position);
			if (item instanceof EventHeaderItem)
			{
				AbstractExpandableItem header = (EventHeaderItem) item;
				// already expanded
				if (header.isExpanded())
					return true;
				// expand header
				expand(header);
			}
			if (item instanceof EventTypeItem) {
				EventTypeItem type = (EventTypeItem)item;
				// Present means filtered (checkbox unchecked) and absent means shown (checked), so
				// a click flips between the two.
				int id = type.eventType.type;
				if (filtered.indexOfKey(id) >= 0)
					filtered.delete(id);
				else
					filtered.append(id, 1);
				// must redraw row to update checkbox
				notifyItemChanged(getGlobalPositionOf(type));
			}
			return true;
		}
	}

	/**
	 * Serialized as the request argument that limits "settings" to the config part.
	 */
	static class ConfigPart implements Serializable
	{
		String part = "config";
	}

	/**
	 * Used both to read the reply in onResult and as the body of the "set" request.
	 */
	static class FilterData implements Serializable {
		int[] filter_events;
	}

	class EventHeaderItem extends AbstractExpandableItem
	{

		int level;
		String text;

		/**
		 * Creates one child row for each event type whose level equals this header's level. The
		 * first pass counts names within that level so that duplicated names also show their type
		 * id. For example, two level-1 types named "Door" with types 5 and 9 render as "Door #5"
		 * and "Door #9", while a name seen once stays plain.
		 */
		EventHeaderItem (int level, String text)
		{
			this.level = level;
			this.text = text;
			// prepare subitems
			EventType[] events = CarState.get(id()).getEvent_types();
			// create a map of duplicate names
			HashMap<String,Integer> duplicates = new HashMap<>();
			// fill dupes map
			for (EventType event: events)
				if (event.level == level)
				{
					// each time duplicate name is used, number of duplicates increase
					Integer count = duplicates.get(event.name);
					// first time given type, no duplicates yet
					if (count == null)
						count = 0;
					// save duplicate count
					duplicates.put(event.name, count + 1);
				}
			// add events with duplicates if needed
			for (EventType event: events)
				if (event.level == level)
					addSubItem(new EventTypeItem(event, duplicates.get(event.name) > 1));
		}

		@Override
		public int getLayoutRes() {
			return R.layout.event_header;
		}

		@Override
		public void setExpanded(boolean expanded) {
			super.setExpanded(expanded);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
			bindView(adapter, (EventHeaderViewHolder)holder, position, payloads);
		}

		public void bindView (FlexibleAdapter adapter, EventHeaderViewHolder holder, int position,
							  List payloads)
		{
			holder.titleView.setText(text);
			// The opened header is bold and the others are normal.
			holder.titleView.setTypeface(null, isExpanded() ? Typeface.BOLD : Typeface.NORMAL);
		}

		@Override
		public EventHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter)
		{
			return new EventHeaderViewHolder(view, adapter);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Uses identity equality, so headers with the same text are still distinct items.
			return obj instanceof EventHeaderItem && this == obj;
		}

	}

	static class EventHeaderViewHolder extends ExpandableViewHolder
	{
		TextView titleView;

		public EventHeaderViewHolder(View itemView, FlexibleAdapter adapter) {
			super(itemView, adapter);
			titleView = (TextView)itemView.findViewById(R.id.title);

			int padding = Utils.dpToPx(12, itemView.getResources());
			itemView.setPadding(padding, padding, padding, padding / 2);
		}

		/**
		 * Left empty so the holder itself never toggles; headers are opened only through
		 * EventAdapter.onItemClick, which only expands.
		 */
		@Override
		protected void toggleExpansion() {
			// do nothing
		}
	}

	class EventTypeItem extends AbstractFlexibleItem
	{

		EventType eventType;
		boolean showType;
		EventTypeItem (EventType eventType, boolean showType)
		{
			this.eventType = eventType;
			this.showType = showType;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.event_header_sub;
		}

		@Override
		public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
			bindContent(adapter, (EventTypeViewHolder)holder, position, payloads);
		}

		@Override
		public boolean equals(Object o) {
			return this == o;
		}

		/**
		 * The checkbox is checked when the type is not filtered. The title gets the accent colour
		 * when saved and working membership differ. For example, with events {4} and 4 removed
		 * from filtered, contains is true and indexOfKey is negative, so changed is true.
		 */
		public void bindContent (FlexibleAdapter adapter, EventTypeViewHolder holder, int position, List payloads)
		{
			// append type number if duplicates exist
			String name = eventType.name;
			if (showType)
				name += " #" + eventType.type;
			holder.titleView.setText(name);
			// restore state from filtered array
			holder.checkBox.setChecked(filtered.indexOfKey(eventType.type) < 0);
			// calculate if state is changed
			boolean changed = ArrayUtils.contains(events, eventType.type)
					!= filtered.indexOfKey(eventType.type) >= 0;
			holder.titleView.setTextColor(changed ? changed_color : nochanged_color);
		}

		@Override
		public EventTypeViewHolder createViewHolder(View view, FlexibleAdapter adapter)
		{
			return new EventTypeViewHolder(view, adapter);
		}

	}

	static class EventTypeViewHolder extends FlexibleViewHolder
	{
		TextView titleView;
		CheckBox checkBox;

		public EventTypeViewHolder(View itemView, FlexibleAdapter adapter) {
			super(itemView, adapter);
			titleView = (TextView)itemView.findViewById(R.id.layout_title);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
			int padding = Utils.dpToPx(12, itemView.getResources());
			// Gives 12dp horizontal and 6dp vertical padding.
			itemView.setPadding(padding, padding / 2, padding, padding / 2);
		}
	}

}
