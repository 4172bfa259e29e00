/*
 * Mutable holder for one string, which stays null until set.
 */
package yo.host.ui;

public final class TextHolder {
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
