/*
 * Owns the list of long sounds that have a player, the lazily made short-sound pool, the master
 * volume and a list of debug watchers. Sound adds and removes itself through add and remove.
 * setVolume pushes the new level to every listed Sound and to the watchers. dispose tears down all
 * sounds and the pool, after which getSoundPool returns null.
 */
package rs.lib.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.DebugLog;

/**
 * The sounds of one screen: the long sounds (Sound, on MediaPlayer), the short ones (SoundPool, on
 * Android's SoundPool) and the master volume both are played at. A name without an extension,
 * e.g. "yolib/goat", is the asset "yolib/goat.ogg".
 */
public class SoundManager {
    /**
     * At most eight short sounds play at once in the pool.
     */
    private static final int MAX_STREAMS = 8;

    private final Context context;
    private float volume = 1;
    private final ArrayList<Sound> sounds = new ArrayList<>();
    /**
     * Copy-on-write, so watchers can register or leave while a notification loop runs.
     */
    final List<SoundWatcher> watchers = new CopyOnWriteArrayList<>();
    private SoundPool soundPool;
    private boolean disposed;

    public SoundManager(Context context) {
        this.context = context;
    }

    public void dispose() {
        disposed = true;
        Sound[] list;
        // Snapshot under the lock, then dispose outside it: Sound.dispose calls remove(), which
        // changes this list, so iterating it directly would fail.
        synchronized (sounds) {
            list = sounds.toArray(new Sound[0]);
        }
        for (Sound sound : list) {
            sound.dispose();
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Master volume 0..1: applied at once to the long sounds, the playing ones too, and to each
     * short sound as it starts; 0 mutes them all.
     */
    public void setVolume(float value) {
        if (volume == value) return;
        // Each Sound recomputes its left and right levels in updateVolume from its own volume and
        // pan times this value.
        volume = value;
        Sound[] list;
        synchronized (sounds) {
            list = sounds.toArray(new Sound[0]);
        }
        for (Sound sound : list) {
            sound.updateVolume();
        }
        for (SoundWatcher watcher : watchers) {
            watcher.onVolumeChange(value);
        }
    }

    /**
     * The pool of short sounds, made on the first call; null once the manager is disposed.
     */
    public synchronized SoundPool getSoundPool() {
        if (disposed) return null;
        if (soundPool == null) {
            soundPool = new SoundPool(this, MAX_STREAMS);
        }
        return soundPool;
    }

    public static String resolveAssetPath(String name) {
        // A dot counts only after the last slash, so "a.b/goat" becomes "a.b/goat.ogg", while
        // "yolib/goat.mp3" stays as it is.
        int slash = name.lastIndexOf('/');
        if (name.indexOf('.', slash + 1) == -1) return name + ".ogg";
        return name;
    }

    /**
     * The sound's asset, or null (logged) when it cannot be opened.
     */
    AssetFileDescriptor openFd(String name) {
        String path = resolveAssetPath(name);
        try {
            // openFd on the asset manager works only for assets stored uncompressed in the APK;
            // otherwise it throws and the sound counts as missing.
            return context.getAssets().openFd(path);
        } catch (IOException e) {
            DebugLog.logSevere("SoundManager, sound asset missing, path=" + path);
            return null;
        }
    }

    void add(Sound sound) {
        synchronized (sounds) {
            sounds.add(sound);
        }
        // Watchers are called outside the lock and after the list has changed, so the count they
        // read includes the new sound.
        for (SoundWatcher watcher : watchers) {
            watcher.onSoundChange(sound, true);
        }
    }

    void remove(Sound sound) {
        synchronized (sounds) {
            sounds.remove(sound);
        }
        for (SoundWatcher watcher : watchers) {
            watcher.onSoundChange(sound, false);
        }
    }

    int getSoundCount() {
        synchronized (sounds) {
            return sounds.size();
        }
    }
}
