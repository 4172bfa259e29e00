/*
 * Hangs off a LandscapeView rather than the sky. init must be called once the view has its sky
 * part; it subscribes to the sky model so every change lays out the glow again, and disposing
 * unsubscribes. doLayout converts the sun's point to global coordinates and asks the view how much
 * of the sun shines through there. It then sizes, places and fades the glow.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;
import rs.lib.texture.ColorQuad;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The glow of the sun over the landscape, in front of the land: as bright as much of the sun
 * shines through the land's skyline, gone behind clouds and below the horizon.
 */
public class SunGlowBox extends Actor {
	private static final float GLOW_DIAMETERS = 6;
	private static final float MAX_ALPHA = 0.5f;
	private final LandscapeView myView;
	private final ColorQuad myGlow = new ColorQuad();
	private final Point2 myPoint = new Point2();
	private SkyModel mySkyModel;

	private final EventListener<Event> onSkyChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

	public SunGlowBox(LandscapeView view) {
		myView = view;
		name = "sunGlow";
		myGlow.name = "glow";
		myGlow.setVisible(false);
		addChild(myGlow);
	}

	public void init() {
		// Without a sky part nothing is subscribed, and doLayout keeps the glow hidden because it
		// has no model.
		if (myView.getSkyPart() == null) return;
		mySkyModel = myView.getSkyModel();
		mySkyModel.onChange.add(onSkyChange);
		invalidate();
	}

	@Override
	protected void doDispose() {
		if (mySkyModel != null) {
			mySkyModel.onChange.remove(onSkyChange);
			mySkyModel = null;
		}
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		SkyModel model = mySkyModel;
		if (model == null || !model.isSunVisible() || !model.isSunObserved()) {
			myGlow.setVisible(false);
			return;
		}
		Point2 p = model.getSunPointInsideStage(myPoint);
		if (p == null) {
			myGlow.setVisible(false);
			return;
		}
		// The sun point plus the model's x and y gives the place used both for the glow and for
		// the global lookup.
		float x = model.getX() + p.getX();
		float y = model.getY() + p.getY();
		// Example: a diameter of 20 at scale 1.5 gives a 180 px glow, and 45 is passed to the
		// shine-through lookup.
		float d = model.getSunDiameter() * model.getScale() * GLOW_DIAMETERS;
		Point2 global = localToGlobal(new Point2(x, y));
		float level = myView.getSunShineThroughLevel(global.getX(), global.getY(), d / 4);
		float clouds = model.stageModel.getWeather().sky.getOvercastTransitionPhase();
		// At most half alpha; for example, a level of 0.8 and an overcast phase of 0.25 give 0.5 *
		// 0.8 * 0.75 = 0.3.
		float alpha = MAX_ALPHA * level * (1 - clouds);
		myGlow.setVisible(alpha > 0.01f);
		myGlow.setSize(d, d);
		myGlow.setX(x - d / 2);
		myGlow.setY(y - d / 2);
		myGlow.setColor(model.getSunColor());
		myGlow.setAlpha(alpha);
	}
}
