/*
 * Implemented by skins that change their look while their control is held down.
 */
package rs.lib.gl.control;

/**
 * A skin that shows whether its control is pressed.
 */
public interface PressableSkin {
	void setPressed(boolean value);
}
