package rs.lib.sound;

/**
 * The short sounds of one part of a landscape (e.g. an airport's tire screeches): they play unless
 * the part is paused with setPlay(false), and never after dispose.
 */
public class SoundController {
    private final SoundManager manager;
    private boolean play = true;
    private boolean disposed;

    public SoundController(SoundManager manager) {
        this.manager = manager;
    }

    public void dispose() {
        disposed = true;
        play = false;
    }

    public void setPlay(boolean value) {
        if (disposed) return;
        play = value;
    }

    boolean isPlay() {
        return play;
    }

    /**
     * An effect of the named sound; null when the manager has no pool any more.
     */
    public SoundPool.Item createEffect(String name) {
        SoundPool pool = manager.getSoundPool();
        if (pool == null) return null;
        SoundPool.Item item = pool.load(name);
        item.controller = this;
        return item;
    }
}
