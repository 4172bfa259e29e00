/*
 * Lets a fragment open another editing step by number, or end editing with or without a result
 * code.
 */
package yo.skyeraser.ui.base;

/**
 * The host activity of the sky eraser: opens an editing step or finishes with a result code.
 */
public interface FlagStore {
    void openStep(int step);

    void finishEditing();

    void finishWithResult();

    void finishWithCode(int resultCode);
}
