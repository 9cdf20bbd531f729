/*
 * Wraps MediaPlayer so that playing asks for transient audio focus and ending gives it back. start
 * requests focus for the current stream type before playback starts. stop and release both call
 * done, which abandons focus and unmutes the stream that muteStream silenced, if there is one. The
 * stream type set through setAudioStreamType is the stream that focus, volume queries and volume
 * changes act on, so set it before start.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

// MediaPlayer that takes the audio focus while it plays and works the volume of its stream
public class FocusMediaPlayer extends MediaPlayer implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private int streamType = AudioManager.STREAM_MUSIC;
    /**
     * -1 means no stream is muted; done checks for a value of 0 or more before unmuting and then
     * resets it to -1.
     */
    private int mutedStream = -1;

    public FocusMediaPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        streamType = streamtype;
        super.setAudioStreamType(streamtype);
    }

    int getVolume() {
        return audioManager.getStreamVolume(streamType);
    }

    int getMaxVolume() {
        return audioManager.getStreamMaxVolume(streamType);
    }

    void setVolume(int volume) {
        // Flags of 0 change the volume without showing the system volume UI.
        audioManager.setStreamVolume(streamType, volume, 0);
    }

    /** silences another stream while this one plays */
    void muteStream(int stream) {
        // Muting this player's own stream would silence its playback, so that call is ignored.
        if (stream == streamType)
            return;
        // Only one stream is remembered: a later call with another stream replaces it, and done
        // unmutes only the latest one.
        mutedStream = stream;
        audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
    }

    @Override
    public void start() throws IllegalStateException {
        // The result of the focus request is not checked, so playback starts whether or not focus
        // is granted.
        audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        super.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        done();
    }

    @Override
    public void release() {
        super.release();
        done();
    }

    private void done() {
        audioManager.abandonAudioFocus(this);
        if (mutedStream >= 0) {
            audioManager.adjustStreamVolume(mutedStream, AudioManager.ADJUST_UNMUTE, 0);
            mutedStream = -1;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
