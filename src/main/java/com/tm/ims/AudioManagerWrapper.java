package com.tm.ims;

import android.content.Context;
import android.media.AudioManager;

import com.tm.system.api.ValueSource;

/**
 * Wrapper class for injecting dependencies into {@link AudioManager}.
 */
public class AudioManagerWrapper implements ValueSource {

    private Context context;
    private AudioManager audioManager;

    AudioManagerWrapper(Context context) {
        this.context = context;
    }

    private AudioManager getAudioManager() {
        if (audioManager == null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Returns the current audio mode.
     *
     * @return the current audio mode, or -2 if no AudioManager is available
     */
    @Override
    public int getMode() {
        // -2 marks a missing AudioManager, so callers can tell it apart from any mode the platform
        // reports.
        return (getAudioManager() != null) ? audioManager.getMode() : -2;
    }

    /**
     * Sets the volume index for a particular stream.
     *
     * @param streamType The stream whose volume index should be set
     * @param index Volume index to set
     * @param flags One or more flags.
     */
    @Override
    public void setStreamVolume(int streamType, int index, int flags) {
        // Without an AudioManager the volume change is silently skipped.
        if (getAudioManager() != null) {
            audioManager.setStreamVolume(streamType, index, flags);
        }
    }
}
