/*
 * Hangs pennants on a country flag part and makes them swing. start() builds a container of two
 * rows of pennants running from the flag's height to the flagpole height, adds it to the part's
 * content and subscribes to the stage ticker. On each tick every pennant turns by a sine of one
 * shared clock. stop() unsubscribes and disposes the container, so it must follow start().
 */
package yo.lib.gl.town.landmarks;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.effect.Flag;
import rs.lib.texture.ColorQuad;

/**
 * Festive bunting for the flag's notable date: two strings of pennants run from the top of the
 * flagpole down to the ground on both sides, and flutter faster in stronger wind.
 */
public class NotableDateDecor {
	private static final int[] COLORS = {0xD52B1E, 0xFFFFFF, 0x0039A6, 0xFFD100};
	private static final int PENNANT_COUNT = 8;
	private CountryFlagPart myPart;
	private DisplayObjectContainer myContainer;
	private float myTime = 0;

	private final EventListener<Event> onTick = (event) -> {
		tick(myPart.getStageModel().ticker.delta);
	};

	public NotableDateDecor(CountryFlagPart part) {
		myPart = part;
	}

	public void start() {
		Flag flag = myPart.getFlag();
		float vectorScale = myPart.getVectorScale();
		myContainer = new DisplayObjectContainer();
		myContainer.name = "notableDateDecor";
		float x = flag.getX();
		float y1 = myPart.getFlagY();
		float y2 = myPart.getFlagpoleHeight();
		float spread = 60 * vectorScale;
		for (int side = -1; side <= 1; side += 2) {
			for (int i = 0; i < PENNANT_COUNT; i++) {
				// k runs from 1/9 to 8/9 across the eight pennants, so none sits at an end:
				// pennant 0 is one ninth of the way down in height and one ninth of spread out.
				float k = (i + 1f) / (PENNANT_COUNT + 1);
				ColorQuad pennant = new ColorQuad();
				pennant.setSize(6 * vectorScale, 8 * vectorScale);
				// The four colours repeat every four pennants.
				pennant.setColor(COLORS[i % COLORS.length]);
				pennant.setX(x + side * spread * k);
				pennant.setY(y1 + (y2 - y1) * k);
				myContainer.addChild(pennant);
			}
		}
		myPart.getContentContainer().addChild(myContainer);
		myPart.getStageModel().ticker.onTick.add(onTick);
	}

	public void stop() {
		myPart.getStageModel().ticker.onTick.remove(onTick);
		if (myContainer.parent != null) myContainer.parent.removeChild(myContainer);
		myContainer.dispose();
		myContainer = null;
	}

	private void tick(long dt) {
		float wind = myPart.getStageModel().getWindSpeed2d();
		if (Float.isNaN(wind)) wind = 0;
		// Wind speeds the clock: a speed of 10 gives 1 + 10/5 = 3 times the ticker rate, and NaN
		// wind counts as still.
		myTime += dt / 1000f * (1 + Math.abs(wind) / 5);
		for (int i = 0; i < myContainer.getChildren().size(); i++) {
			// Adding the child index shifts each pennant's phase, so neighbours swing out of step,
			// by at most 0.3 either way.
			myContainer.getChildAt(i).setRotation((float) Math.sin(myTime * 4 + i) * 0.3f);
		}
	}
}
