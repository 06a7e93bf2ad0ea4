/*
 * Construction already starts asynchronous preparation, so start, seekTo and the position reads
 * belong after the listener's onPrepared. After release, none of the methods may be used again.
 */
package com.zenrelix.call.recorder.callsbox;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps the MediaPlayer of the call player. The listener gets the prepared, buffering, info,
 * error and completion callbacks. Playback goes to the loudspeaker (music stream) or, when the
 * speaker setting is off, to the earpiece (voice call stream).
 */
public class AudioPlayerControl {
    MediaPlayer mediaPlayer;

    public AudioPlayerControl(String path, CallPlayerFragment listener) throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        // Read once, before the data source is set; changing the speaker setting affects only
        // players built afterwards.
        if (AppSettings.getInstance().isPlaybackSpeaker()) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        // An IOException from setDataSource propagates out of the constructor, and prepareAsync is
        // then never reached.
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void release() {
        mediaPlayer.release();
    }
}
