/*
 * Holds two LanternsPart children and, while attached, listens to the landscape's wind model so
 * that every wind change refreshes each lantern pair. The landscape must be a NewYearLandscape,
 * because getWindModel casts to it.
 */
package yo.lib.gl.newyear;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * The things hanging over the street, the lanterns, which the wind of the landscape swings: the
 * angle grows with the wind speed up to MAX_ANGLE at 15 m/s and more.
 */
public class WindPart extends LandscapePart {
	public static final float MAX_ANGLE = (float) Math.toRadians(30);
	private EventListener<Event> onWindChange = (e) -> refresh();

	public WindPart() {
		add(new LanternsPart(225, "lantern1"));
		add(new LanternsPart(225, "lantern2"));
	}

	@Override
	protected void doAttach() {
		getWindModel().onChange.add(onWindChange);
		refresh();
	}

	@Override
	protected void doDetach() {
		getWindModel().onChange.remove(onWindChange);
	}

	/**
	 * Radians, positive when the wind blows to the right.
	 */
	public float getAngle() {
		float speed = getWindModel().getSpeed();
		// The speed is divided by 15 and clamped to -1..1: at 6 the factor is 0.4, giving 12
		// degrees; at -20 it clamps to -1, giving -30 degrees.
		return Math.max(-1, Math.min(1, speed / 15)) * MAX_ANGLE;
	}

	private DynamicWindModel getWindModel() {
		return ((NewYearLandscape) myLandscape).getWindModel();
	}

	private void refresh() {
		for (int i = 0; i < myChildren.size(); i++) {
			if (myChildren.get(i) instanceof LanternsPart) ((LanternsPart) myChildren.get(i)).refresh();
		}
	}
}
