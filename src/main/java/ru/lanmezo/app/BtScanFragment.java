/*
 * Lists the Bluetooth LE units that a scan finds; the scan starts when the view is created. A tap
 * stops the scan and opens a GATT connection to the picked unit. The connection callback discovers
 * services, asks for TX notifications and publishes a GattLink in DiagramService.link before the
 * diagram is shown. GattLink.transfer blocks: it writes one packet to RX and waits for the next TX
 * notification, which onCharacteristicChanged drops into the link's queue. The GATT client is
 * closed when another unit is picked, when it disconnects, or in onDestroy.
 */
package ru.lanmezo.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scans for alarm units over Bluetooth LE (serial service: packets written to RX, answers notified on TX);
 * the chosen one is connected and its diagram shown (DiagramFragment with ID -1 working through DiagramService).
 * MainActivity has asked for the Bluetooth permissions and switched Bluetooth on before.
 */
@SuppressLint("MissingPermission")
public class BtScanFragment extends Fragment {

    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor of TX that is written with the enable-notification value, next to
     * setCharacteristicNotification, so the unit's answers come in as notifications.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Units in the order they were first seen; the adapter's positions index this list, and each
     * unit appears once.
     */
    final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    BluetoothLeScanner scanner;
    RecyclerView.Adapter adapter;
    /** the client of the unit picked last */
    BluetoothGatt gatt;

    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A scan reports the same unit again and again; BluetoothDevice equality is by
            // address, so each unit gets a single row.
            if (devices.contains(result.getDevice())) return;
            devices.add(result.getDevice());
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.ble_devices);
        View v = inflater.inflate(R.layout.local_devices, container, false);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.devices);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new LayoutAdapter(R.layout.settings_details_item) {
            @Override
            void bindView(View view, int position) {
                BluetoothDevice device = devices.get(position);
                ((TextView) view.findViewById(R.id.layout_title)).setText(device.getName());
                ((TextView) view.findViewById(R.id.layout_summary)).setText(device.getAddress());
            }

            @Override
            void onItemClick(int position) {
                // Scanning ends as soon as a unit is picked, so the list no longer changes.
                stopScan();
                connect(devices.get(position));
            }

            @Override
            public int getItemCount() {
                return devices.size();
            }
        };
        list.setAdapter(adapter);
        BluetoothAdapter bluetooth = ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getBluetoothLeScanner gives null while Bluetooth is off; then no scan starts and the
        // list stays empty.
        scanner = bluetooth.getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(scanCallback);
        return v;
    }

    void stopScan() {
        if (scanner != null)
            scanner.stopScan(scanCallback);
        // Cleared so that a later call, such as the one from onDestroyView after a pick, does not
        // stop the same scan a second time.
        scanner = null;
    }

    @Override
    public void onDestroyView() {
        // Only the scan ends with the view; the GATT connection stays open until onDestroy or a
        // new pick.
        stopScan();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (gatt != null)
            gatt.close();
        super.onDestroy();
    }

    void connect(final BluetoothDevice device) {
        // Picking another unit first closes the client of the previous one, so this fragment holds
        // at most one connection.
        if (gatt != null)
            gatt.close();
        final GattLink link = new GattLink();
        // The client goes into the field, for closing later, and into the link, for writing
        // packets; autoConnect false makes a direct connection attempt.
        link.gatt = gatt = device.connectGatt(getContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Services are discovered only once connected; on disconnect the callback's client
                // is closed here.
                if (newState == BluetoothProfile.STATE_CONNECTED)
                    gatt.discoverServices();
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    gatt.close();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(SERVICE);
                // A unit without the serial service goes no further: no link is published and no
                // diagram opens.
                if (service == null) return;
                link.rx = service.getCharacteristic(RX);
                BluetoothGattCharacteristic tx = service.getCharacteristic(TX);
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
                if (descriptor != null)
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The link is published only after rx is set, because transfer writes to it.
                DiagramService.link = link;
                UsbFragment.showDiagram(BtScanFragment.this, device.getName());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                // Each TX notification is queued for the transfer that waits on it; one that
                // arrives while no transfer waits stays queued until the next transfer clears the
                // queue.
                link.answers.offer(value);
            }
        });
    }

    /** one packet written to RX, the answer notified on TX */
    static class GattLink implements DiagramService.Link {
        BluetoothGatt gatt;
        BluetoothGattCharacteristic rx;
        final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

        @Override
        public byte[] transfer(byte[] packet) throws IOException {
            // Stale answers are dropped first, so the poll below returns the reply to this packet
            // and not to an earlier one.
            answers.clear();
            gatt.writeCharacteristic(rx, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            try {
                // Waits up to 5 seconds. A null result means no notification came, and it is
                // reported as an IOException, so DiagramService logs it like any other link
                // failure.
                byte[] answer = answers.poll(5, TimeUnit.SECONDS);
                if (answer == null) throw new IOException("no answer");
                return answer;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
