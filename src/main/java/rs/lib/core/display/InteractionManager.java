/*
 * Ties hit testing to a stage through StageHolder; subclasses decide how the display tree is
 * searched for the container under a stage point.
 */
package rs.lib.core.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.display.StageHolder;

/**
 * Finds the object of the stage under a point. Hit tests run top down: later children are drawn
 * over earlier ones, so they are asked first.
 */
public abstract class InteractionManager extends StageHolder {

    public InteractionManager(Stage stage) {
        super(stage);
    }

    /**
     * The topmost interactive container whose hit area holds the stage point (x, y), or null.
     */
    public abstract DisplayObjectContainer hitTest(float x, float y);
}
