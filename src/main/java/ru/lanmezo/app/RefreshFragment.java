/*
 * Base for screens that load one server request result and show it inside a swipe-to-refresh
 * container. A refresh cancels any running request and asks the subclass for a new one through
 * createRequest. It then shows the spinner and listens for the outcome. Results and errors can
 * arrive off the main thread, so they are moved onto the UI thread. There onResult fills the
 * content, or an error view takes its place. Content is swapped only through setView, which
 * removes the old child before adding the new one. The child's tag (list or error) drives state
 * saving, reconnect reloads and the nested-scroll check. After recreation, a saved request id lets
 * the new view take over a request that is still running.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.json.JSONObject;

/**
 * Runnable and the child-attach listener work together: each row attach schedules run, which does
 * the delayed nested-scroll check on the list.
 */
public abstract class RefreshFragment extends Fragment
        implements  SwipeRefreshLayout.OnRefreshListener,
                    CalendarDatePickerDialogFragment.OnDateSetListener,
                    WebSocketManager.RequestListener,
                    View.OnClickListener,
                    RecyclerView.OnChildAttachStateChangeListener,
                    Runnable
{
    protected static final String ERROR_TAG = "error";
    private static final String DATE_PICKER = "date_picker";
    private static final String LIST_TAG = "list";
    private static final String REQUEST_ID = "request_id";
    private static final String TOP = "top";
    private static final String EXPANDED = "expanded";

    /**
     * Shared by every addView in setView, so each content view fills the whole content area.
     */
    static final ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Holds the id() the last refresh ran for. onStart compares it with the current id() and
     * reloads when the selected device changed while the fragment was stopped.
     */
    private int current_id;

    /**
     * The request currently awaited, or null. Both result callbacks compare identity with this
     * field, so answers to replaced or cancelled requests are dropped.
     */
    protected WebSocketManager.Request request;

    abstract int id();

    abstract WebSocketManager.Request createRequest();

    abstract void onResult(JSONObject result);

    abstract void setArgs(Bundle args);

    /**
     * A request whose start does nothing. Refreshing with it turns the spinner on and sets the
     * listener but sends nothing.
     */
    static WebSocketManager.Request noRequest = new WebSocketManager.Request("", null) {
        @Override
        void start() {
        }
    };

    void cancelRequest() {
        // The field is read into a local and cleared only after cancel has been called.
        WebSocketManager.Request request = this.request;
        if (request == null) return;
        request.cancel();
        this.request = null;
    }

    /**
     * Non-null only while onCreateView runs setArgs on a saved bundle. During that time setList
     * restores the expanded rows and the scroll position; at every other moment it is null, so
     * later lists start fresh.
     */
    private Bundle restroredState;
    private SwipeRefresh swipeRefresh;

    Handler handler = new Handler();
    /**
     * Set by each row attach and cleared by run, so several queued runs do the nested-scroll check
     * only once per burst of attaches.
     */
    private boolean changed;

    protected FrameLayout vContent;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.findItem(R.id.action_calendar);
        if (menuItem == null) return;
        // date() returns 0 when the fragment is detached, so the title is then formatted from 0.
        final long date = date();
        menuItem.setTitle(Utils.formatDate(date));
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Only non-null bundles reach setArgs.
        if (args == null)
            return;

        setArgs(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_refresh, container, false);

        vContent = (FrameLayout) root.findViewById(R.id.content);

        swipeRefresh = (SwipeRefresh) root.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.disableRefresh();

        // The menu title shows the date, so the activity rebuilds its menu once the view exists.
        Activity activity = getActivity();
        if (activity instanceof ActivityCallback)
            // not while the pager's transaction that creates this view runs: the menu asks the pager for its page
            handler.post(((ActivityCallback) activity)::updateMenu);

        // On recreation the saved request id is looked up in the manager. If that request is still
        // known, the spinner comes back and this fragment becomes its listener instead of sending
        // a new request.
        if (savedInstanceState != null) {
            request = WebSocketManager.getInstance().getRequest(savedInstanceState.getInt(REQUEST_ID));
            if (request != null) {
                swipeRefresh.setRefreshing(true);
                request.setListener(this);
            }
            restroredState = savedInstanceState;
            // setArgs runs with the saved bundle while restroredState is set, so any list it
            // builds gets its saved state. A failure is only logged, so the view is still
            // returned.
            try {
                setArgs(savedInstanceState);
            } catch (Exception e) {
                Utils.log(e);
            }
            restroredState = null;
            // A new load is skipped when setArgs already put content in place or when a running
            // request was taken over.
            if (getChild() != null)
                return root;
            if (request != null)
                return root;
        }

        // A fresh creation, or a restore with neither content nor a live request, starts a load.
        refresh();

        return root;
    }

    @Override
    public void onRefresh() {
        // The old content is removed first, so only the spinner is visible while reloading.
        View child = getChild();
        if (child != null)
            vContent.removeView(child);

        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // CONNECTION_CHANGED is handled before the id filter. When the connection returns,
                // every started fragment that shows an error view reloads, whatever device the
                // intent names.
                if (action.equals(BroadcastActions.CONNECTION_CHANGED) && isChild(ERROR_TAG) && isConnected())
                    onRefresh();

                // Intents without an "ID" extra yield -1 and stop here, so REFRESH and
                // STATE_CHANGED act only on the fragment of the named device.
                if (intent.getIntExtra("ID", -1) != id()) return;

                if (action.equals(BroadcastActions.REFRESH)) {
                    onRefresh();
                } else if (action.equals(BroadcastActions.STATE_CHANGED)) {
                    updateState();
                }
            }
        };

        // REFRESH and CONNECTION_CHANGED come through the in-process local broadcast manager.
        IntentFilter filter = new IntentFilter(BroadcastActions.REFRESH);
        filter.addAction(BroadcastActions.CONNECTION_CHANGED);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);

        // STATE_CHANGED is registered as a system broadcast with the same receiver. From Android
        // 13 a register call without an export flag is rejected, so RECEIVER_EXPORTED is passed
        // there.
        IntentFilter filter2 = new IntentFilter(BroadcastActions.STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireContext().registerReceiver(broadcastReceiver, filter2, Context.RECEIVER_EXPORTED);
        else
            requireContext().registerReceiver(broadcastReceiver, filter2);

        // Covers a device switch that happened while the fragment was stopped.
        if (current_id != id()) onRefresh();
    }

    /**
     * Empty hook that runs for a STATE_CHANGED broadcast naming this device.
     */
    void updateState() {
    }


    boolean isChild(String tag) {
        View child = getChild();
        if (child == null) return false;
        return tag.equals(child.getTag());
    }

    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Counts as connected only when the system reports an active network and the socket
        // manager also reports a connection.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting() && WebSocketManager.isConnected());
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    void refresh() {
        // Recorded before createRequest, so onStart's check sees this id even when no request is
        // made.
        current_id = id();
        cancelRequest();
        request = createRequest();
        // A null request leaves the spinner as it is and nothing is sent.
        if (request == null) return;
        // swipeRefresh is null when refresh runs before the view exists, for example from setArgs.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        request.setListener(this);
        request.start();
    }

    public ViewGroup root() {
        return swipeRefresh;
    }

    void setDate(long time) {
        ((MainActivity) getActivity()).selectedDate = time;
    }

    long date() {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity == null) return 0;
        return activity.selectedDate;
    }

    // The style is always taken from the current device, the argument is not used
    int getStateStyle(int id) {
        return CarState.get(id()).getStateStyle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_calendar:
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the currently selected day.
                calendar.setTimeInMillis(date());

                int theme;

                CarState carState = CarState.get(id());

                MonthAdapter.CalendarDay minDate = null;
                // A first-event time of 0 sets no lower bound; the upper bound is always today.
                if (carState.getFirstEvent() != 0)
                    minDate = new MonthAdapter.CalendarDay(carState.getFirstEvent());

                MonthAdapter.CalendarDay maxDate = new MonthAdapter.CalendarDay((new Date()).getTime());

                // The picker theme follows the device's state colour: red, green and yellow map to
                // the matching picker theme, and any other style gets the default.
                switch (getStateStyle(id()))
                {
                    case R.style.RedTheme:
                        theme = R.style.BetterPickersDialogFragment_Red;
                        break;
                    case R.style.GreenTheme:
                        theme = R.style.BetterPickersDialogFragment_Green;
                        break;
                    case R.style.YellowTheme:
                        theme = R.style.BetterPickersDialogFragment_Yellow;
                        break;
                    default:
                        theme = R.style.BetterPickersDialogFragment;
                        break;
                }

                CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                        .setDateRange(minDate, maxDate)
                        .setPreselectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        .setOnDateSetListener(this)
                        .setThemeCustom(theme);

                cdp.show(getActivity().getSupportFragmentManager(), DATE_PICKER);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver broadcastReceiver;

    void error(String error, boolean reconnect) {
        // Without reconnect, title and action stay null, so the error view shows no button.
        String title = null;
        Runnable onclick = null;
        if (reconnect) {
            title = getString(R.string.reconect);
            onclick = new Runnable() {
                public void run() {
                    refresh();
                };
            };
        }
        error(error, title, onclick, true);
    }

    void error(String error, String title, Runnable action, boolean stopRefresh) {
        // vContent is passed only for layout params; setView does the actual attaching.
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.error, vContent, false);

        // The expand button goes to onClick, which shows the spinner and reloads.
        v.findViewById(R.id.expand).setOnClickListener(this);

        ImageView vImage = (ImageView) v.findViewById(R.id.error);
        vImage.setImageDrawable(Utils.tintDrawableRes(getContext(), R.drawable.ic_error_outline_white_24dp, android.R.color.primary_text_light_nodisable));

        // With a message, the icon is hidden and the text is shown instead. With a null message
        // only the icon is shown, and no button appears even when a title is given.
        if (error != null) {
            TextView vText = (TextView) v.findViewById(R.id.message);
            vText.setText(Utils.formatText(error, false, null, Utils.spToPx(11, getResources()), null));

            vImage.setVisibility(View.GONE);

            if (title != null) {
                ButtonFlat okBtn = (ButtonFlat) v.findViewById(R.id.okBtn);
                okBtn.setText(title);
                okBtn.setVisibility(View.VISIBLE);

                if (action != null) {
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            action.run();

                        }
                    });
                }
            }
        }
        // The tag lets isChild(ERROR_TAG) find this view, which drives the reconnect reload in the
        // broadcast receiver.
        v.setTag(ERROR_TAG);
        setView(v, stopRefresh);
    }

    @Override
    public void onClick(View v) {
        swipeRefresh.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRequestError(WebSocketManager.Request request, String error, final int code) {
        // The field is cleared before posting to the UI thread, so a later refresh is not seen as
        // still waiting for this request.
        if (this.request != request) return;
        this.request = null;

        Activity activity = getActivity();
        if (activity == null) return;

        // Callbacks may arrive on a socket thread; views are touched only on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                // The fragment may have been detached between posting and running.
                if (getActivity() == null) return;

                Runnable action = null;
                CarState.Command command = null;
                final String title;
                // A non-zero code that matches a command of the device produces a button named
                // after that command. The button opens SendCommandFragment with the device id and
                // that code.
                if (code != 0 && (command = CarState.get(id()).getCommand(code)) != null) {
                    title = command.name;
                    action = new Runnable() {
                        @Override
                        public void run() {
                            SendCommandFragment fragment = new SendCommandFragment();

                            Bundle args = new Bundle();
                            args.putInt("ID", id());
                            args.putInt("command", code);
                            fragment.setArguments(args);

                            fragment.show(getActivity().getSupportFragmentManager(), "command");
                        }
                    };
                }
                else
                    title = null;

                String loc_error = Utils.localizeError(getContext(), error);
                // With code 0 the message is dropped, so the error view shows only the icon and no
                // text.
                error(code == 0 ? null : loc_error, title, action, true);
            }
        });
    }

    @Override
    public void onRequestResult(WebSocketManager.Request request, final JSONObject result) {
        if (this.request != request) return;
        this.request = null;

        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                try {
                    // An exception from the subclass's parsing turns into an error view with the
                    // exception message and no button.
                    onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    error(e.getLocalizedMessage(), null, null, true);
                }
            }
        });
    }

    View getChild() {
        if (vContent == null || vContent.getChildCount() == 0) return null;
        return vContent.getChildAt(0);
    }

    RecyclerView getList() {
        View child = getChild();
        if (child == null) return null;
        if (!(child instanceof RecyclerView)) return null;
        return (RecyclerView) child;
    }

    @Override
    public void onDestroyView() {
        // Content is removed and the spinner stopped before super. After that the request is
        // cancelled, unless onSaveInstanceState already handed it over for a configuration change.
        setView(null);
        swipeRefresh.setRefreshing(false);

        super.onDestroyView();

        cancelRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        View child = getChild();
        if (child != null) {
            Object tag = child.getTag();

            // Only a list child has state saved: the first visible row under TOP, the adapter's
            // own state, and the expanded row positions.
            if (LIST_TAG.equals(tag)) {
                RecyclerView recyclerView = (RecyclerView) child;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                savedInstanceState.putInt(TOP, layoutManager.findFirstVisibleItemPosition());

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof FlexibleAdapter) {
                    FlexibleAdapter itemAdapter = (FlexibleAdapter) adapter;
                    itemAdapter.onSaveInstanceState(savedInstanceState);

                    List<Integer> list = itemAdapter.getExpandedPositions();

                    // EXPANDED is written only when rows are expanded. Without it, setList skips
                    // the collapse-and-expand step and relies on the adapter's own restore.
                    if (list.size() > 0) {
                        int[] ids = new int[list.size()];
                        int i = 0;
                        for (int id : list) {
                            ids[i] = id;
                            ++i;
                        }
                        savedInstanceState.putIntArray(EXPANDED, ids);
                    }
                }
            }
        }

        if (request != null) {
            // The manager's id for the request is saved, so onCreateView can find the same request
            // again.
            savedInstanceState.putInt(REQUEST_ID, WebSocketManager.getInstance().getRequestId(request));
            // the view made again after a configuration change takes the request over
            if (getActivity().isChangingConfigurations())
                request = null;
        }
    }

    void setView(View view) {
        setView(view, true);
    }

    void setView(View view, boolean stopRefresh) {
        // Does nothing before onCreateView has set up the container.
        if (swipeRefresh == null) return;

        View old = getChild();
        // Setting the view already shown only stops the spinner (when asked), so the view is not
        // removed and added again.
        if (view == old) {
            if (stopRefresh)
                swipeRefresh.setRefreshing(false);
            return;
        }

        if (old != null)
            vContent.removeView(old);

        // With stopRefresh false the spinner keeps running under the new view.
        if (stopRefresh)
            swipeRefresh.setRefreshing(false);

        if (view != null) {
            vContent.addView(view, matchParentParams);
            if (view instanceof RecyclerView)
                ((RecyclerView) view).setClipToPadding(false);
        }
    }

    void setList(RecyclerView.Adapter adapter) {
        Context context = getContext();
        if (context == null) return;

        // A null adapter shows the progress layout in place of a list.
        if (adapter == null) {
            setView(LayoutInflater.from(context).inflate(R.layout.fragment_progress, swipeRefresh, false));
            return;
        }

        RecyclerView vList = getList();
        // Returns early when the same adapter is already shown, so repeated calls neither rebuild
        // the list nor lose the scroll position.
        if (vList != null && adapter == vList.getAdapter()) return;

        if (adapter instanceof FlexibleAdapter) {
            final FlexibleAdapter itemAdapter = (FlexibleAdapter) adapter;

            // Restores expansion by collapsing everything and then expanding each saved position,
            // before the adapter's own saved state is applied.
            if (restroredState != null) {
                int[] intArray = restroredState.getIntArray(EXPANDED);
                if (intArray != null) {
                    itemAdapter.collapseAll();
                    for (int id : intArray)
                        itemAdapter.expand(id);
                }

                try {
                    itemAdapter.onRestoreInstanceState(restroredState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            itemAdapter.notifyDataSetChanged();
        }

        // A new RecyclerView is built for each new adapter, with a vertical linear layout and
        // divider lines between rows.
        RecyclerView  view = new RecyclerView(context);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        view.setLayoutManager(layoutManager);
        view.getLayoutManager().setAutoMeasureEnabled(false);
        view.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        view.setAdapter(adapter);
        view.setTag(LIST_TAG);

        setView(view);

        // Added after setView, so attaching this list's rows schedules the nested-scroll check.
        view.addOnChildAttachStateChangeListener(this);

        if (restroredState != null) {
            // -1 means no saved position, so the list stays at the top.
            int top = restroredState.getInt(TOP, -1);
            if (top != -1) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialogFragment, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day are set, so the time of day is that of the moment the date is
        // picked.
        Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, monthOfYear);
        calendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);

        setDate(calendar.getTimeInMillis());

        // Reloads for the new date, then rebuilds the menu so its title shows the new date.
        onRefresh();
        ((ActivityCallback) getActivity()).updateMenu();
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        changed = true;
        // Each attach posts another run 200 ms later. The changed flag makes only the first of
        // these runs do the work.
        handler.postDelayed(this, 200);
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {

    }

    @Override
    public void run() {
        if (!changed) return;
        changed = false;
        try {
            View child = getChild();
            if (child == null) return;
            // The check only applies to a list child; error and progress views are skipped.
            if (!LIST_TAG.equals(child.getTag())) return;
            RecyclerView recyclerView = (RecyclerView) child;

            // startNestedScroll returns false when no parent accepts a vertical nested scroll, and
            // then there is nothing to stop.
            if (!recyclerView.startNestedScroll(View.SCROLL_AXIS_VERTICAL)) return;
            recyclerView.stopNestedScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
