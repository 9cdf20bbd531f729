package ru.lanmezo.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Talks to the car's alarm unit attached over USB or Bluetooth LE for DiagramFragment (ID = -1).
 * Packets: [0] reads the unit's memory image (settings bytes and diagram channels);
 * [1, chunk, count, (time, code) x count] writes a diagram channel; [2, settings bytes...] writes the settings.
 * The image comes back to the fragment's handler as message 3, a written diagram chunk as message 4.
 */
public class DiagramService extends Service {

    static final String ACTION_REQUEST_STATE = "ru.lanmezo.app.diagram.REQUEST_STATE";
    static final String ACTION_WRITE_DIAGRAM = "ru.lanmezo.app.diagram.WRITE_DIAGRAM";
    static final String ACTION_WRITE_SETTINGS = "ru.lanmezo.app.diagram.WRITE_SETTINGS";

    /** the connection to the unit: sends one packet, returns the unit's answer */
    public interface Link {
        byte[] transfer(byte[] packet) throws IOException;
    }

    /** opened by UsbFragment / BtScanFragment */
    static Link link;

    private final ServiceBinder binder = new ServiceBinder();
    private Handler handler;

    class ServiceBinder extends Binder {
        DiagramService getService() {
            return DiagramService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Link link = DiagramService.link;
        String action = intent != null ? intent.getAction() : null;
        if (action == null || link == null)
            return START_NOT_STICKY;
        final byte[] packet;
        final int what;
        if (ACTION_REQUEST_STATE.equals(action)) {
            packet = new byte[]{0};
            what = 3;
        } else if (ACTION_WRITE_DIAGRAM.equals(action)) {
            packet = intent.getByteArrayExtra("State");
            what = 4;
        } else if (ACTION_WRITE_SETTINGS.equals(action)) {
            byte[] settings = intent.getByteArrayExtra("info");
            packet = new byte[settings.length + 1];
            packet[0] = 2;
            System.arraycopy(settings, 0, packet, 1, settings.length);
            what = 0;
        } else
            return START_NOT_STICKY;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] reply = link.transfer(packet);
                    Handler h = handler;
                    if (what != 0 && h != null)
                        h.obtainMessage(what, reply).sendToTarget();
                } catch (IOException e) {
                    Utils.logError(e);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }
}
