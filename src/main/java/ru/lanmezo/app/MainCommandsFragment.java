/*
 * Lists a device's commands with checkboxes that choose which ones appear on the main screen. Rows
 * are built once from the stored CarState: commands without a usable icon are left out, and
 * commands sharing a group collapse into one row named after the group. Toggling a row rewrites
 * the config's main_on and main_off lists, which hold only the commands whose state differs from
 * their default, and broadcasts COMMANDS_CHANGED with the slot ID.
 */
package ru.lanmezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.ArrayUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainCommandsFragment extends Fragment {

    Handler handler = new Handler();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View scrollView = inflater.inflate(R.layout.fragment_main_commands, container, false);
        list = (RecyclerView) scrollView.findViewById(R.id.list);
        if (savedInstanceState != null) setArgs(savedInstanceState);
        CommandAdapter adapter = new CommandAdapter();
        carConfig = CarState.get(id);
        CarState.Command[] commands = carConfig.getCmd();
        Map<String, Boolean> visibleGroups = new HashMap<String, Boolean>();
        int[] opts_on = carConfig.getMain_on();
        int[] opts_off = carConfig.getMain_off();
        if (commands != null) {
            for (CarState.Command command : commands) {
                // A command is listed only if its icon name resolves to a resource.
                if (command.icon == null || command.icon.equals("") || Utils.getResourceId(getContext(), command.icon) == 0)
                    continue;

                boolean bShow;
                if (command.condition != null)
                    bShow = Utils.checkCondition(command.condition, carConfig);
                else
                    bShow = true;
                String label = command.name;
                // Only the first line of a multi-line name is shown; a name that starts with a
                // newline is kept whole, because n must be above 0.
                int n = label.indexOf('\n');
                if (n > 0)
                    label = label.substring(0, n);
                // The first command of a group adds the row, labelled with the group name. Later
                // members add no row but can switch the group on: the map is only overwritten
                // while it holds false, so the group is enabled if any member's condition holds.
                // For example, A (false) then B (true) leaves the map at true.
                if (command.group != null && !command.group.equals("")) {
                    Boolean visible = visibleGroups.get(command.group);
                    if (visible == null || !visible)
                        visibleGroups.put(command.group, bShow);
                    if (visible != null)
                        continue;
                    label = command.group;
                }

                CommandItem item = new CommandItem();
                item.label = label;
                item.commandId = command.id;
                item.iconName = command.icon;
                item.enabled = bShow;
                // A default-on command is shown as on unless listed in main_off; a default-off
                // command is on only if listed in main_on. A group row takes its ID and state from
                // its first member.
                if (command.on)
                    item.on = !ArrayUtils.contains(opts_off, command.id);
                else
                    item.on = ArrayUtils.contains(opts_on, command.id);
                adapter.items.add(item);
            }
            // Second pass: rows whose label matches a group name take the group's combined enabled
            // state.
            for (CommandItem item : adapter.items) {
                Boolean enabled = visibleGroups.get(item.label);
                if (enabled == null) continue;
                item.enabled = enabled;
            }
        }
        list.setAdapter(adapter);

        getActivity().setTitle(R.string.main_commands);
        return scrollView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", id);
    }

    /**
     * Kept for bindView, which colors icons with this config's state color.
     */
    CarState carConfig;
    int id;
    RecyclerView list;

    void setArgs(Bundle args) {
        // A null bundle is ignored, leaving the current id; a bundle without "ID" gives 0.
        if (args == null)
            return;
        id = args.getInt("ID");
    }

    @Override
    public void setArguments(Bundle args) {
        setArgs(args);
    }

    static class CommandItem {
        String label;
        int commandId;
        boolean on;
        boolean enabled;
        String iconName;
    }

    class CommandAdapter extends LayoutAdapter implements CompoundButton.OnCheckedChangeListener {
        Vector<CommandItem> items = new Vector<CommandItem>();

        CommandAdapter() {
            super(R.layout.list_item_command);
        }

        @Override
        void bindView(View view, int position) {
            final CommandItem item = items.get(position);
            TextView tv = (TextView) view.findViewById(R.id.name);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
            CheckBox cbChecked = (CheckBox) view.findViewById(R.id.checkbox);
            tv.setText(item.label);
            tv.setEnabled(item.enabled);
            ivIcon.setImageDrawable(Utils.getIcon(getContext(), item.iconName, carConfig.getStateColorId()));
            cbChecked.setTag(position);
            // The listener is detached while the recycled checkbox is set, so that setting it does
            // not fire setCommandChecked; the tag carries the position onCheckedChanged needs.
            cbChecked.setOnCheckedChangeListener(null);
            cbChecked.setChecked(item.on);
            cbChecked.setOnCheckedChangeListener(this);
        }

        @Override
        void onItemClick(int position) {
            setCommandChecked(position, !items.get(position).on);
        }

        // retried on the next loop pass when the list cannot be updated right now
        void applyWithRetry(final int pos) {
            try {
                // RecyclerView throws if it is notified during layout or scrolling; each failure
                // reposts the same notify to the handler until one succeeds.
                notifyItemChanged(pos);
            } catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyWithRetry(pos);
                    }
                });
            }
        }

        /**
         * Rebuilds both lists in two passes: the first counts exceptions to size the arrays
         * exactly, and the second fills them. For example, A default on and now off, B default off
         * and now on, and C default on and still on give main_on [B] and main_off [A].
         */
        void setCommandChecked(int pos, boolean checked) {
            CommandItem item = items.get(pos);
            item.on = checked;
            applyWithRetry(pos);

            CarState config = CarState.get(id);
            int on = 0, off = 0;

            for (CommandItem command : items) {
                CarState.Command cmd = config.getCommand(command.commandId);
                if (cmd.on) {
                    if (!command.on) off++;
                } else {
                    if (command.on) on++;
                }
            }
            int[] main_on = new int[on];
            int[] main_off = new int[off];
            on = off = 0;

            for (CommandItem command : items) {
                CarState.Command cmd = config.getCommand(command.commandId);
                if (cmd.on) {
                    if (!command.on) {
                        main_off[off] = command.commandId;
                        off++;
                    }
                } else {
                    if (command.on) {
                        main_on[on] = command.commandId;
                        on++;
                    }
                }
            }
            config.setMain_on(main_on);
            config.setMain_off(main_off);

            Intent intent = new Intent(BroadcastActions.COMMANDS_CHANGED);
            intent.putExtra("ID", id);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setCommandChecked((Integer) buttonView.getTag(), isChecked);
        }
    }
}
