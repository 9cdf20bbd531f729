/*
 * Lists the selected car's commands in a RecyclerView, reading them when the view is created from
 * the car that MainActivity reports as selected. Tapping a row opens SendCommandFragment with the
 * car id under "ID" and the command id under "command". The history menu item opens
 * CmdHistoryFragment for the same car through MainActivity.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Commands tab of the main screen: every command of the selected car; a tap opens the send-command dialog.
 * Its menu opens the command history.
 */
public class CommandsFragment extends Fragment {
    CarState.Command[] commands;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_commands, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        // Read once per view creation; changes to the car's commands show only after the view is
        // rebuilt.
        commands = CarState.get(carId()).getCmd();
        list.setAdapter(new LayoutAdapter(R.layout.item_command) {
            @Override
            void bindView(View v, int position) {
                // A command with no icon gets a null image, so a recycled row shows none; icons
                // are tinted with the car's command colour.
                CarState.Command c = commands[position];
                ((TextView) v.findViewById(R.id.name)).setText(c.name);
                ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(
                        c.icon == null ? null : Utils.getIcon(getContext(), c.icon, CarState.get(carId()).getCmdColorId()));
            }

            @Override
            void onItemClick(int position) {
                SendCommandFragment f = new SendCommandFragment();
                Bundle args = new Bundle();
                args.putInt("ID", carId());
                args.putInt("command", commands[position].id);
                f.setArguments(args);
                f.show(getParentFragmentManager(), "command");
            }

            @Override
            public int getItemCount() {
                // A null command array shows an empty list.
                return commands == null ? 0 : commands.length;
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_history, Menu.NONE, R.string.command_history);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves items this fragment did not add to other handlers.
        if (item.getItemId() != R.id.action_history)
            return false;
        Bundle args = new Bundle();
        args.putInt("ID", carId());
        ((MainActivity) getActivity()).openFragment(CmdHistoryFragment.class, args);
        return true;
    }

    int carId() {
        // The host must be MainActivity, or the cast throws ClassCastException.
        return ((MainActivity) getActivity()).getSelectedId();
    }
}
