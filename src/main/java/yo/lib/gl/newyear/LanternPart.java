/*
 * Shifts a lantern holder sideways on construction and restores it on dispose, and gives the
 * host's wind swing a handle on the holder's rotation through Swing. Each time the host calls
 * applyColors, the body and light are recoloured. The egg actor is built lazily, on the first
 * colour pass after an egg is assigned, and hangs inside the holder.
 */
package yo.lib.gl.newyear;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;

/**
 * One lantern of a pair, in its holder, dstep from the pair's middle. It swings on its holder; its
 * "light" is on in the dark. An egg of the hunt may hang from it.
 */
public class LanternPart {
	public final Swing swing;
	public Egg egg;
	private LanternsPart myHost;
	private DisplayObjectContainer myHolder;
	private EggActor myEggActor;
	private float myRestX;

	/**
	 * Turns the holder on its pivot.
	 */
	public static class Swing {
		private final DisplayObject myDob;

		Swing(DisplayObject dob) {
			myDob = dob;
		}

		public void setAngle(float value) {
			myDob.setRotation(value);
		}
	}

	public LanternPart(LanternsPart host, DisplayObjectContainer holder, float dstep) {
		myHost = host;
		myHolder = holder;
		// The rest x is kept so that dispose can undo the dstep shift.
		myRestX = holder.getX();
		holder.setX(myRestX + dstep);
		swing = new Swing(holder);
	}

	public void applyColors(float[] colorTransform, float[] lightColorTransform) {
		if (egg != null && myEggActor == null) {
			myEggActor = new EggActor(egg, myHost.getLandscapeView());
			myEggActor.setScale(myHost.getVectorScale() * 0.5f);
			myHolder.addChild(myEggActor);
		}
		DisplayObject body = myHolder.getChildByName("body");
		if (body != null) body.setColorTransform(colorTransform);
		DisplayObject light = myHolder.getChildByName("light");
		if (light == null) return;
		// The light is hidden in daylight and only tinted while dark, so while hidden its colour
		// transform stays as it was last set.
		boolean dark = myHost.getStageModel().light.isDarkForHuman();
		light.setVisible(dark);
		if (dark) light.setColorTransform(lightColorTransform);
	}

	public void dispose() {
		myHolder.setX(myRestX);
		myHolder.setRotation(0);
		if (myEggActor != null) {
			myEggActor.dispose();
			myEggActor = null;
		}
	}
}
