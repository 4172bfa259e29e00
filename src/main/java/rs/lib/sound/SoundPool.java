/*
 * Maps each sound name to one sample id of Android's SoundPool, loading the asset on its first
 * request, and tracks which ids have finished loading or failed. Items are small handles with
 * volume, pan and loop settings. Playing an item starts it at once, queues it until
 * onLoadComplete, or drops it when the sound is missing or failed. All shared maps are guarded by
 * this object's lock.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Short sounds (a honk, a rooster, a tire screech), decoded once into Android's SoundPool and
 * played many times. An item played before its sound has loaded plays when the load completes.
 */
public class SoundPool {
    private final SoundManager manager;
    private final android.media.SoundPool pool;
    /**
     * Id 0 is stored for a name whose asset could not be opened, so a missing sound is not looked
     * up again on every request.
     */
    private final HashMap<String, Integer> ids = new HashMap<>();
    private final HashSet<Integer> loaded = new HashSet<>();
    private final HashSet<Integer> failed = new HashSet<>();
    /**
     * Per id, the items played before that id finished loading; onLoadComplete empties each entry.
     */
    private final HashMap<Integer, ArrayList<Item>> waiting = new HashMap<>();

    SoundPool(SoundManager manager, int maxStreams) {
        this.manager = manager;
        pool = new android.media.SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener((p, sampleId, status) -> onLoadComplete(sampleId, status));
    }

    /**
     * A new item of the named sound, to be set up and played; the sound is loaded on the first
     * request of its name.
     */
    public Item load(String name) {
        return new Item(this, requestSoundId(name));
    }

    void release() {
        pool.release();
    }

    private synchronized int requestSoundId(String name) {
        Integer id = ids.get(name);
        if (id != null) return id;
        int soundId = 0;
        AssetFileDescriptor afd = manager.openFd(name);
        if (afd != null) {
            // Priority argument 1; load returns at once, and the result arrives later in
            // onLoadComplete.
            soundId = pool.load(afd, 1);
            try {
                afd.close();
            } catch (IOException e) {
                // the pool holds its own copy of the descriptor
            }
        }
        ids.put(name, soundId);
        return soundId;
    }

    private synchronized void onLoadComplete(int soundId, int status) {
        // The queue is removed whether or not the load worked, so items waiting on a failed sound
        // are dropped rather than kept.
        ArrayList<Item> items = waiting.remove(soundId);
        // A nonzero status means the load failed; the id goes into failed, so later play calls
        // return without queueing.
        if (status != 0) {
            failed.add(soundId);
            return;
        }
        loaded.add(soundId);
        if (items == null) return;
        for (Item item : items) {
            // start is reached only from here and from play, both synchronized, so it needs no
            // lock of its own.
            start(item);
        }
    }

    synchronized void play(Item item) {
        // Id 0 means the asset was missing; such items, and items of failed ids, play nothing.
        if (item.soundId == 0 || failed.contains(item.soundId)) return;
        // Not loaded yet, so the item is queued and starts when onLoadComplete reports success.
        if (!loaded.contains(item.soundId)) {
            ArrayList<Item> items = waiting.get(item.soundId);
            if (items == null) {
                items = new ArrayList<>();
                waiting.put(item.soundId, items);
            }
            items.add(item);
            return;
        }
        start(item);
    }

    /**
     * The manager's volume is taken when the item starts.
     */
    private void start(Item item) {
        // Clamped to 0..1: item volume 0.5 at manager volume 0.6 gives 0.3.
        float v = Math.max(0, Math.min(1, item.volume * manager.getVolume()));
        // Only the far side is lowered: pan -0.5 at v 0.3 keeps left at 0.3 and gives right 0.15.
        float left = item.pan > 0 ? v * (1 - item.pan) : v;
        float right = item.pan < 0 ? v * (1 + item.pan) : v;
        // After the two volumes come priority 1, the loop count and playback rate 1, which is
        // normal speed.
        pool.play(item.soundId, left, right, 1, item.loop, 1);
    }

    /**
     * One playing of a short sound.
     */
    public static class Item {
        /** 0..1, multiplied by the manager's volume. */
        public float volume = 1;
        /** -1 is left, 0 centre, 1 right. */
        public float pan;
        /** Times played again after the first: 0 plays once, -1 loops. */
        public int loop;

        private final SoundPool pool;
        private final int soundId;
        /**
         * Set by SoundController.createEffect; an item with no controller plays whenever asked.
         */
        SoundController controller;

        Item(SoundPool pool, int soundId) {
            this.pool = pool;
            this.soundId = soundId;
        }

        /**
         * An item of a SoundController plays only while the controller plays.
         */
        public void play() {
            // The gate is checked when play is called; a queued item is not checked again when its
            // sound later loads.
            if (controller != null && !controller.isPlay()) return;
            pool.play(this);
        }
    }
}
