/*
 * Shows one car's registered devices, newest first, with a name and a formatted time for each.
 * createRequest builds a "reglist" request keyed by car_id, and onResult receives its JSON. The
 * JSON is parsed into a DeviceList, sorted, and shown through a DeviceAdapter that reads the
 * shared devices array. onSaveInstanceState writes car_id and devices under the same keys setArgs
 * reads, so a restored fragment can rebuild the list from the bundle alone.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONObject;

public class AuthDevicesFragment extends RefreshFragment {
    static final String DATA = "data";

    int car_id;
    /**
     * Shared with DeviceAdapter; stays null until a result arrives or setArgs restores it, and the
     * adapter reads its length, so an adapter must only be set once this is non-null.
     */
    Device[] devices;

    @Override
    WebSocketManager.Request createRequest() {
        return new WebSocketManager.KeyedRequest("reglist", car_id, null);
    }

    @Override
    int id() {
        return car_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = super.onCreateView(inflater, parent, state);

        CarState car = CarState.get(car_id);
        getActivity().setTitle(car.getDisplayName());

        return root;
    }

    @Override
    void onResult(JSONObject json) {
        DeviceList data = new DeviceList();
        ConfigStore.update(data, json);
        // The assignment happens before sorting, so the field holds the sorted array in place;
        // Device.compareTo puts larger times first.
        Arrays.sort(devices = data.devices);
        setList(new DeviceAdapter());
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("ID", car_id);
        // Saved already sorted, so setArgs can show them again without sorting.
        out.putParcelableArray(DATA, devices);
    }

    @Override
    void setArgs(Bundle args) {
        car_id = args.getInt("ID");
        Parcelable[] data = args.getParcelableArray(DATA);
        // Without saved devices the list is left untouched, and the data comes from the request
        // instead.
        if (data == null) return;
        // getParcelableArray gives a Parcelable[]; copying with Device[].class produces a typed
        // array for devices and the adapter.
        devices = Arrays.copyOf(data, data.length, Device[].class);
        // An empty saved list clears the list instead of binding an adapter with no rows.
        if (devices.length == 0) {
            setList(null);
            return;
        }
        setList(new DeviceAdapter());
    }

    static class DeviceList implements Serializable {
        Device[] devices;
    }

    static class Device implements Parcelable, Serializable, Comparable<Device> {
        String name;
        long time;

        public Device() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeLong(time);
        }

        /**
         * Reads fields in the same order writeToParcel writes them, name then time; changing one
         * order without the other mixes up the fields.
         */
        public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
            public Device createFromParcel(Parcel in) {
                return new Device(in);
            }

            public Device[] newArray(int size) {
                return new Device[size];
            }
        };

        protected Device(Parcel in) {
            name = in.readString();
            time = in.readLong();
        }

        /**
         * Compares instead of subtracting, so two long times never overflow an int result; for
         * example times 5 and 9 give 1 for the first, so 9 sorts ahead.
         */
        @Override
        public int compareTo(Device other) {
            // newest first
            return time > other.time ? -1 : (time < other.time ? 1 : 0);
        }
    }

    class DeviceAdapter extends LayoutAdapter {
        DeviceAdapter() {
            super(R.layout.devices_list);
        }

        @Override
        void bindView(View view, int position) {
            // position indexes the sorted devices array, so row 0 is the newest device.
            Device device = devices[position];

            TextView deviceView = view.findViewById(R.id.device);
            deviceView.setText(device.name);

            TextView dateView = view.findViewById(R.id.date);
            dateView.setText(Utils.formatTime(view.getContext(), device.time));
        }

        @Override
        public int getItemCount() {
            return devices.length;
        }
    }
}
