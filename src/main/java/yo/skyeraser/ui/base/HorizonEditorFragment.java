/*
 * Is a PreviewFragment2 built with the tag "HorizonEditorFragment" and nothing added.
 */
package yo.skyeraser.ui.base;

public class HorizonEditorFragment extends PreviewFragment2 {
    public HorizonEditorFragment() {
        super("HorizonEditorFragment");
    }
}
