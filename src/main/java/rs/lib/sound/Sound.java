/*
 * Wraps one lazily created MediaPlayer with play state, looping, volume, pan and a repeat count.
 * setPlay(true) creates the player on first use and prepares it asynchronously; onPrepared starts
 * it if play is still on, and onCompletion replays it while repeats remain. The sound registers
 * with the manager when its player is made and unregisters on dispose, which is how manager volume
 * changes reach it through updateVolume.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.DebugLog;

/**
 * A long sound, e.g. an ambient loop, streamed by a MediaPlayer. The player is made on the first
 * setPlay(true) and starts as soon as it is prepared, if play is still on.
 */
public class Sound {
    /** Priority of the loop among the sounds of its context; MediaPlayer itself has none. */
    public int priority;
    /** Without looping, the number of times the sound plays again after the first time. */
    public int repeat;

    private final SoundManager manager;
    private final String name;
    private MediaPlayer player;
    /**
     * Set by onPrepared; until then start and pause are skipped, since MediaPlayer allows them
     * only once prepared.
     */
    private boolean prepared;
    private boolean play;
    private boolean looping;
    private boolean disposed;
    private float volume = 1;
    private float pan = 0;
    /**
     * Counts down on each completion and is reset from repeat whenever play is turned on.
     */
    private int repeatsLeft;

    public Sound(SoundManager manager, String name) {
        this.manager = manager;
        this.name = name;
    }

    public void dispose() {
        // A second dispose does nothing. The manager is told to drop the sound only when a player
        // exists, matching the add in createPlayer.
        if (disposed) return;
        disposed = true;
        play = false;
        if (player != null) {
            player.release();
            player = null;
            manager.remove(this);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (disposed || play == value) return;
        play = value;
        if (value) {
            // Each new play restarts the count: repeat 2 plays the sound three times in all.
            repeatsLeft = repeat;
            if (player == null) {
                createPlayer();
                // The player starts later in onPrepared, which checks play again, so turning play
                // off before preparation ends keeps it silent.
                return;
            }
            if (prepared) player.start();
            return;
        }
        // pause keeps the position, so the next setPlay(true) resumes where it stopped; an
        // unprepared player needs nothing, since onPrepared will find play false.
        if (prepared && player.isPlaying()) player.pause();
    }

    public void setLooping(boolean value) {
        looping = value;
        // Stored first, so a player made later in createPlayer picks up the setting.
        if (player != null) player.setLooping(value);
    }

    /**
     * 0..1, multiplied by the manager's volume.
     */
    public void setVolume(float value) {
        if (volume == value) return;
        volume = value;
        updateVolume();
    }

    /**
     * -1 is left, 0 centre, 1 right.
     */
    public void setPan(float value) {
        if (pan == value) return;
        pan = value;
        updateVolume();
    }

    void updateVolume() {
        if (player == null) return;
        float v = volume * manager.getVolume();
        // Panning lowers only the far side: pan 0.5 at v 0.8 gives left 0.4 and right 0.8.
        float left = pan > 0 ? v * (1 - pan) : v;
        float right = pan < 0 ? v * (1 + pan) : v;
        player.setVolume(left, right);
    }

    private void createPlayer() {
        AssetFileDescriptor afd = manager.openFd(name);
        // A missing asset leaves player null while play stays true, so a later setPlay(true) tries
        // again only after play was turned off.
        if (afd == null) return;
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            DebugLog.logSevere("Sound, can't open " + name + ", " + e.getMessage());
            p.release();
            return;
        }
        p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        p.setLooping(looping);
        p.setOnPreparedListener(mp -> onPrepared());
        p.setOnCompletionListener(mp -> onCompletion());
        p.setOnErrorListener((mp, what, extra) -> {
            DebugLog.logSevere("Sound, player error, name=" + name + ", what=" + what + ", extra=" + extra);
            // Returning false tells MediaPlayer the error was not handled, so it goes on to call
            // the completion listener.
            return false;
        });
        player = p;
        manager.add(this);
        // Volume is applied before prepareAsync, so the first sound comes out at the right level.
        updateVolume();
        p.prepareAsync();
    }

    private void onPrepared() {
        if (disposed) return;
        prepared = true;
        // play may have been turned off during preparation, so the player starts only if it is
        // still wanted.
        if (play) player.start();
    }

    private void onCompletion() {
        // A looping player does not complete, and a disposed sound has no player left to restart.
        if (disposed || looping) return;
        if (play && repeatsLeft > 0) {
            repeatsLeft--;
            player.seekTo(0);
            player.start();
            return;
        }
        // play turns false here, so a later setPlay(true) counts as a change and plays again.
        play = false;
    }
}
