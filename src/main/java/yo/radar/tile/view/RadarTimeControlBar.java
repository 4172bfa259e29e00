/*
 * Builds the bar from its layout and gives out its time line seek bar and play button to whoever
 * wires up the radar playback. setPlayVisible hides the button with GONE, so its space is given
 * back to the rest of the bar.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import yo.app.R;

/**
 * The bar under the map: the time line and, in landscape, its own play button.
 */
public class RadarTimeControlBar extends LinearLayout {
    private final TimeLineSeekBar seekBar;
    private final RadarPlayButton playButton;

    public RadarTimeControlBar(Context context) {
        this(context, null);
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's views children of this bar, which is
        // why findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true);
        seekBar = findViewById(R.id.time_line_seek_bar);
        playButton = findViewById(R.id.play_button);
    }

    public TimeLineSeekBar getSeekBar() {
        return seekBar;
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
