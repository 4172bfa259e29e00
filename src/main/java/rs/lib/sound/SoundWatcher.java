/*
 * Adds itself to the manager's watcher list on construction and logs the current state, then gets
 * volume and sound-change calls from SoundManager until dispose removes it.
 */
package rs.lib.sound;

import rs.lib.DebugLog;

/**
 * Debug aid: logs the manager's volume changes and each long sound that starts or ends.
 */
public class SoundWatcher {
    private SoundManager manager;

    public SoundWatcher(SoundManager manager) {
        this.manager = manager;
        manager.watchers.add(this);
        DebugLog.logDebug("SoundWatcher, volume=" + manager.getVolume() + ", sounds=" + manager.getSoundCount());
    }

    public void dispose() {
        if (manager == null) return;
        manager.watchers.remove(this);
        // Clearing the manager makes a second dispose a no-op.
        manager = null;
    }

    void onVolumeChange(float volume) {
        DebugLog.logDebug("SoundWatcher, volume=" + volume);
    }

    void onSoundChange(Sound sound, boolean added) {
        // The count is read after the manager has updated its list, so it already reflects this
        // change.
        DebugLog.logDebug("SoundWatcher, " + (added ? "started " : "ended ") + sound.getName() + ", sounds=" + manager.getSoundCount());
    }
}
