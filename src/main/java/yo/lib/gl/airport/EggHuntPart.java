/*
 * On attach, creates an EggActor for egg index 3 of the stage's egg hunt and places it inside the
 * terminal clip. On detach, removes the actor and drops it.
 */
package yo.lib.gl.airport;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Hides egg 3 of the hunt behind the terminal at vector point (120, 40) of the terminal.
 */
class EggHuntPart extends LandscapePart {
    private static final int EGG_INDEX = 3;
    private EggActor myEggActor;

    @Override
    protected void doAttach() {
        // The cast and the later calls need a terminal_mc container in the content.
        DisplayObjectContainer terminal = (DisplayObjectContainer) getContentContainer().getChildByName("terminal_mc");
        myEggActor = new EggActor(stageModel.eggHuntModel.getEgg(EGG_INDEX), getLandscapeView());
        myEggActor.setLandscapeVectorCoordinates(terminal, 120f, 40f);
        // Drawn at 0.65 of the landscape's vector scale.
        myEggActor.setScale(getVectorScale() * 0.65f);
        // The same distance as TerminalPart, so the egg is coloured like the building it sits in.
        myEggActor.distance = 250;
        // Index 0 puts the egg under the terminal's other children, so the building covers it.
        terminal.addChildAt(myEggActor, 0);
    }

    @Override
    protected void doDetach() {
        // The actor may already be out of the display tree.
        if (myEggActor.parent != null) myEggActor.parent.removeChild(myEggActor);
        myEggActor = null;
    }
}
