/*
 * Callback from a sky eraser fragment to its host when the user accepts a step, passing the step
 * number.
 */
package yo.skyeraser.ui.base;

/**
 * The host of the sky eraser fragments, told when the user accepts an editing step (1 crop,
 * 2 horizon level, 3 sky erasing, 5 properties, 10 rotation).
 */
public interface AcceptListener {
    void onAccept(int step);
}
