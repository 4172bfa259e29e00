/*
 * Extends SeekBarPreference with a lazily created SoundManager and sample Sound. Each value
 * change, reported continuously while dragging, plays the sample at level/100. The caller must
 * call release() when done. A later change after release() creates a new player.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

import rs.lib.sound.Sound;
import rs.lib.sound.SoundManager;

/**
 * Sound volume level 0..100. While the level is changed a short sample plays at that volume, so
 * the user hears the result; release() stops it and frees the player.
 */
public class SoundPreference extends SeekBarPreference {
    private static final String SAMPLE_SOUND = "yolib/rooster-02";
    private SoundManager soundManager;
    private Sound sample;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        // Fires the change listener on every step of the drag, not only on release, so the sample
        // follows the thumb.
        setUpdatesContinuously(true);
        setOnPreferenceChangeListener((preference, newValue) -> {
            playSample((Integer) newValue);
            // Returning true accepts the new value.
            return true;
        });
    }

    public int getLevel() {
        return getValue();
    }

    public void setLevel(int level) {
        setValue(level);
    }

    private void playSample(int level) {
        // The player is created on the first change only, so release() before any change has
        // nothing to free.
        if (soundManager == null) {
            soundManager = new SoundManager(getContext());
            sample = new Sound(soundManager, SAMPLE_SOUND);
        }
        // Maps the level 0..100 to a volume of 0..1; for example, 65 gives 0.65.
        sample.setVolume(level / 100f);
        // A sample that is already playing keeps playing with the new volume instead of
        // restarting.
        if (!sample.isPlay()) sample.setPlay(true);
    }

    public void release() {
        if (soundManager == null) return;
        sample.dispose();
        soundManager.dispose();
        // Both fields are cleared, so the null check in playSample rebuilds them on the next
        // change.
        sample = null;
        soundManager = null;
    }
}
