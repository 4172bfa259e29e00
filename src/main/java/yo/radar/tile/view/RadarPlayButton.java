/*
 * Toggles the radar animation between play and pause and reports each click through one of two
 * signals. The constructor installs the click handler and puts the button in state 0, so it starts
 * showing the play icon. setActionState lets callers sync the icon with playback that changed
 * elsewhere.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * Play/pause button of the radar animation. Action state 0 shows play, 1 shows pause; a click
 * tells playClick or pauseClick and flips the state.
 */
public class RadarPlayButton extends AppCompatImageButton {
    public final Signal<Event> playClick = new Signal<>();
    public final Signal<Event> pauseClick = new Signal<>();
    private int actionState;

    public RadarPlayButton(Context context) {
        this(context, null);
    }

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> onClick());
        setActionState(0);
    }

    private void onClick() {
        // The state is flipped before dispatching, so a listener that reads the button already
        // sees the new icon; for example, a click in state 0 shows pause, then tells playClick.
        if (actionState == 0) {
            setActionState(1);
            playClick.dispatch(null);
        } else {
            setActionState(0);
            pauseClick.dispatch(null);
        }
    }

    public void setActionState(int state) {
        actionState = state;
        // Uses the platform's built-in media drawables: any state other than 0 shows the pause
        // icon.
        setImageResource(state == 0 ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
    }
}
