/*
 * Colours the terminal's body and lit windows for a distance of 250. It repaints when attached and
 * whenever the stage light changes.
 */
package yo.lib.gl.airport;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The terminal building: its windows are lit whenever it is dark, the airport never sleeps.
 */
class TerminalPart extends LandscapePart {
    public TerminalPart() {
        super("terminal_mc");
        myDistance = 250;
    }

    @Override
    protected void doAttach() {
        // Paints the current light at once, since no light change may arrive soon.
        update();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Other stage changes leave the colours as they are.
        if (delta.all || delta.light) update();
    }

    private void update() {
        // Before the display object exists there is nothing to colour.
        if (getDob() == null) return;
        setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), myDistance);
        DisplayObject light = getContentContainer().getChildByName("light_mc");
        boolean dark = stageModel.light.isDarkForHuman();
        light.setVisible(dark);
        // The lit colour is applied only while the windows are shown.
        if (dark) setDistanceColorTransform(light, myDistance, "light");
    }
}
