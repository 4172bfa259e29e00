/*
 * Adds nothing to PreviewFragment2 except the name string it passes to the base constructor.
 */
package yo.skyeraser.ui.base;

public class HorizonFragment extends PreviewFragment2 {
    public HorizonFragment() {
        super("HorizonFragment");
    }
}
