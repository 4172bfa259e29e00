/*
 * Drives a looping Sound through a SoundManager on Robolectric's shadowed MediaPlayer. The player
 * starts only once it is prepared, and its channel volumes combine the sound's volume, its pan and
 * the manager's master volume. setPlay and dispose move the player between started, paused and
 * ended. The setup hooks in before the sound is made, so the player the sound creates is caught.
 */
package rs.lib.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundManagerTest {
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // names an asset's descriptor by its offset in the apk, without reflecting into FileDescriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports 5000 ms of media and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Keeps the shadow of the last MediaPlayer created, which is the one behind wind.
        ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer shadow) -> player = shadow);
    }

    @Test
    public void loopStartsWhenPreparedStopsAndFollowsTheMasterVolume() {
        SoundManager manager = new SoundManager(RuntimeEnvironment.getApplication());
        Sound wind = new Sound(manager, "yolib/wind_loop_1");
        wind.setLooping(true);
        wind.setVolume(0.5f);
        wind.setPan(0.5f);
        wind.setPlay(true);
        assertNotNull("the asset yolib/wind_loop_1.ogg opens", player);

        // Idling 20 ms of main-looper time passes the 10 ms preparation delay, so the prepared
        // callback fires and the loop starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // pan 0.5 turns the left side down by half
        assertEquals(0.25f, player.getLeftVolume(), 1e-6);
        // The right side stays at the sound's volume of 0.5, while the left is 0.5 × 0.5 = 0.25.
        assertEquals(0.5f, player.getRightVolume(), 1e-6);

        manager.setVolume(0);
        assertEquals(0f, player.getLeftVolume(), 1e-6);
        assertEquals(0f, player.getRightVolume(), 1e-6);
        manager.setVolume(0.5f);
        // With master volume 0.5 the right side becomes 0.5 × 0.5 = 0.25, so the master volume
        // multiplies the sound's own.
        assertEquals(0.25f, player.getRightVolume(), 1e-6);

        wind.setPlay(false);
        // setPlay(false) pauses rather than stops, so setPlay(true) can start the same player
        // again.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        wind.setPlay(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        wind.dispose();
        // Disposing releases the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
