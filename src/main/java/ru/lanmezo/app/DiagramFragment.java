/*
 * Shows and edits per-channel timing diagrams of a device. Each channel is a timed list of steps
 * that switch one of the outputs on or off, and each output is tied to the setting it drives. Data
 * comes from one of two places: a keyed WebSocket request when id is not -1, answered in onResult,
 * or a bound local DiagramService that posts raw device bytes to FragmentHandler, handled in
 * setBytes. Both paths fill data plus a separate saved copy, and init then flattens data into the
 * items rows that ItemAdapter draws and the spinner adapters edit through onItemSelected. Back
 * navigation and save compare serialized data with saved. Saving either sends one keyed request or
 * writes channels through the service one chunk per acknowledgement.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DiagramFragment extends RefreshFragment implements AdapterView.OnItemSelectedListener, ContainerActivity.BackPressHandler {

    /**
     * Request code that ties the leave-or-save ConfirmDialog to onActivityResult.
     */
    static final int DO_BACK = 1;
    static final String DATA = "data";
    static final String SAVED = "saved";
    /**
     * Menu ids for up to six presets; onCreateOptionsMenu titles them from data.preset by index
     * and removes the rest.
     */
    static final int preset_id[] = new int[]{ R.id.preset1, R.id.preset2, R.id.preset3, R.id.preset4, R.id.preset5, R.id.preset6 };
    // order in which the diagram channels are written to the device
    static final int diagram_id[] = new int[]{ 0, 2, 1 };

    /**
     * Created once in onCreateView and handed to the service on connect, so service replies reach
     * this fragment as messages.
     */
    private FragmentHandler mHandler;
    /**
     * data is the copy being edited; saved mirrors the last loaded or written state and serves
     * only as the baseline it is compared against.
     */
    DiagramData data, saved;
    String version;
    /**
     * Raw settings bytes of the device, from args or saved state; getValue reads them in setBytes
     * and saveChunk rewrites them before sending them back.
     */
    private byte[] device_data;

    /**
     * Flat row list: a title row, one row per output, then for each channel a header row followed
     * by its delay, step and trailing empty rows.
     */
    Vector<ListItem> items;
    /**
     * Ordering by time and then by code lets init and onResult sort points into the time sequence
     * that delay rows are built from.
     */
    static class DiagramPoint implements Serializable, Comparable {
        int code, time;

        @Override
        public int compareTo(Object another) {
            return compareTo((DiagramPoint)another);
        }

        public int compareTo(DiagramPoint b)
        {
            return (time < b.time) ? -1 : (time > b.time) ? 1 : (code < b.code) ? -1 : (code > b.code) ? 1 : 0;
        }
    }
    private DiagramService service;
    /**
     * init is the starting level given to every output, max caps how many steps the channel may
     * hold, and start and len give the byte range setBytes decodes.
     */
    static class ChannelDef implements Serializable {
        String name;
        int init, max, start, len;
    }
    /**
     * A named set of per-channel diagrams that the preset menu loads into data.diagram.
     */
    static class Preset implements Serializable {
        String name;
        DiagramPoint[][] diagram;
    }
    /**
     * out holds, per output, the id of the setting it drives ("" for none); values holds, per
     * output, its choices as "id:value:color" entries joined by "|".
     */
    static class DiagramData implements Serializable {
        ChannelDef[] def;
        Preset[] preset;
        DiagramPoint[][] diagram;
        String[] out, values;
        String device_name;
    }

    /**
     * True between the bind in onResume and the unbind in onPause; createRequest asks the service
     * for state only while it holds.
     */
    private boolean isBind;
    /**
     * -1 selects the local service path; any other value is the key of the WebSocket requests.
     */
    int id;
    private Class<?> serviceClass;
    /**
     * Setting entries by id; setBytes passes it to CarState.createSettings and reads it back, and
     * saveChunk looks up byte positions in it.
     */
    Map<String, SettingsStore.SettingEntry> map = new HashMap<>();
    protected final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Registering the handler is what lets state and write acknowledgements come back to
            // this fragment.
            service = ((DiagramService.ServiceBinder) binder).getService();
            service.setHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };
    /**
     * Run by saveChunk after the last chunk; save sets it for the local service path only.
     */
    private Runnable onFinish;
    /**
     * Set when the user picks save in the leave dialog, so a finished save also completes the back
     * navigation.
     */
    private boolean exit_after_save;
    /**
     * Index of the next chunk saveChunk writes: 0 to 2 pick a channel, and 3 or more write
     * settings and finish.
     */
    private int save_pos;
    /**
     * Settings offered in the output spinners; from CarState for a remote id, or from
     * createSettings in setBytes.
     */
    CarState.SettingEntry[] settings;

    /**
     * Clears both copies so the refreshed answer rebuilds them. In local mode the service is only
     * asked to resend its state, which arrives later through FragmentHandler, and noRequest is
     * returned. Otherwise the diagram is fetched by key and lands in onResult.
     */
    @Override
    WebSocketManager.Request createRequest() {
        data = saved = null;
        if (id == -1) {
            if (isBind) {
                Intent intent = new Intent(getContext(), serviceClass);
                intent.setAction(DiagramService.ACTION_REQUEST_STATE);
                getContext().startService(intent);
            }
            return noRequest;
        }
        return new WebSocketManager.KeyedRequest("diagram", id, null);
    }

    /**
     * Called on each write acknowledgement from the service and advances the chunked save by one
     * step.
     */
    void diagramSaved() {
        saveChunk();
    }

    /**
     * Decodes one setting from the byte array s. A bit setting returns a Boolean, and a negative
     * bit tests bit -bit and inverts the answer. Otherwise bytes are read little-endian from word.
     * A clear enable bit forces min, a value above 127 is taken as a negative byte when min is
     * negative, and the result is clamped to min and max. Example: byte 0xF6 with min -10 gives
     * 246, then 246 - 256 = -10.
     */
    Object getValue(SettingsStore.SettingEntry set, byte[] s) {
        if(set == null)
            return null;

        if(set.word == null)
            return null;
        // Masking with 0xff reads the byte as 0 to 255 instead of a signed Java byte.
        int val = s[set.word] & 0xff;
        if(set.bit != null) {
            if(set.bit < 0)
                return (val & (1 << (-set.bit))) != 0 ? false : true;
            return (val & (1 << set.bit)) != 0;
        }

        if(set.bytes != null) {
            // Each further byte is shifted up 8 bits per place, so bytes 0x34 then 0x12 with bytes
            // = 2 give 0x1234.
            for(int i=1; i<set.bytes; i++)
                val += (s[set.word + i] & 0xff) << (i * 8);
        }

        if(set.word_on != null && set.bit_on != null && (s[set.word_on] & (1 << set.bit_on)) == 0)
            val = set.min;

        if(val > 127 && set.min != null && set.min < 0)
            val -= 256;
        if(set.min != null && val < set.min)
            val = set.min;
        if(set.max != null && val > set.max)
            val = set.max;

        return val;
    }

    @Override
    int id() {
        return id;
    }

    /**
     * Rebuilds items from data, and does nothing until data is loaded and the fragment is
     * attached. Each channel's points are sorted in place and walked in time order. A gap in time
     * becomes a delay row whose value is minus the gap, each step becomes a row whose value is its
     * code, and an empty row follows while the channel has fewer steps than max. Every row records
     * its start time and a copy of the output levels before it.
     */
    void init() {
        if(data == null || getContext() == null)return;
        // Only the remote path loads CarState settings here; local mode builds them in setBytes.
        if(id != -1)settings = CarState.get(id).getSettings();
        items = new Vector<>();
        ListItem item = new ListItem();
        item.label = getString(R.string.tv_diagram_from);
        items.add(item);
        // Missing arrays become empty, so the loops below add no rows for them.
        if(data.values == null)data.values = new String[0];
        if(data.def == null)data.def = new ChannelDef[0];
        for(int i=0; i<data.values.length; i++) {
            item = new ListItem();
            // group is the output number counted from 1; bindView and onItemSelected use it to
            // tell output rows from diagram rows.
            item.group = i + 1;
            item.subtitle = String.format(getString(R.string.tv_diagram_from_device), item.group);
            items.add(item);
        }
        for(int i=0; i<data.def.length; i++) {
            ChannelDef def = data.def[i];
            item = new ListItem();
            item.label = def.name;
            // A channel header's value is its channel index, which onItemSelected uses to find def
            // and diagram.
            item.value = i;
            items.add(item);
            DiagramPoint[] points = data.diagram[i];
            Arrays.sort(points);

            // One level per output, all starting at def.init.
            int[] state = new int[data.out.length];
            for(int j=0; j<state.length; j++)state[j] = def.init;
            int count = 0, t = 0;
            for(DiagramPoint point : points) {
                // Example: points at times 0 and 5 give a step row at 0, a delay row of value -5
                // at position 0, then a step row at 5.
                if(point.time > t) {
                    item = new ListItem();
                    item.value = t - point.time;
                    item.state = state.clone();
                    item.position = t;
                    items.add(item);
                    t = point.time;
                }
                item = new ListItem();
                // Odd codes switch output (code+1)/2 on and even codes switch it off, so code 3
                // turns output 2 on and code 4 turns it off; codes outside 1 to 6 add no row.
                int index = (point.code + 1) >> 1;
                if (index != 0 && index <= 3) {
                    item.value = point.code;
                    item.state = state.clone();
                    if ((point.code & 1) != 0)
                        state[index - 1] = 1;
                    else
                        state[index - 1] = 0;
                    item.position = t;
                    items.add(item);
                    count++;
                }
            }
            // The empty row is where a new step can be picked, so it is only offered while the
            // channel is under its step limit.
            if(count < def.max) {
                item = new ListItem();
                item.position = t;
                item.state = state;
                items.add(item);
            }
        }
        // A sentinel header ends the last channel so the scan below treats it like any other
        // channel end; it is removed again afterwards.
        item = new ListItem();
        item.label = "";
        items.add(item);
        // Hides the closing step that save appends. When a channel ends with step X, a delay and
        // the same step X, with or without a trailing empty row, the repeated row is removed and
        // the last point dropped from the channel. d counts channel blocks that end in a row. With
        // three output rows, as setBytes builds, the first channel header sits at index 4, so
        // starting at 6 keeps the unlabeled output rows from reading as a channel end.
        for(int i=diagram_id.length * 2, d = -1; i<items.size(); i++)
            if(items.get(i).label != null) {
                ListItem p = items.get(i - 1);
                if (p.label == null) {
                    d++;
                    int r = 1;
                    // With a trailing empty row the last step sits two rows up, and r keeps that
                    // offset for the rows compared next.
                    if (p.value == 0) {
                        p = items.get(i - 2);
                        r = 2;
                    }
                    if (p.label == null) {
                        int val = p.value;
                        p = items.get(i - r - 1);
                        if (p.label == null && p.value < 0) {
                            p = items.get(i - r - 2);
                            if (p.label == null && p.value == val) {
                                // Example: step 1 at 0, delay -5, step 1 at 5, empty row becomes
                                // step 1, delay -5, empty row, and the channel keeps one point.
                                items.remove(i - r);
                                DiagramPoint[] points = data.diagram[d];
                                data.diagram[d] = Arrays.copyOf(points, points.length - 1);
                            }
                        }
                    }
                }
            }
        items.remove(items.size() - 1);
        // A new adapter redraws every row, and the menu is refreshed because preset titles depend
        // on data.
        setList(new ItemAdapter());
        FragmentActivity activity = getActivity();
        if(activity instanceof ActivityCallback)
            ((ActivityCallback)activity).updateMenu();
    }

    /**
     * On DO_BACK, RESULT_OK discards the edits: clearing data and saved makes the repeated
     * onBackPressed return false, so the activity leaves. RESULT_CANCELED + 1 saves first and
     * leaves once the save has finished. Any other result stays on the screen.
     */
    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {
        switch (reqCode) {
            case DO_BACK:
                if(result == Activity.RESULT_OK) {
                    DiagramFragment.this.data = saved = null;
                    Activity activity = getActivity();
                    if(activity != null)
                        activity.onBackPressed();
                }
                else if(result == Activity.RESULT_CANCELED + 1) {
                    exit_after_save = true;
                    save();
                }
                break;
            default: super.onActivityResult(reqCode, result, data);
        }
    }

    /**
     * Returns false, letting the activity go back, when nothing is loaded or the serialized data
     * equals saved. Otherwise it consumes the press and shows a dialog offering cancel and save,
     * whose answer comes back through onActivityResult.
     */
    @Override
    public boolean onBackPressed() {
        if(data == null)return false;
        String o1 = ConfigStore.save(data), o2 = ConfigStore.save(saved);
        if(o1.equals(o2))return false;
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("State", getString(R.string.msb_diagram_changed));
        args.putInt("command", R.string.do_cancel);
        args.putInt("neutral", R.string.do_save);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, DO_BACK);
        dialog.show(getActivity().getSupportFragmentManager(), "ccode");
        return true;
    }

    /**
     * Items past the available presets are removed, so with two presets only the first two ids
     * stay.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.diagram_menu, menu);
        for(int i=0; i<preset_id.length; i++) {
            MenuItem item = menu.findItem(preset_id[i]);
            if(data != null && data.preset != null && i < data.preset.length)
                item.setTitle(data.preset[i].name);
            else
                menu.removeItem(preset_id[i]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle(R.string.tv_diagram);
        // Kept across view recreation so the bound service keeps posting to the same handler.
        if(mHandler == null)
            mHandler = new FragmentHandler(this);
        return v;
    }

    /**
     * Options for a step, delay or empty row, held as ints: 0 is empty, positives are on and off
     * codes, and -1 to -5 are delays.
     */
    class ValueSpinnerAdapter extends BaseSpinnerAdapter {
        Vector options = new Vector();
        int normalColor = Utils.getThemeColor(DiagramFragment.this.getContext(), android.R.attr.textColorPrimary, android.R.color.black);
        int dimColor = Utils.getThemeColor(DiagramFragment.this.getContext(), android.R.attr.textColorSecondary, android.R.color.black);

        /**
         * An output is offered only if it has a setting and no other step in the same run of
         * consecutive steps uses it. The on code is offered unless the output is already on, and
         * the off code unless it is already off, judged from the levels before the row. A row
         * directly under the header gets no step options. A nonzero current value is always in the
         * list and selected.
         */
        ValueSpinnerAdapter(Spinner spinner, int position) {
            super(spinner);
            boolean[] used = new boolean[data.out.length];
            for(int k=0; k<used.length; k++)
                used[k] = data.out[k] != null && !data.out[k].equals("");
            ListItem item = items.get(position), n;
            int i = position - 1;
            // stays true only if the row directly follows a channel header
            boolean out_only = true;
            for(; i>=0; i--) {
                ListItem row = items.get(i);
                if(row.label != null)
                    break;
                // A delay or empty row ends the run of simultaneous steps; steps within the run
                // clear used for their outputs so an output is not offered twice at one time.
                if(row.value <= 0) {out_only = false; break;}
                used[(row.value - 1) / 2] = false;
                out_only = false;
            }
            for(i = position + 1; i<items.size(); i++) {
                ListItem row = items.get(i);
                if(row.label != null)
                    break;
                if(row.value <= 0)
                    break;
                used[(row.value - 1) / 2] = false;
            }
            // Empty is offered except for a row directly under the header whose next row is a
            // step.
            boolean show_null = ! out_only;
            if(out_only) {
                if(position + 1 < items.size()) {
                    n = items.get(position + 1);
                    show_null = n.label != null || n.value <= 0;
                } else
                    show_null = true;
            }
            if(show_null) {
                options.add(0);
            }
            int index = 0;
            if(!out_only) {
                for(i=0; i<data.out.length; i++) {
                    // For output index i, val is its off code and val - 1 its on code: index 0
                    // gives 2 and 1, index 2 gives 6 and 5. A level other than 0 or 1, such as an
                    // init of 2, offers both codes.
                    int val = (i + 1) * 2;
                    if(item.value == val)
                        index = options.size();
                    if(item.value == val || item.state[i] != 0 && used[i])
                        options.add(val);
                    if(item.value == val - 1)
                        index = options.size();
                    if(item.value == val - 1 || item.state[i] != 1 && used[i])
                        options.add(val - 1);
                }
            }
            // Delays of one to five units are always offered.
            for (i = -1; i >= -5; i--) {
                if (item.value == i)
                    index = options.size();
                options.add(i);
            }
            // the row's own step, also where the list offers none of its kind (an output at time 0, under the header)
            if (item.value != 0 && !options.contains(item.value)) {
                index = options.size();
                options.add(item.value);
            }
            spinner.setAdapter(this);
            spinner.setSelection(index);
        }
        int valueAt(int i) {
            return (Integer)options.get(i);
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            // Example: 3 reads as the tv_diagram_is text for output 2, 4 as tv_diagram_not for
            // output 2, and -3 as the manual text with 3.
            Integer val = (Integer) options.get(position);
            if(val == 0) return "";
            if(val < 0) return String.format(getString(R.string.tv_diagram_manual_s), -val);
            int i = (val + 1) / 2;
            if((val & 1) != 0)
                return String.format(getString(R.string.tv_diagram_is), i);
            return String.format(getString(R.string.tv_diagram_not), i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ret = (TextView) super.getView(position, convertView, parent);
            // The empty choice is drawn dimmed with the auto text instead of the empty string
            // getItem returns.
            if(valueAt(position) == 0) {
                ret.setTextColor(dimColor);
                ret.setText(R.string.tv_diagram_auto);
            } else  {
                ret.setTextColor(normalColor);
            }
            return ret;
        }

    }

    /**
     * Lists the settings the given output can drive: first a null for off, then each setting named
     * in that output's values entry that also appears in settings, unless another output already
     * has it. The selection starts on the setting this output holds, or on off.
     */
    class PresetSpinnerAdapter extends BaseSpinnerAdapter {
        Vector options = new Vector();
        int normalColor;
        int dimColor;
        PresetSpinnerAdapter(Spinner spinner, int position) {
            super(spinner);
            normalColor = Utils.getThemeColor(spinner.getContext(), android.R.attr.textColorPrimary, android.R.color.black);
            dimColor = Utils.getThemeColor(spinner.getContext(), android.R.attr.textColorSecondary, android.R.color.black);
            options.add(null);
            String[] cfg = data.values[position].split("\\|");
            int index = 0;
            for(int i=0; i<cfg.length; i++) {
                String[] s = cfg[i].split(":");
                for (CarState.SettingEntry entry : settings) {
                    if (s[0].equals(entry.id)) {
                        // skip entries already assigned to another output
                        int k;
                        for (k = 0; k < data.out.length; k++)
                            if (entry.id.equals(data.out[k])) {
                                if (k != position)
                                    break;
                                index = options.size();
                            }
                        if (k >= data.out.length)
                            options.add(entry);
                    }
                }
            }
            spinner.setAdapter(this);
            spinner.setSelection(index);
        }
        /**
         * Off maps to "", the same marker data.out uses for no setting.
         */
        String idAt(int i) {
            CarState.SettingEntry entry = (CarState.SettingEntry)options.get(i);
            return entry != null ? entry.id : "";
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            CarState.SettingEntry entry = (CarState.SettingEntry) options.get(position);
            if(entry != null)
                return entry.name;
            return "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ret = (TextView) super.getView(position, convertView, parent);
            // Position 0 is the null entry.
            if(position == 0) {
                ret.setTextColor(dimColor);
                ret.setText(R.string.tv_diagram_off);
            } else  {
                ret.setTextColor(normalColor);
            }
            return ret;
        }

    }

    /**
     * The spinner's tag holds its row's position. For an output row, the picked id goes into
     * data.out and every row is redrawn, since colors and offered steps depend on it. For a
     * diagram row, the new value is stored and the whole channel is rebuilt. Levels restart at
     * def.init, and times and level copies are recomputed. Empty rows are dropped, and a delay
     * after a delay is merged into it. Each step becomes a point, and an empty row is appended
     * while the channel is under max.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int ppos = (Integer)parent.getTag();
        ListItem item = items.get(ppos);
        if(item.group > 0) {
            String oldid = data.out[item.group - 1];
            final String newid = ((PresetSpinnerAdapter)parent.getAdapter()).idAt(position);
            // Picking the setting already assigned changes nothing.
            if(newid.equals(oldid))return;
            data.out[item.group - 1] = newid;
            ((RecyclerView)getChild()).getAdapter().notifyDataSetChanged();
            return;
        }
        final int val = ((ValueSpinnerAdapter)parent.getAdapter()).valueAt(position);
        // A pick equal to the current value returns here, so reselection causes no rebuild.
        if(val == item.value)return;
        items.get(ppos).value = val;
        int[] state = new int[data.out.length];
        int time = 0, max = 0, index = 0;
        Vector<DiagramPoint> diagram = new Vector<>();
        // find the channel header above the changed row
        for(; ppos >= 0; ppos--) {
            item = items.get(ppos);
            if(item.label != null) {
                index = item.value;
                max = data.def[index].max;
                for(int j=0; j<data.out.length; j++)
                    state[j] = data.def[index].init;
                // ppos moves to the first row below the header.
                ppos++;
                break;
            }
        }
        for(; ppos < items.size(); ppos++) {
            item = items.get(ppos);
            if(item.label != null)break;
            item.position = time;
            item.state = state.clone();
            // Choosing empty deletes the row; ppos steps back so the following row is not skipped.
            if(item.value == 0) {
                items.remove(ppos);
                ppos--;
            } else if(item.value < 0) {
                // Example: a delay of -2 followed by a newly picked -3 becomes one delay of -5,
                // and time still advances by 5 in total.
                ListItem p = items.get(ppos - 1);
                if(p.value < 0) {
                    p.value += item.value;
                    time -= item.value;
                    items.remove(ppos);
                    ppos--;
                } else
                    time -= item.value;
            } else {
                // The step changes the levels only after its row has stored the levels from before
                // it.
                state[(item.value + 1) / 2 - 1] = ((item.value & 1) != 0) ? 1 : 0;
                DiagramPoint point = new DiagramPoint();
                point.time = time;
                point.code = item.value;
                diagram.add(point);
            }
        }
        // ppos now points at the next header or the list end, so the empty row lands as the
        // channel's last row.
        if(diagram.size() < max) {
            item = new ListItem();
            item.state = state;
            item.position = time;
            items.add(ppos, item);
        }
        ((RecyclerView)getChild()).getAdapter().notifyDataSetChanged();
        DiagramPoint[] arr = new DiagramPoint[diagram.size()];
        diagram.toArray(arr);
        // Points are in row order, which is time order, without a closing step; save adds it.
        data.diagram[index] = arr;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class ItemAdapter extends LayoutAdapter {
        ItemAdapter() {
            super(R.layout.list_item_diagram);
        }

        /**
         * Header rows show only their label, and output rows get a PresetSpinnerAdapter. Other
         * rows show their time, a text about the step, a ValueSpinnerAdapter and a LevelView with
         * one segment per output. The tag lets onItemSelected find the row.
         */
        @Override
        void bindView(View v, int position) {
            final ListItem item = items.get(position);
            TextView tv_first = (TextView)v.findViewById(R.id.tv_first);
            TextView tv_subtitle = (TextView)v.findViewById(R.id.tv_subtitle);
            TextView tv_position = (TextView)v.findViewById(R.id.tv_position);
            TextView tv_state = (TextView)v.findViewById(R.id.tv_state);
            Spinner spinner = (Spinner)v.findViewById(R.id.spinner);
            LevelView levelView = (LevelView)v.findViewById(R.id.level_view);
            spinner.setTag(position);
            tv_position.setVisibility(View.GONE);
            tv_state.setVisibility(View.GONE);
            if(item.subtitle != null) {
                tv_subtitle.setVisibility(View.VISIBLE);
                tv_subtitle.setText(item.subtitle);
            } else
                tv_subtitle.setVisibility(View.GONE);
            if(item.label != null) {
                tv_first.setText(item.label);
                tv_first.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                levelView.setVisibility(View.GONE);
                return;
            }
            spinner.setVisibility(View.VISIBLE);
            tv_first.setVisibility(View.GONE);
            if (item.group != 0) {
                levelView.setVisibility(View.GONE);
                new PresetSpinnerAdapter(spinner, item.group - 1);
                spinner.setOnItemSelectedListener(DiagramFragment.this);
                return;
            }
            ListItem p = items.get(position - 1);
            // Time is shown on the first row after a header, delay or empty row; elsewhere
            // INVISIBLE keeps its space.
            tv_position.setVisibility(p.label == null && p.value >= 0 ? View.INVISIBLE : View.VISIBLE);
            LevelView.Segment[] segments = new LevelView.Segment[data.out.length];
            for(int i = 0; i< data.out.length; i++) {
                LevelView.Segment seg = new LevelView.Segment();
                segments[i] = seg;
                // Outputs without a setting are grey. Otherwise the color is parsed as hex RGB
                // from the third field of the matching values entry, so "ff8000" gives 255, 128,
                // 0.
                if (data.out[i] == null || data.out[i].equals(""))
                    seg.color = Color.rgb(208, 208, 208);
                else {
                    String[] info = data.values[i].split("\\|");
                    for(int j=0; j<info.length; j++) {
                        String[] ss = info[j].split(":");
                        if(ss[0].equals(data.out[i])) {
                            try {
                                int val = Integer.parseInt(ss[2], 16);
                                seg.color = Color.rgb(val >> 16 & 0xff, val >> 8 & 0xff, val & 0xff);
                            } catch(Exception x) {
                                x.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
            int index;
            int[] state = item.state;
            // Walks up the run of consecutive steps containing or ending just above this row, so
            // state becomes the levels before the run and index the delay or header that starts
            // it.
            for(index = position - 1; index >= 0; index--) {
                p = items.get(index);
                if(p.label != null || p.value <= 0)
                    break;
                state = p.state;
            }
            int[] cur_state = state.clone();
            int[] next_state = state.clone();
            int next;
            // next_state applies every step in the run, giving the levels after it; next is the
            // first row past the run.
            for(next = index + 1; next < items.size(); next++) {
                p = items.get(next);
                if(p.label != null || p.value <= 0)
                    break;
                next_state[(p.value - 1) / 2] = (p.value & 1) == 0 ? 0 : 1;

            }
            for(int i=0; i< segments.length; i++) {
                LevelView.Segment seg = segments[i];
                int s = next_state[i];
                // A level of 2 is resolved from this output's next change in the channel: drawn as
                // on if that change turns it off, and otherwise, or with no later change, as off.
                if (s == 2) {
                    // look ahead for the next change of this output
                    s = 0;
                    for (int j = next; j < items.size(); j++) {
                        p = items.get(j);
                        if (p.label != null)
                            break;
                        if (p.value > 0 && (p.value - 1) / 2 == i) {
                            s = (p.value & 1) == 0 ? 1 : 0;
                            break;
                        }
                    }
                }
                seg.advances = seg.flushLeft = s != 0;
                // On the first row of a run, flushLeft follows the level before the run and setDiv
                // marks the row. For a level of 2 before the run, flushLeft is inverted when the
                // level after the run is known.
                if (index + 1 == position) {
                    if(cur_state[i] == 2) {
                        if(next_state[i] != 2)
                            seg.flushLeft = ! seg.flushLeft;
                    } else
                        seg.flushLeft = cur_state[i] != 0;
                }
            }
            levelView.setState(segments);
            levelView.setDiv(index + 1 == position);
            // Empty rows keep the level view's space but hide it.
            levelView.setVisibility(item.value == 0 ? View.INVISIBLE : View.VISIBLE);
            tv_position.setText(item.position + "");
            String info = "";
            // A step on an output without a setting says it is not used. A step that repeats the
            // level already in place, or a later step on the same output in one run, gets a text
            // naming the level before it.
            if(item.value > 0) {
                int i = (item.value + 1) / 2;
                if (data.out[i-1].equals(""))
                    info =  String.format(getString(R.string.tv_diagram_not_used), i);
                else {
                    if ((item.value & 1) != 0) {
                        if (item.state[i - 1] == 1)
                            info = String.format(getString(R.string.tv_diagram_state_on), i);
                    } else {
                        if (item.state[i - 1] == 0)
                            info = String.format(getString(R.string.tv_diagram_state_off), i);
                    }
                }
                if(info.equals(""))
                    for(int j=position-1; j>=0; j--) {
                        p = items.get(j);
                        if (p.label != null || p.value <= 0)
                            break;
                        if ((p.value + 1) / 2 != i)continue;
                        if(item.state[i-1] == 1)
                            info = String.format(getString(R.string.tv_diagram_state_on), i);
                        else
                            info = String.format(getString(R.string.tv_diagram_state_off), i);
                    }
            }
            tv_state.setText(info);
            tv_state.setVisibility(View.VISIBLE);
            // Each bind makes a fresh adapter, and the listener is attached after the selection
            // has been set.
            new ValueSpinnerAdapter(spinner, position);
            spinner.setOnItemSelectedListener(DiagramFragment.this);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
    /**
     * A non-null label marks a header: the title, a channel (with its index as value) or the
     * sentinel. group above 0 marks an output row. Otherwise value is a step code when positive, a
     * delay of -value when negative, and an empty slot at 0. position is the start time and state
     * the output levels before the row.
     */
    static class ListItem {
        String label, subtitle;
        int value, group, position;
        int[] state;
    }

    /**
     * Save writes the diagram. A preset item passes the preset at the same index through JSON into
     * a new Preset, replaces data.diagram with its diagram and rebuilds the rows, leaving out and
     * saved as they were.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        for(int i=0; i<preset_id.length; i++)
            if(preset_id[i] == item.getItemId()) {
                Preset preset = new Preset();
                ConfigStore.update(preset, (JSONObject)ConfigStore.saveJson(data.preset[i]));
                data.diagram = preset.diagram;
                init();
                return true;
            }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbinds only what onResume bound.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(!isBind)
            return;
        getContext().unbindService(serviceConnection);
        isBind = false;
    }

    /**
     * Builds data and saved separately from the same JSON. saved's points are sorted here, as init
     * sorts data's, so both copies hold their points in the same order before they are compared.
     */
    @Override
    void onResult(JSONObject object) {
        data = new DiagramData();
        ConfigStore.update(data, object);
        saved = new DiagramData();
        ConfigStore.update(saved, object);
        for(int i=0; i<saved.diagram.length; i++)
            Arrays.sort(saved.diagram[i]);
        init();
    }

    /**
     * Only local mode uses the service: it is started and bound on each resume, and state is
     * requested when nothing is loaded yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (id != -1)
            return;
        Intent intent = new Intent(getContext(), serviceClass);
        getContext().startService(intent);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (data == null) {
            intent = new Intent(getContext(), serviceClass);
            intent.setAction(DiagramService.ACTION_REQUEST_STATE);
            getContext().startService(intent);
        }
        isBind = true;
    }

    /**
     * Writes the same keys setArgs reads, so a recreated fragment restores id, raw bytes, service
     * class, device version and both copies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", id);
        if(data != null)
            outState.putString(DATA, ConfigStore.save(data));
        if(saved != null)
            outState.putString(SAVED, ConfigStore.save(saved));
        if(device_data != null)
            outState.putByteArray("State", device_data);
        if(serviceClass != null)
            outState.putString("Class", serviceClass.getName());
        if(version != null)
            outState.putString("device", version);
    }

    /**
     * First gives each channel ending in a step, a delay and an empty row a closing step: a repeat
     * of that step at the empty row's time. Then, if data differs from saved, it shows a progress
     * dialog and either starts the chunked service write or sends outputs and diagrams as one
     * keyed request. An unchanged diagram also ends with the no-device-data toast.
     */
    void save() {
        if(data == null) {
            Toast.makeText(getContext(), R.string.toast_no_device_data, Toast.LENGTH_LONG).show();
            return;
        }
        ListItem item = new ListItem();
        item.label = "";
        items.add(item);
        for(int i=diagram_id.length * 2, d = -1; i<items.size(); i++)
            if(items.get(i).label != null) {
                d++;
                ListItem prev = items.get(i - 1);
                if(prev.label == null && prev.value == 0) {
                    int time = prev.position;
                    ListItem p = items.get(i - 2);
                    if (p.label == null && p.value <= 0) {
                        p = items.get(i - 3);
                        // the closing step, unless an earlier save has added it
                        if (p.label == null && p.value > 0 && data.diagram[d][data.diagram[d].length - 1].time < time) {
                            DiagramPoint point = new DiagramPoint();
                            point.code = p.value;
                            point.time = time;
                            DiagramPoint[] points = data.diagram[d];
                            points = Arrays.copyOf(points, points.length + 1);
                            points[points.length - 1] = point;
                            data.diagram[d] = points;
                        }
                    }
                }
            }
        items.remove(items.size() - 1);

        if(data != null && !ConfigStore.save(data).equals(ConfigStore.save(saved))) {
            final Dialog dialog = new MaterialDialog.Builder(getContext()).content(R.string.msb_diagram_saving).progress(true, 0).build();
            dialog.show();
            if(id == -1) {
                // Chunks restart at 0, and each acknowledgement from the service calls saveChunk
                // again until onFinish runs.
                save_pos = 0;
                onFinish = new Runnable() {
                    @Override
                    public void run() {
                        // saved takes the current data, so a later back press finds no changes,
                        // and a pending back navigation is completed.
                        if(getActivity() == null)return;
                        dialog.dismiss();
                        saved = new DiagramData();
                        ConfigStore.update(saved, (JSONObject) ConfigStore.saveJson(data));
                        if(exit_after_save)
                            getActivity().onBackPressed();
                    }
                };
                saveChunk();
                return;
            }
            // A fresh DiagramData shadows the field and carries only outputs, diagrams and the
            // device name.
            DiagramData data = new DiagramData();
            data.out = this.data.out;
            data.diagram = this.data.diagram;
            data.device_name = DeviceInfo.getDeviceName();
            final WebSocketManager.Request request = new WebSocketManager.KeyedRequest("diagram", id, data);
            request.setListener(new WebSocketManager.RequestListener() {
                // Both callbacks move to the UI thread and check that the fragment is still
                // attached before and after the move.
                @Override
                public void onRequestError(final WebSocketManager.Request req, String error, int code) {
                    if(getActivity() == null)return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() == null)return;
                            dialog.dismiss();
                            Toast.makeText(getContext(), R.string.toast_failed_save_device, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onRequestResult(WebSocketManager.Request req, final JSONObject object) {
                    if(getActivity() == null)return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() == null)return;
                            dialog.dismiss();
                            saved = new DiagramData();
                            ConfigStore.update(saved, (JSONObject)ConfigStore.saveJson(DiagramFragment.this.data));
                            try {
                                // A "changes" object in the answer is broadcast locally as
                                // ACTION_DEVICE_CHANGED with the id and the object's text.
                                if (object.has("changes")) {
                                    JSONObject notify = object.getJSONObject("changes");
                                    Intent intent = new Intent(BroadcastActions.ACTION_DEVICE_CHANGED);
                                    intent.putExtra("ID", id);
                                    intent.putExtra("extra", notify.toString());
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                }
                            } catch(Exception x) {
                                x.printStackTrace();
                            }
                            if(exit_after_save)
                                getActivity().onBackPressed();
                        }
                    });
                }
            });
            request.start();
            return;
        }
        Toast.makeText(getContext(), R.string.toast_no_device_data, Toast.LENGTH_LONG).show();
    }

    /**
     * Performs one step of the local save per call; save_pos advances first, so the next
     * acknowledgement moves on. Positions 0 to 2 send one channel as bytes: 1, the chunk number
     * pos + 1, the point count, then time and code per point. Channels go in diagram_id order, so
     * chunk 2 carries data.diagram[2]. Past the last chunk, settings are rewritten only if some
     * output changed its setting, and then onFinish runs.
     */
    void saveChunk() {
        int pos = save_pos;
        save_pos += 1;
        if(pos >= diagram_id.length) {
            int i;
            for(i=0; i<data.out.length; i++) {
                String s = data.out[i];
                if(s == null ? saved.out[i] != null : ! s.equals(saved.out[i]))
                    break;
            }
            // Old assignments are cleared to 0 before new ones are written, so a setting dropped
            // from every output ends at 0 and a moved one gets its new value.
            if(i < data.out.length) {
                for(i=0; i<saved.out.length; i++) {
                    String s = saved.out[i];
                    if(s.equals(""))continue;
                    SettingsStore.SettingEntry entry = map.get(s);
                    if(entry != null)
                        device_data[entry.word] = 0;
                }
                for(i=0; i<data.out.length; i++) {
                    String s = data.out[i];
                    if(s.equals(""))continue;
                    SettingsStore.SettingEntry entry = map.get(s);
                    if(entry == null)continue;
                    String[] info = data.values[i].split("\\|");
                    for(int j = 0; j<info.length; j++) {
                        String[] ss = info[j].split(":");
                        if(ss[0].equals(s)) {
                            // The value written is the second field of the output's matching
                            // values entry.
                            device_data[entry.word] = (byte) Integer.parseInt(ss[1]);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(getContext(), serviceClass);
                intent.setAction(DiagramService.ACTION_WRITE_SETTINGS);
                intent.putExtra("info", device_data);
                getContext().startService(intent);
            }
            if(onFinish != null)
                onFinish.run();
            return;
        }
        PacketWriter writer = new PacketWriter();
        int d = diagram_id[pos];
        writer.writeUnsignedByte(1);
        writer.writeUnsignedByte(pos + 1);
        DiagramPoint[] points = data.diagram[d];
        writer.writeUnsignedByte(points.length);
        for(DiagramPoint point : points) {
            writer.writeUnsignedByte(point.time);
            writer.writeUnsignedByte(point.code);
        }
        Utils.log("Save diagram", pos, d, writer);
        Intent intent = new Intent(getContext(), serviceClass);
        intent.setAction(DiagramService.ACTION_WRITE_DIAGRAM);
        intent.putExtra("State", writer.toByteArray());
        getContext().startService(intent);
    }

    /**
     * Reads the launch arguments and the keys onSaveInstanceState writes. id defaults to -1, the
     * local service mode. The service class is loaded by name, and a failure is logged and leaves
     * it unset. Stored JSON rebuilds data and saved, and init draws them if data was restored.
     */
    @Override
    void setArgs(Bundle args) {
        id = args.getInt("ID", -1);
        byte[] array = args.getByteArray("State");
        // The clone keeps saveChunk's writes out of the argument array.
        if(array != null)
            device_data = array.clone();
        version = args.getString("device");
        if(args.getString("Class") != null)
            try {
                serviceClass = Class.forName(args.getString("Class"));
            } catch (Exception e) {
                Utils.logError(e);
            }
        String json = args.getString(DATA);
        if(json != null) {
            try {
                JSONObject o = new JSONObject(json);
                data = new DiagramData();
                ConfigStore.update(data, o);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        json = args.getString(SAVED);
        if(json != null) {
            try {
                JSONObject o = new JSONObject(json);
                saved = new DiagramData();
                ConfigStore.update(saved, o);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        init();
    }

    /**
     * Builds data from the raw bytes the service sends. Channel definitions and presets come from
     * SettingsStore, and each channel's byte range becomes points. Each setting with diagram text
     * adds choices to values and claims the output whose value the device currently holds. saved
     * is then a JSON copy with sorted points, and init draws the rows.
     */
    public void setBytes(byte[] array) {
        data = new DiagramData();
        SettingsStore store = SettingsStore.get();
        data.def = store.getDef();
        data.preset = store.getPreset();
        if(data.def == null) data.def = new ChannelDef[0];
        if(data.preset == null) data.preset = new Preset[0];
        data.diagram = new DiagramPoint[data.def.length][];
        for(int i=0; i<data.def.length; i++) {
            ChannelDef def = data.def[i];
            ArrayList<DiagramPoint> points = new ArrayList<>();
            for(int j = def.start; j < def.start + def.len; j++) {
                if(j >= array.length)break;
                byte b = array[j];
                DiagramPoint point = new DiagramPoint();
                // The low 3 bits are the code and the high 5 the time: byte 0x2B, binary 00101011,
                // gives code 3 at time 5. A byte with code 0 or time 0 gives no point.
                point.code = b & 7;
                point.time = (b & 0xff) >> 3;
                if(point.code != 0 && point.time > 0)
                    points.add(point);
            }
            data.diagram[i] = new DiagramPoint[points.size()];
            points.toArray(data.diagram[i]);
            // Outputs and values are reset to three empty entries on each channel pass before
            // settings are read.
            data.out = new String[3];
            data.out[0] = data.out[1] = data.out[2] = "";
            data.values = new String[3];
            data.values[0] = data.values[1] = data.values[2] = "";
            settings = CarState.createSettings(version, map, device_data.length);
            for(CarState.SettingEntry entry : settings) {
                SettingsStore.SettingEntry st = map.get(entry.id);
                if(st == null || st.diagram == null)continue;
                // The diagram text is the color field followed by "value:output" pairs. Each pair
                // adds "id:value:color" to that output's values, and the output is assigned when
                // the setting's current value equals value. Example: "ff0000|1:2" with current
                // value 1 adds an entry to output 2 and assigns it.
                String[] a = st.diagram.split("\\|");
                for(int j=1; j<a.length; j++) {
                    String[] s = a[j].split(":");
                    // idx is the output number minus one.
                    int idx = Integer.parseInt(s[1]) - 1, value = Integer.parseInt(s[0]);

                    if(data.values[idx] == null) data.values[idx] = "";
                    else data.values[idx] += "|";
                    data.values[idx] += entry.id + ":" + value + ":" + a[0];
                    if(((Integer)getValue(st, device_data)) == value)
                        data.out[idx] = entry.id;
                }
            }
        }
        saved = new DiagramData();
        // saved is made through JSON from data, with its points sorted as init will sort data's.
        ConfigStore.update(saved, (JSONObject)ConfigStore.saveJson(data));
        for(int i=0; i<saved.diagram.length; i++)
            Arrays.sort(saved.diagram[i]);
        init();
    }

    /**
     * Holds the fragment weakly so a pending message does not keep it alive, and drops messages
     * once it is gone. Message 3 carries device bytes for setBytes, and message 4 acknowledges a
     * written chunk.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference fragmentRef;

        public FragmentHandler(DiagramFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DiagramFragment fragment = (DiagramFragment)fragmentRef.get();
            if(fragment == null)
                return;
            switch(msg.what) {
                case 3:
                    fragment.setBytes((byte[])msg.obj);
                    break;
                case 4:
                    fragment.diagramSaved();
                    break;
                default:
            }
        }
    }
}
