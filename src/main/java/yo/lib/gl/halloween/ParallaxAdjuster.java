/*
 * Adds extra vertical shift for points below a fixed screen line, on top of the base projection.
 * It listens to the landscape view's parallax changes and re-dispatches them as its own onChange,
 * so its users refresh. dispose removes that listener.
 */
package yo.lib.gl.halloween;

import rs.lib.Projector;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.FloatFormat;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;

public class ParallaxAdjuster extends Projector {
	private LandscapeView landscapeView;
	private final EventListener<Event> parallaxListener = event -> onParallaxChanged(event);
	
	public ParallaxAdjuster(LandscapeView landscapeView) {
		super();
		this.landscapeView = landscapeView;
		landscapeView.onParallaxChange.add(parallaxListener);
		
	}

	@Override
	public void dispose() {
		this.landscapeView.onParallaxChange.remove(this.parallaxListener);
	}

	private void onParallaxChanged(Event event) {
		this.onChange.dispatch(null);
	}


	@Override
	public float shiftAt(float x, float y) {
		float shift = super.shiftAt(x, y);
		float vectorScale = landscapeView.getVectorScale();
		float  parallaxShiftStartY = 975.0f * vectorScale;
		// At or above 975 scaled units, only the base shift applies.
		if(y <= parallaxShiftStartY) {
			return shift;
		}
		// below the start line the shift grows with the distance mapped from y
		float  parallaxShiftEndY = vectorScale * 1095.0f;
		float  parallaxShiftMinDistance = 220;
		float  parallaxShiftMaxDistance = 275;
		// The band between 975 and 1095 (scaled) is mapped onto land distances between 220 and
		// 275.
		float distance = FloatFormat.mapRange(y, parallaxShiftStartY, parallaxShiftEndY, parallaxShiftMinDistance, parallaxShiftMaxDistance);
		LandPart land = landscapeView.getLand();
		float  oldShift = land.projectShiftAtDistance(parallaxShiftMinDistance).getY();
		float  newShift = land.projectShiftAtDistance(distance).getY();
		// Subtracting the shift at distance 220 makes the added term zero when the distance is
		// 220, so only the change in parallax beyond it is added.
		return shift + (newShift - oldShift);
	}

}
