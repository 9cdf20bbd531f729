/*
 * Shows a satellite view for one car by requesting "gps" data, which carries NMEA GSV and GSA
 * sentence strings. onResult stores both with a timestamp and calls show(). show() parses GSV into
 * GPS and GLONASS satellites, marks those that GSA lists as used, hands them to GpsView and fills
 * one summary line per system. It then starts a 15-second timer whose finish calls refresh(), so
 * data is re-requested while the fragment is shown, and onPause cancels it. setArgs and
 * onSaveInstanceState carry id, sentences and time through a Bundle, and onResume discards data
 * older than a minute.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

public class GpsFragment extends RefreshFragment implements SwipeRefreshLayout.OnRefreshListener {
    static final String GSA = "gsa";
    static final String GSV = "gsv";
    static final String TIME = "time";
    /**
     * Wall-clock milliseconds of the last accepted result; onResume compares it with now to drop
     * stale sentences.
     */
    long data_time;
    String gsa;
    String gsv;
    int id;
    CountDownTimer timer;
    TextView tvGlonass;
    TextView tvGps;
    View vContent;
    GpsView vGps;

    /**
     * Receives the gsa and gsv strings from a result through ConfigStore.update.
     */
    static class GpsSentences implements Serializable {
        String gsa;
        String gsv;

        GpsSentences() {
        }
    }

    /**
     * Fix type and DOP strings from one GSA sentence; hdop stays null unless a GSA of that system
     * was read up to its HDOP field.
     */
    static class DopSummary {
        int fixType;
        String pdop;
        String hdop;
        String vdop;

        DopSummary() {
        }
    }

    /**
     * 2 gives "|2D|", 3 gives "|3D|", and any other fix type (such as 1, or 0 when no GSA was
     * parsed) gives an empty string.
     */
    static String mode(int mode) {
        return mode == 2 ? "|2D|" : mode == 3 ? "|3D|" : "";
    }

    @Override
    WebSocketManager.Request createRequest() {
        return new WebSocketManager.KeyedRequest("gps", this.id, null);
    }

    @Override
    int id() {
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    void onResult(JSONObject result) {
        GpsSentences values = new GpsSentences();
        ConfigStore.update(values, result);
        // If either sentence is missing, the no-data error is shown and the earlier sentences and
        // timestamp stay unchanged.
        if (values.gsa == null || values.gsv == null) {
            error(getString(R.string.no_gps_data), true);
            return;
        }
        this.gsa = values.gsa;
        this.gsv = values.gsv;
        this.data_time = new Date().getTime();
        show();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.satellites);
        long now = new Date().getTime();
        // Data more than 60000 ms (one minute) old is dropped; a new request starts only when no
        // cached data remains and this.request is null.
        if (now > this.data_time + 60000) {
            this.gsa = null;
            this.gsv = null;
        }
        if (this.gsa != null && this.gsv != null) {
            show();
        } else if (this.request == null) {
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back by setArgs.
        outState.putInt("ID", this.id);
        if (this.gsa != null) {
            outState.putString("gsa", this.gsa);
        }
        if (this.gsv != null) {
            outState.putString("gsv", this.gsv);
        }
        outState.putLong("time", this.data_time);
    }

    @Override
    void refresh() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        super.refresh();
    }

    @Override
    void setArgs(Bundle args) {
        this.id = args.getInt("ID");
        this.gsa = args.getString("gsa");
        this.gsv = args.getString("gsv");
        this.data_time = args.getLong("time");
        // The view is built early only when both sentences were restored.
        if (this.gsa != null && this.gsv != null) {
            createView();
        }
    }

    void createView() {
        // Inflated once; later calls reuse the same views.
        if (this.vContent == null) {
            try {
                this.vContent = LayoutInflater.from(getContext()).inflate(R.layout.gps, null, false);
                setView(this.vContent);
            } catch (Exception e) {
                Utils.logError(e);
            }
            this.vGps = (GpsView) this.vContent.findViewById(R.id.gps);
            this.tvGps = (TextView) this.vContent.findViewById(R.id.gps_text);
            this.tvGlonass = (TextView) this.vContent.findViewById(R.id.glonass);
        }
    }

    void show() {
        createView();
        Vector<GpsView.GpsSatellite> s = new Vector<>();
        DopSummary gps_dop = new DopSummary();
        DopSummary glonass_dop = new DopSummary();
        for (String tmp_sentence : this.gsv.split("\\$")) {
            // Code 42 is the '*' character, which in NMEA starts the checksum; fragments without
            // it, such as the empty text before the first "$", are skipped.
            int checksum_pos = tmp_sentence.indexOf(42);
            if (checksum_pos >= 0) {
                String[] gsv_sentence = tmp_sentence.substring(0, checksum_pos).split(",");
                int index = -1;
                // GPGSV maps to index 0 (GPS) and GLGSV to 1 (GLONASS); any other talker leaves -1
                // and the sentence is skipped.
                if (gsv_sentence[0].equals("GPGSV")) {
                    index = 0;
                }
                int index2 = index;
                if (gsv_sentence[0].equals("GLGSV")) {
                    index2 = 1;
                }
                if (index2 >= 0) {
                    // Satellite blocks of four fields (PRN, elevation, azimuth, SNR) start at
                    // field 4. Because split drops trailing empty fields, a two-satellite sentence
                    // whose last SNR is blank has 11 fields instead of 12: i runs 4 and 8, and for
                    // i = 8 the SNR index 11 is out of range, so snr is left unset.
                    for (int i = 4; i < gsv_sentence.length - 2; i += 4) {
                        try {
                            GpsView.GpsSatellite tmp_satellite = new GpsView.GpsSatellite(index2);
                            tmp_satellite.prn = Integer.parseInt(gsv_sentence[i]);
                            tmp_satellite.elevation = Integer.parseInt(gsv_sentence[i + 1]);
                            int index3 = i + 2;
                            tmp_satellite.azimuth = Integer.parseInt(gsv_sentence[index3]);
                            int index4 = index3 + 1;
                            if (index4 < gsv_sentence.length) {
                                // An empty SNR inside the sentence fails to parse and is ignored;
                                // a failure on PRN, elevation or azimuth drops the whole satellite
                                // through the outer catch.
                                try {
                                    tmp_satellite.snr = Integer.parseInt(gsv_sentence[index4]);
                                } catch (Exception e) {
                                }
                            }
                            s.add(tmp_satellite);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        for (String tmp_sentence : this.gsa.split("\\$")) {
            int checksum_pos = tmp_sentence.indexOf(42);
            if (checksum_pos >= 0) {
                String[] gsa_sentence = tmp_sentence.substring(0, checksum_pos).split(",");
                int index = -1;
                DopSummary d_dop = null;
                if (gsa_sentence[0].equals("GPGSA")) {
                    index = 0;
                    d_dop = gps_dop;
                }
                if (gsa_sentence[0].equals("GLGSA")) {
                    index = 1;
                    d_dop = glonass_dop;
                }
                if (index >= 0) {
                    try {
                        // Field 2 is the fix type; the last three fields are taken as PDOP, HDOP
                        // and VDOP.
                        d_dop.fixType = Integer.parseInt(gsa_sentence[2]);
                        d_dop.pdop = gsa_sentence[gsa_sentence.length - 3];
                        d_dop.hdop = gsa_sentence[gsa_sentence.length - 2];
                        d_dop.vdop = gsa_sentence[gsa_sentence.length - 1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // mark satellites listed as used in the fix
                    for (int i = 3; i < gsa_sentence.length - 3; i++) {
                        try {
                            // Fields from 3 up to the DOP fields are used PRNs; empty ones throw
                            // and are ignored. Only the first satellite of the same system with
                            // that PRN is marked.
                            int prn = Integer.parseInt(gsa_sentence[i]);
                            Iterator<GpsView.GpsSatellite> it = s.iterator();
                            while (it.hasNext()) {
                                GpsView.GpsSatellite si = it.next();
                                if (si.prn == prn && si.index == index) {
                                    si.used = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        this.vGps.satellites = s;
        this.vGps.postInvalidate();
        int gps_total = 0;
        int gps_visible = 0;
        int glonass_total = 0;
        int glonass_visible = 0;
        // Totals count every parsed satellite per system, and the *_visible counters count only
        // those marked used; any index other than 0 counts as GLONASS.
        Iterator<GpsView.GpsSatellite> it = s.iterator();
        while (it.hasNext()) {
            GpsView.GpsSatellite tmp_si = it.next();
            if (tmp_si.index == 0) {
                gps_total++;
                if (tmp_si.used) {
                    gps_visible++;
                }
            } else {
                glonass_total++;
                if (tmp_si.used) {
                    glonass_visible++;
                }
            }
        }
        // A system's line is hidden when no GSA supplied its HDOP or none of its satellites were
        // parsed; an empty HDOP keeps the line but omits the DOP row.
        if (gps_dop.hdop == null || gps_total <= 0) {
            this.tvGps.setVisibility(View.GONE);
        } else {
            this.tvGps.setVisibility(View.VISIBLE);
            String content = String.format(getString(R.string.gps_format), mode(gps_dop.fixType), Integer.valueOf(gps_visible), Integer.valueOf(gps_total));
            if (!gps_dop.hdop.equals("")) {
                content = ((((((content + "\n") + "PDOP: |") + gps_dop.pdop) + "| HDOP: |") + gps_dop.hdop) + "| VDOP: |") + gps_dop.vdop + "|";
            }
            this.tvGps.setText(Utils.formatText(content, true, null, null, null));
        }
        if (glonass_dop.hdop == null || glonass_total <= 0) {
            this.tvGlonass.setVisibility(View.GONE);
        } else {
            this.tvGlonass.setVisibility(View.VISIBLE);
            String content = String.format(getString(R.string.glonass_format), mode(glonass_dop.fixType), Integer.valueOf(glonass_visible), Integer.valueOf(glonass_total));
            if (!glonass_dop.hdop.equals("")) {
                content = ((((((content + "\n") + "PDOP: |") + glonass_dop.pdop) + "| HDOP: |") + glonass_dop.hdop) + "| VDOP: |") + glonass_dop.vdop + "|";
            }
            this.tvGlonass.setText(Utils.formatText(content, true, null, null, null));
        }
        // One-shot 15000 ms timer; onFinish calls refresh(), which cancels the stored timer before
        // requesting again, and the next show() starts a new one.
        this.timer = new CountDownTimer(15000L, 15000L) {
            @Override
            public void onFinish() {
                GpsFragment.this.refresh();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        this.timer.start();
    }
}
