/*
 * Shows the selected device's current state: a colored status line built from CarState flags, the
 * address, a row of command buttons, a car view and three icon strips for inputs, outputs and
 * relays. The display is refreshed from onCreateView, onResume and a local broadcast receiver that
 * lives from onCreateView to onDestroyView. Most broadcasts are filtered to the device id that
 * MainActivity reports as selected. updateState composes the status text, then pushes the same
 * CarState into the address, command adapter, car view and icon adapters. Tapping a command opens
 * SendCommandFragment, or cancels the command if CommandQueue already holds it.
 */
package ru.lanmezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Vector;

public class StateFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    TextView tvState;
    PaddingTextView tvAddress;
    CarView vCar;
    CenteredScrollView vCommands;
    StatusIconAdapter inputs;
    StatusIconAdapter outputs;
    StatusIconAdapter rele;
    BroadcastReceiver receiver;
    CommandAdapter adapter;
    /**
     * Scratch buffer reused by the night-mode color conversion in updateState, so no array is
     * allocated on each refresh.
     */
    float[] hsv = new float[3];


    public StateFragment() {
        super();
    }



    /**
     * Backs the row of command buttons for the selected device and shows a pending marker on
     * commands still waiting in CommandQueue.
     */
    class CommandAdapter extends LayoutAdapter implements View.OnClickListener {
        /**
         * Starts empty so getItemCount is 0 and reload's length comparison works before the first
         * successful load.
         */
        CarState.Command[] commands = new CarState.Command[0];

        CommandAdapter(CenteredScrollView v) {
            super(R.layout.state_commands_list_item);
            reload();
        }

        void reload() {
            // A null list keeps the current buttons unchanged.
            Vector<CarState.Command> cmds = CarState.get(id()).getMainCommands(getContext());
            if (cmds==null)
                return;
            // Only ids are compared, in order. Old [3,5] and new [3,5] run i up to 2, which equals
            // the length, so the method returns without notifying. New [3,7] breaks at i=1 and the
            // array is replaced. A command whose name or icon changes under the same id is not
            // rebound here.
            if (cmds.size()==commands.length) {
                int i;
                for (i=0;i<commands.length;i++)
                    if (commands[i].id!=cmds.get(i).id)
                        break;
                if (i>=commands.length)
                    return;
            }
            commands = cmds.toArray(new CarState.Command[cmds.size()]);
            notifyDataSetChanged();
        }

        /**
         * Despite the name, nothing is removed: the first row with a matching id is rebound so its
         * pending marker reflects the queue. An id not in the list, such as the -1 default from
         * the receiver, does nothing.
         */
        void notifyCommandRemoved(int id) {
            for (int i=0;i<commands.length;i++)
                if (commands[i].id==id) {
                    notifyItemChanged(i);
                    break;
                }
        }

        /**
         * Each bind re-registers the adapter as click listener and rereads the icon color and the
         * queue state, so a rebind is enough to refresh a row.
         */
        @Override
        void bindView(View v, int pos) {
            CarState.Command c = commands[pos];
            ImageButton btn = (ImageButton) v.findViewById(R.id.ivButton);
            btn.setOnClickListener(this);
            CarState state = CarState.get(id());
            btn.setImageDrawable(Utils.getIcon(getContext(), c.icon, state.getCmdColorId()));
            btn.setContentDescription(c.name);
            v.findViewById(R.id.ivPending).setVisibility(CommandQueue.hasCommand(id(), c.id)?View.VISIBLE:View.GONE);
        }

        /**
         * Acts as a toggle: a queued command is taken off the queue, otherwise a send dialog opens
         * with the device id and command id as arguments. Any exception, such as a failed activity
         * cast, is logged and the click is dropped.
         */
        @Override
        void onItemClick(int pos) {
            try {
                CarState.Command c = commands[pos];
                if (CommandQueue.hasCommand(id(), c.id)) {
                    CommandQueue.removeCommand(getContext(), id(), c.id);
                }
                else {
                    SendCommandFragment f = new SendCommandFragment();
                    Bundle args = new Bundle();
                    args.putInt("ID", id());
                    args.putInt("command", c.id);
                    f.setArguments(args);
                    f.show(((MainActivity)getActivity()).getSupportFragmentManager(), "command");
                }
            }
            catch (Exception e) {
                Utils.logError(e);
            }
        }

        @Override
        public int getItemCount() {
            return commands.length;
        }

        /**
         * Hands the base class the button's parent, the inflated item view, instead of the inner
         * ImageButton.
         */
        @Override
        public void onClick(View v) {
            super.onClick((View)v.getParent());
        }
    }

    /**
     * Swipe-to-refresh does nothing here; the view refreshes only through broadcasts and lifecycle
     * calls.
     */
    @Override
    public void onRefresh() {
    }


    /**
     * Returns -1 while the fragment is detached from its activity.
     */
    private int id() {
        MainActivity a = (MainActivity)getActivity();
        if (a==null)
            return -1;
        return a.getSelectedId();
    }

    /**
     * Needs an attached MainActivity; there is no null check here.
     */
    private MainActivity.DataStatus currentStatus() {
        return ((MainActivity)getActivity()).getCurrentStatus();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_options_menu, menu);
    }

    /**
     * Opens the command setup screen for the currently selected device.
     */
    private void setupCmd() {
        MainActivity a=(MainActivity)getActivity();
        Bundle args=new Bundle();
        args.putInt("ID", id());
        a.openFragment(MainCommandsFragment.class, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity a = (MainActivity)getActivity();

        View v=inflater.inflate(R.layout.fragment_state, container, false);

        v.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        tvState =(TextView)v.findViewById(R.id.tvState);
        tvAddress = (PaddingTextView) v.findViewById(R.id.tvAddress);
        vCommands = (CenteredScrollView) v.findViewById(R.id.vCommands);
        vCar = (CarView) v.findViewById(R.id.vCar);
        // The car view starts hidden unless the panel is already expanded; later changes arrive as
        // PANEL_STATE_CHANGED broadcasts.
        if (a.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            vCar.setVisibility(View.VISIBLE);
        adapter = new CommandAdapter(vCommands);
        vCommands.setAdapter(adapter);
        inputs = new StatusIconAdapter(v.findViewById(R.id.vInputs), "input", "in_out", 0, 0);
        outputs = new StatusIconAdapter(v.findViewById(R.id.vOutputs), "in_out", null, R.drawable.ic_no_output, 0);
        rele = new StatusIconAdapter(v.findViewById(R.id.vReles), "rele", null, R.drawable.ic_brightness_1_black_24dp, R.drawable.ic_brightness_1_black_18dp);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                if (action.equals(BroadcastActions.PANEL_STATE_CHANGED)) {
                    // A true State extra hides the car with INVISIBLE, which keeps its layout
                    // space, and false shows it.
                    vCar.setVisibility(intent.getBooleanExtra("State", false) ? View.INVISIBLE : View.VISIBLE);
                    return;
                }
                if (action.equals(BroadcastActions.REFRESH_ALL)) {
                    // REFRESH_ALL is handled before the device filter, so it applies whatever ID
                    // the intent carries.
                    updateState();
                    return;
                }
                // the remaining actions only concern the selected device
                int id=intent.getIntExtra("ID", -1);
                if (id!=id())
                    return;
                if (action.equals(BroadcastActions.ADDRESS_UPDATED))
                    updateAddress();
                else if (action.equals(BroadcastActions.STATE_UPDATED))
                    updateState();
                else if (action.equals(BroadcastActions.DATA_UPDATED))
                    updateState();
                else if (action.equals(BroadcastActions.COMMAND_DONE)) {
                    updateState();
                    // After a command completes, the state is redrawn and that command's row is
                    // rebound to clear its pending marker.
                    adapter.notifyCommandRemoved(intent.getIntExtra("command", -1));
                }
                else if (action.equals(BroadcastActions.COMMAND_QUEUE_CHANGED)) {
                    adapter.notifyCommandRemoved(intent.getIntExtra("command", -1));
                }
            }
        };
        // Every action handled in onReceive must be added here; an action missing from the filter
        // never reaches the receiver.
        IntentFilter filter = new IntentFilter(BroadcastActions.ADDRESS_UPDATED);
        filter.addAction(BroadcastActions.COMMAND_DONE);
        filter.addAction(BroadcastActions.STATE_UPDATED);
        filter.addAction(BroadcastActions.DATA_UPDATED);
        filter.addAction(BroadcastActions.REFRESH_ALL);
        filter.addAction(BroadcastActions.PANEL_STATE_CHANGED);
        filter.addAction(BroadcastActions.COMMAND_QUEUE_CHANGED);

        // Registration in onCreateView pairs with the unregister in onDestroyView, tying the
        // receiver to the view's lifetime. The following updateState fills the fresh views at
        // once.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        updateState();
        return v;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening the commands screen does not consume the event; super still runs.
        if (item.getItemId()== R.id.menu_action_commands)
            setupCmd();
        return super.onOptionsItemSelected(item);
    }



    /**
     * Picks one of three status texts: an error message when the activity reports ERROR or there
     * is no network, a refreshing notice while UpdateJob is refreshing and no status is set, or
     * otherwise a time plus a list of state phrases. In every branch the address, commands, car
     * view and icon strips are updated afterward.
     */
    public void updateState() {
        MainActivity a=(MainActivity)getActivity();
        CarState state= CarState.get(id());
        MainActivity.DataStatus status = currentStatus();
        // The error branch uses MainActivity's status text in the error color with a 9sp size
        // argument.
        if (status== MainActivity.DataStatus.ERROR || !Utils.isNetworkAvailable(getContext())) {
            String statusText=a.getStatusText();
            tvState.setTextColor(getResources().getColor(R.color.colorError));
            tvState.setText(Utils.formatText(statusText, true, null, Integer.valueOf(Utils.spToPx(9, getResources())), null));
        }
        else {
            if (status==null && UpdateJob.isRefresh(id())) {
                tvState.setTextColor(getResources().getColor(R.color.colorOutdated));
                tvState.setText(Utils.formatText(getString(R.string.car_state_refreshing), true, null, null, null));
            }
            else {
                StringBuilder statusStr = new StringBuilder();
                Vector<String> states = new Vector();
                // The guard time is the default timestamp; pointer devices use their own time and
                // skip every phrase below.
                long stateTime = state.getGuard_time() > 0 ? state.getGuard_time() : 0;
                if (state.isPointer())
                    stateTime = state.getTime();

                if (!state.isPointer()) {
                    int speed = state.getSpeed();
                    // Speed is listed only when it exceeds 8 or the ignition is on, and only if it
                    // is positive with a valid GPS fix. Speed 5 with ignition off shows nothing;
                    // speed 5 with ignition on and valid GPS shows the speed.
                    if (speed > 8 || state.isIgnition()) {
                        if (speed > 0 && state.isGps_valid())
                            states.add(String.format(getString(R.string.car_state_speed), speed));
                    }

                    // A positive heater time replaces stateTime outright, even if older; the az
                    // block below does the same.
                    if (state.isHeater()) {
                        states.add(getString(R.string.car_modeBTN_prog));
                        if (state.getHeater_time() > 0)
                            stateTime = state.getHeater_time();
                    }

                    if (state.isAz()) {
                        states.add(getString(state.getAz_mode() != 0 ? R.string.car_state_azSR : R.string.car_state_azNP));
                        if (state.getAz_time() > 0)
                            stateTime = state.getAz_time();
                    }

                    // An alarm counts only when its time is newer than the time chosen so far, and
                    // then it becomes the shown time. An event type that cannot be resolved adds
                    // no phrase.
                    if (state.getAlarm() > 0 && state.getAlarm_time() > stateTime) {
                        stateTime = state.getAlarm_time();
                        CarState.EventType t = state.getEventType(state.getAlarm());
                        if (t != null)
                            states.add(t.name);
                    }

                    // Guard modes 1 to 3 each add a phrase; any other value adds none.
                    switch (state.getGuard_mode()) {
                        case 1:
                            states.add(getString(R.string.car_guard_mode_1));
                            break;
                        case 2:
                            states.add(getString(R.string.car_guard_mode_2));
                            break;
                        case 3:
                            states.add(getString(R.string.car_guard_mode_3));
                            break;
                    }

                    // Engine and ignition phrases are skipped while az is active, and the ignition
                    // time can only move stateTime forward.
                    if (!state.isAz()) {
                        if (state.isEngine())
                            states.add(getString(R.string.car_state_engine));
                        else if (state.isIgnition())
                            states.add(getString(R.string.car_state_ignition));
                        if (state.getIgnition_time() > stateTime)
                            stateTime = state.getIgnition_time();
                    }

                    if (state.isDoor_bl() || state.isDoor_br() || state.isDoor_fl() || state.isDoor_fr())
                        states.add(getString(R.string.car_state_door));
                    if (state.isHood())
                        states.add(getString(R.string.car_state_hood));
                    if (state.isTrunk())
                        states.add(getString(R.string.car_state_trunk));
                    // The guard or disarm phrase appears only when nothing else was listed. The
                    // driver card is checked afterward, so a card alone still gets this fallback
                    // phrase before it.
                    if (states.size() == 0) {
                        if (state.isGuard())
                            states.add(getString(R.string.car_mode_guard));
                        else
                            states.add(getString(R.string.car_state_disarm));
                    }
                    if (state.getCard() > 0) {
                        states.add(getString(R.string.car_state_driver));
                    }
                }
                // Times at or below 100000, including the 0 default, print no time part.
                if (stateTime > 100000)
                    statusStr.append(Utils.formatTime(getContext(), stateTime)).append("    ");
                // the time part and the state list are separated by "|"
                statusStr.append("|");
                // The first entry is capitalized and later entries are comma-separated. With no
                // time and states ["engine", "door"], the text becomes "|Engine, door". Null
                // entries are skipped.
                for (int i = 0; i < states.size(); i++)
                    if (states.get(i) != null) {
                        String s = states.get(i);
                        if (i == 0)
                            s = s.substring(0, 1).toUpperCase() + s.substring(1);
                        else
                            statusStr.append(", ");
                        statusStr.append(s);
                    }
                // When the state time is not current, the outdated color overrides the state
                // color.
                int colorId = state.getColorForState();
                if (!state.isOkTime())
                    colorId = R.color.colorOutdated;
                int color = getResources().getColor(colorId);
                // In night mode the color is lightened: saturation is halved and value set to
                // full, so a saturation of 0.8 becomes 0.4 at maximum brightness.
                int systemUi = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (systemUi == Configuration.UI_MODE_NIGHT_YES) {
                    Color.colorToHSV(color, hsv);
                    hsv[1] /= 2;
                    hsv[2] = 1;
                    color = Color.HSVToColor(hsv);
                }
                tvState.setTextColor(color);
                tvState.setText(Utils.formatText(statusStr.toString(), true, null, Integer.valueOf(Utils.spToPx(18, getResources())), Integer.valueOf(Utils.spToPx(12, getResources()))));
            }
        }

        // Runs after every branch, including the error and refreshing ones, so the rest of the
        // screen always follows the current CarState.
        updateAddress();
        adapter.reload();
        vCar.onCarUpdated(state);
        inputs.updateFromState(state);
        outputs.updateFromState(state);
        rele.updateFromState(state);
    }

    private void updateAddress() {
        String address = CarState.get(id()).getAddress(getContext(), id());
        // A null address leaves the previous text in place.
        if (address != null)
            tvAddress.setText(address);
    }
}
