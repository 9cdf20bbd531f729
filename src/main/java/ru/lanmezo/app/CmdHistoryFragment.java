/*
 * Shows one car's command history as a paged list fetched over the web socket. createRequest asks
 * for the first page, up to the current time, and onResult turns the reply into Items and a new
 * adapter. When the reply sets more, it also enables endless scrolling with a shared progress row.
 * onLoadMore asks for the next page, using the time of the item before lastIndex as the upper
 * bound, and passes the reply to the adapter on the UI thread; a failure turns the progress row
 * into a tap-to-retry row that onItemClick handles. The items in cmd are saved as a parcelable
 * array in onSaveInstanceState and rebuilt in setArgs.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

public class CmdHistoryFragment extends RefreshFragment
    implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.EndlessScrollListener {

    static final String SMS_STATUS = "SMS";
    static final String SETTINGS_STATUS = "";

    /**
     * Used both as the request limit and as the adapter's endless page size, so one scroll step
     * asks for exactly one server page.
     */
    static final int PAGE_SIZE = 40;

    /**
     * Sent as the request body; tz is the raw zone offset in minutes (UTC+3 gives 10800000 / 60000
     * = 180), and to is the upper time bound in epoch milliseconds.
     */
    static class RequestParams implements Serializable {
        String lang;
        int tz;
        long to;
        int limit = PAGE_SIZE;
    }

    /**
     * Car id read from the "ID" argument; it keys every history request and picks the CarState
     * used for the title.
     */
    int id;

    /**
     * Filled from the reply JSON by ConfigStore.update; more tells onResult whether to turn on
     * endless loading.
     */
    static class Response implements Serializable {
        Item[] cmd;
        boolean more;
    }

    static class ItemViewHolder extends FlexibleViewHolder {
        TextView titleView;
        TextView timeView;
        TextView statusView;
        TextView sendTimeView;
        ImageView iconView;

        public ItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleView = (TextView)view.findViewById(R.id.text);
            timeView = (TextView)view.findViewById(R.id.time);
            statusView = (TextView)view.findViewById(R.id.status);
            sendTimeView = (TextView)view.findViewById(R.id.send_time);
            iconView = (ImageView)view.findViewById(R.id.icon);
        }
    }

    /**
     * One history entry; time and send are epoch milliseconds, with send 0 meaning no send time,
     * which selects the warning icon.
     */
    static class Item extends AbstractFlexibleItem<ItemViewHolder> implements Parcelable, Serializable {
        long time;
        String text;
        String data;
        String status;
        String device;
        String error;
        long send;

        public Item() {
        }

        public int getLayoutRes() {
            return R.layout.item_two_line_image;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter,
                                   ItemViewHolder holder, int position, List payloads) {
            holder.titleView.setText(text);

            holder.timeView.setText(Utils.formatTime(holder.itemView.getContext(), time));

            // The status line joins status, then device (with a space only if status is
            // non-empty), then " - error"; for example "SMS", "Phone" and "timeout" give "SMS
            // Phone - timeout".
            String status = this.status != null ? this.status : "";
            if (device != null) {
                if (!status.equals(""))
                    status += " ";
                status += device;
            }

            if (error != null) {
                status += " - " + error;
            }
            holder.statusView.setText(status);

            // A send of 0 also gives a negative difference here, so an unsent entry shows a blank
            // send time.
            long sendTime = send;
            if (sendTime - time < 60 * 1000) // skip send time if less than minute
                sendTime = 0;
            holder.sendTimeView.setText(sendTime != 0 ? Utils.formatTime(holder.itemView.getContext(), sendTime) : "");

            // Checks run in this order: any error wins, then the SMS and settings statuses, then
            // an unsent entry, and only then the sent icon; a null status skips both status checks
            // because equals is called on the constants.
            int icon;
            if (error != null)
                icon = R.drawable.ic_error;
            else if (SMS_STATUS.equals(this.status))
                icon = R.drawable.ic_stat_phone;
            else if (SETTINGS_STATUS.equals(this.status))
                icon = R.drawable.ic_stat_keyed;
            else if (send == 0)
                icon = R.drawable.ic_stat_warning;
            else
                icon = R.drawable.ic_stat_plane;
            holder.iconView.setImageResource(icon);

            // When data is present it replaces the status line built above, so status, device and
            // error are then not shown.
            if (data != null) {
                holder.statusView.setText(Utils.formatText(data, true, null, null, null));
            }
        }

        @Override
        public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ItemViewHolder(view, adapter);
        }

        /**
         * Identity only, so onItemClick matches the progress row only when it is the same shared
         * progressItem instance.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Item && this == o;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in Item(Parcel); reordering either side mixes
         * up the fields after a restore.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(status);
            dest.writeString(text);
            dest.writeString(error);
            dest.writeString(device);
            dest.writeString(data);
            dest.writeLong(time);
            dest.writeLong(send);
        }

        protected Item(Parcel in) {
            status = in.readString();
            text = in.readString();
            error = in.readString();
            device = in.readString();
            data = in.readString();
            time = in.readLong();
            send = in.readLong();
        }

        /**
         * Needed to rebuild the Item array that setArgs reads back from the "State" bundle entry.
         */
        public final static Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * Replaced by setArgs and onResult on each load; the retry handlers check it for null because
     * they may run before any list is set.
     */
    FlexibleAdapter adapter;
    /**
     * Fixed-size list from Arrays.asList holding the first page; onLoadMore results go straight to
     * the adapter and are not added here.
     */
    List<Item> cmd;

    /**
     * Inner class so it can reach getString and getContext; a null error shows the loading
     * spinner, and a non-null error shows the message with a reload icon.
     */
    class ProgressItem extends Item {
        String error;

        public int getLayoutRes() {
            return R.layout.item_progress;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter,
                                   ItemViewHolder holderBase, int position, List payloads) {
            TextView textView = (TextView)holderBase.itemView.findViewById(R.id.text);
            View progressView = holderBase.itemView.findViewById(R.id.progress);
            ImageView imageView = (ImageView)holderBase.itemView.findViewById(R.id.reload);
            if (error == null) {
                textView.setText(getString(R.string.loading));
                progressView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                textView.setText(error);
                progressView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Tints the reload icon with the theme's secondary text color, falling back to the
                // platform dark secondary color.
                int color = Utils.getThemeColor(getContext(),
                                                android.R.attr.textColorSecondary,
                                                android.R.color.secondary_text_dark);
                imageView.setImageDrawable(Utils.tintDrawable(getContext(),
                                                                   R.drawable.ic_reload,
                                                                   color));
            }
        }
    }

    /**
     * Created once and reused by every adapter, so an error set on it carries over until a retry
     * clears it.
     */
    ProgressItem progressItem;

    @Override
    WebSocketManager.Request createRequest() {
        RequestParams params = new RequestParams();
        params.lang = Locale.getDefault().getLanguage();
        params.tz = Calendar.getInstance().getTimeZone().getRawOffset() / (60 * 1000);
        params.to = new Date().getTime();

        return new WebSocketManager.KeyedRequest("cmd_history", id, params);
    }

    @Override
    int id() {
        return id;
    }

    @Override
    void setArgs(Bundle args) {
        // Without a "State" entry nothing is restored and createRequest's load is used; an empty
        // array shows the empty list state.
        id = args.getInt("ID");
        Parcelable[] commands = args.getParcelableArray("State");
        if (commands == null)
            return;
        // copyOf with Item[].class converts the restored Parcelable[] into an Item array the list
        // can hold.
        cmd = Arrays.asList(Arrays.copyOf(commands, commands.length, Item[].class));
        if (cmd.size() == 0) {
            setList(null);
            return;
        }
        adapter = new FlexibleAdapter(cmd);
        setList(adapter);
    }

    @Override
    void onResult(JSONObject result) {
        Response response = new Response();
        ConfigStore.update(response, result);
        Item [] commands = response.cmd;

        // A missing or empty command array shows the empty state and leaves the old adapter and
        // cmd untouched.
        if (commands == null || commands.length == 0) {
            setList(null);
            return;
        }

        this.cmd = Arrays.asList(commands);
        adapter = new FlexibleAdapter(cmd);

        if (response.more) {
            adapter.addListener(this);
            adapter.setEndlessPageSize(PAGE_SIZE); // 5.1.0 counts the pages from the items it holds: no start page
            if (progressItem == null)
                progressItem = new ProgressItem();
            adapter.setEndlessScrollListener(this, progressItem);
        }

        setList(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Depends on setArgs having set id before the view is created.
        CarState carState = CarState.get(id);
        getActivity().setTitle(carState.getDisplayName());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        args.putInt("ID", id);
        if (cmd != null) {
            Item[] commands = new Item[cmd.size()];
            commands = cmd.toArray(commands);
            args.putParcelableArray("State", commands);
        }
    }

    /**
     * setRetainInstance keeps this instance, with its adapter, cmd and progressItem, across
     * activity re-creation.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onLoadMore(int lastIndex, int page) {
        // lastIndex - 1 is the last loaded row; its time becomes the next page's upper bound, so
        // pages follow one another in time.
        Item item = (Item)adapter.getItem(lastIndex - 1);

        RequestParams params = new RequestParams();
        params.lang = Locale.getDefault().getLanguage();
        params.tz = Calendar.getInstance().getTimeZone().getRawOffset() / (60 * 1000);
        params.to = item.time;

        WebSocketManager.Request request = new WebSocketManager.KeyedRequest("cmd_history", id, params);
        request.setListener(new WebSocketManager.RequestListener() {
            @Override
            public void onRequestError(WebSocketManager.Request request, String error, int code) {
                // A reply after the fragment is detached has no activity and is dropped.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the error and rebinds the progress row so it shows the message
                        // and reload icon instead of the spinner.
                        progressItem.error = error;
                        if (adapter != null)
                            adapter.updateItem(progressItem);
                    }
                });
            }

            @Override
            public void onRequestResult(WebSocketManager.Request request, final JSONObject result) {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null)
                            return;

                        Response response = new Response();
                        ConfigStore.update(response, result);
                        Item[] commands = response.cmd;
                        if (commands != null) {
                            // A null command array is passed as null, which tells the adapter this
                            // load added no items.
                            adapter.onLoadMoreComplete(Arrays.asList(commands));
                        } else {
                            adapter.onLoadMoreComplete(null);
                        }
                    }
                });
            }
        });
        request.start();
    }

    @Override
    public void noMoreLoad(int newItemsSize) {
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Only a tap on the failed progress row acts: clearing the error shows the spinner again,
        // and the load is reissued from the current item count and page.
        if (adapter.getItem(position).equals(progressItem)) {
            if (progressItem.error != null) {
                progressItem.error = null;
                adapter.updateItem(progressItem);
                onLoadMore(adapter.getMainItemCount(), adapter.getEndlessCurrentPage());
            }
        }
        return false;
    }
}
