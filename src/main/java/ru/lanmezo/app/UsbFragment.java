/*
 * Lists the USB devices attached when the view is created, and opens the one the user taps.
 * Devices the app may not use yet go through a permission request; its answer arrives as a
 * broadcast that opens the pending device. open claims interface 0, picks its endpoints and
 * publishes a UsbLink as DiagramService.link. showDiagram then reads the unit's image on a worker
 * thread and, back on the main thread, opens a DiagramFragment with ID -1. The receiver lives from
 * onCreateView to onDestroyView.
 */
package ru.lanmezo.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * The alarm units attached over USB; the chosen one is opened and its diagram shown (DiagramFragment with ID -1
 * working through DiagramService).
 */
public class UsbFragment extends Fragment {

    /**
     * Action of the permission-answer broadcast; the intent is bound to this package and the
     * receiver is registered as not exported.
     */
    static final String ACTION_USB_PERMISSION = "ru.lanmezo.app.USB_PERMISSION";

    UsbManager manager;
    /**
     * A snapshot taken in onCreateView; devices attached or detached later do not show until the
     * view is created again.
     */
    final ArrayList<UsbDevice> devices = new ArrayList<>();
    /**
     * The device awaiting a permission answer; cleared after every answer.
     */
    UsbDevice pending;

    final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver checks hasPermission itself instead of reading the broadcast's extras,
            // so a refusal simply drops the pending device.
            if (pending != null && manager.hasPermission(pending))
                open(pending);
            pending = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.usb_devices);
        manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        devices.clear();
        // The adapter reads this list by position, so it must not change while the list is shown.
        devices.addAll(manager.getDeviceList().values());
        View v = inflater.inflate(R.layout.local_devices, container, false);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.devices);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new LayoutAdapter(R.layout.settings_details_item) {
            @Override
            void bindView(View view, int position) {
                UsbDevice device = devices.get(position);
                ((TextView) view.findViewById(R.id.layout_title)).setText(device.getProductName());
                ((TextView) view.findViewById(R.id.layout_summary)).setText(device.getDeviceName());
            }

            @Override
            void onItemClick(int position) {
                // Tapping a row either opens the device or asks permission for it.
                connect(devices.get(position));
            }

            @Override
            public int getItemCount() {
                return devices.size();
            }
        });
        // Paired with the unregister in onDestroyView; each new view registers again.
        getContext().registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes, so no answer arrives for a fragment without a view.
        getContext().unregisterReceiver(permissionReceiver);
        super.onDestroyView();
    }

    void connect(UsbDevice device) {
        // A device already allowed opens at once, without a broadcast.
        if (manager.hasPermission(device)) {
            open(device);
            return;
        }
        pending = device;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
        // FLAG_MUTABLE lets the system add its result extras to this intent when it broadcasts the
        // answer.
        manager.requestPermission(device, PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    void open(UsbDevice device) {
        UsbDeviceConnection connection = manager.openDevice(device);
        // When the device cannot be opened, nothing happens and no message is shown.
        if (connection == null) return;
        UsbInterface usbInterface = device.getInterface(0);
        // force set to true detaches any kernel driver holding the interface.
        connection.claimInterface(usbInterface, true);
        UsbEndpoint in = null, out = null;
        // Any IN endpoint becomes in and every other becomes out; with several of one kind, the
        // last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        // A static link shared with DiagramService; opening another device replaces it.
        DiagramService.link = new UsbLink(connection, in, out);
        // The product name is passed on as the "device" argument of the diagram.
        showDiagram(this, device.getProductName());
    }

    /** reads the unit's memory image through DiagramService.link and opens its diagram */
    static void showDiagram(final Fragment fragment, final String version) {
        // The link is captured here, so a later replacement does not affect this read.
        final DiagramService.Link link = DiagramService.link;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] image = null;
                try {
                    // The unit's answer to the one-byte packet 0 becomes the image; an IOException
                    // leaves it null.
                    image = link.transfer(new byte[]{0});
                } catch (IOException e) {
                    Utils.logError(e);
                }
                final byte[] state = image;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives after the fragment lost its activity is dropped.
                        if (fragment.getActivity() == null) return;
                        // A failed read shows a toast instead of a diagram.
                        if (state == null) {
                            Toast.makeText(fragment.getContext(), R.string.device_not_answering, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Bundle args = new Bundle();
                        // ID -1 and the service class tell DiagramFragment to work through
                        // DiagramService, using the bytes just read.
                        args.putInt("ID", -1);
                        args.putString("Class", DiagramService.class.getName());
                        args.putByteArray("State", state);
                        args.putString("device", version);
                        DiagramFragment diagram = new DiagramFragment();
                        diagram.setArguments(args);
                        ((ContainerActivity) fragment.getActivity()).openFragment(diagram);
                    }
                });
            }
        }).start();
    }

    /** one packet out over the bulk endpoint, the answer in through a request on the other */
    static class UsbLink implements DiagramService.Link {
        /**
         * The link owns the opened connection and the two endpoints chosen in open.
         */
        final UsbDeviceConnection connection;
        final UsbEndpoint in, out;

        UsbLink(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
            this.connection = connection;
            this.in = in;
            this.out = out;
        }

        @Override
        public byte[] transfer(byte[] packet) throws IOException {
            UsbRequest request = new UsbRequest();
            // The read request is bound to the IN endpoint before the write, so it can be queued
            // right after the packet goes out.
            if (!request.initialize(connection, in))
                throw new IOException("usb read");
            // The write waits up to 2000 ms; a negative count means it failed.
            if (connection.bulkTransfer(out, packet, packet.length, 2000) < 0)
                throw new IOException("usb write");
            // One answer holds at most 512 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(512);
            request.queue(buffer, buffer.capacity());
            UsbRequest done;
            try {
                // From API 26 the wait gives up after 2000 ms; older versions wait with no limit.
                done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? connection.requestWait(2000) : connection.requestWait();
            } catch (TimeoutException e) {
                // On timeout the queued read is cancelled and done stays null, which ends in the
                // IOException below.
                request.cancel();
                done = null;
            }
            // The request is closed before the check, on success and on timeout alike.
            request.close();
            // requestWait can hand back any request finished on this connection; only ours counts
            // as the answer.
            if (done != request)
                throw new IOException("usb read");
            // Returns the first buffer.position() bytes of the buffer, the part the read filled.
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }
}
