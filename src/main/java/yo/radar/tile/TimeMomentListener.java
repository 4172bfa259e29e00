/*
 * Two callbacks for playback, where index is the shown moment's position among count moments.
 */
package yo.radar.tile;

/**
 * Told when playback starts and which moment (index of count) is shown.
 */
public interface TimeMomentListener {
    void onPlay();

    void onMomentSelected(TimeMoment moment, int count, int index);
}
