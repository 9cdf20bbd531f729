package ru.lanmezo.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanmezo.app.DiagramService;

/**
 * Stands in for the car's alarm unit attached over USB or Bluetooth LE: answers DiagramService's packets.
 * [0] -> its memory image; [1, chunk, count, (time, code) x count] -> writes diagram chunk 1..n at its
 * offset (byte = time << 3 | code), answers [1]; [2, settings...] -> writes the settings area (the bytes
 * before the first diagram), answers [2].
 */
public class AlarmUnit implements DiagramService.Link {
    /** the unit's memory: settings bytes, then the diagram channels */
    public final byte[] image;
    /** every packet received */
    public final List<byte[]> packets = new ArrayList<>();
    final int channelLength;
    final int[] chunkStart;

    public AlarmUnit(byte[] image, int channelLength, int... chunkStart) {
        this.image = image;
        this.channelLength = channelLength;
        this.chunkStart = chunkStart;
    }

    @Override
    public synchronized byte[] transfer(byte[] p) {
        packets.add(p.clone());
        switch (p[0]) {
            case 0:
                return image.clone();
            case 1:
                int start = chunkStart[p[1] - 1];
                Arrays.fill(image, start, start + channelLength, (byte) 0);
                for (int i = 0; i < p[2]; i++)
                    image[start + i] = (byte) ((p[3 + 2 * i] << 3) | p[4 + 2 * i]);
                return new byte[]{1};
            case 2:
                int settings = Arrays.stream(chunkStart).min().getAsInt();
                System.arraycopy(p, 1, image, 0, Math.min(settings, p.length - 1));
                return new byte[]{2};
            default:
                return new byte[0];
        }
    }
}
