/*
 * Immutable pair; duration takes Toast constants such as Toast.LENGTH_SHORT.
 */
package yo.host.ui.landscape.livedata.actionmode;

/** A toast: its text and Toast duration. */
public class ErrorMessage {
    public final String text;
    public final int duration;

    public ErrorMessage(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
