/*
 * Gives a Moroz a burst of gifts. launchGifts places up to five gift sprites at bag height with
 * random speeds. Each tick then moves them under gravity until they reach his feet at y 0, fades
 * them out over FADE_MS and removes them.
 */
package yo.lib.gl.town.man.moroz;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Man;

/**
 * Ded Moroz or Santa Claus: a man who throws gifts out of his bag. The gifts fly up, fall to his
 * feet and fade away. Gift positions are in the units of his symbol.
 */
public class Moroz extends Man {
	private static final int GIFT_COUNT = 5;
	private static final float BAG_Y = -60;
	private static final float GRAVITY = 0.001f;
	private static final float FADE_MS = 1000;
	private final ArrayList<Gift> myGifts = new ArrayList<>();

	private static class Gift {
		DisplayObject dob;
		float vx;
		float vy;
		float fadeMs = -1;
	}

	public Moroz(CreatureContext context) {
		super(context);
		canBeBig = false;
	}

	public void launchGifts() {
		for (int i = 0; i < GIFT_COUNT; i++) {
			DisplayObject dob = myStreetLife.getActorsSpriteTree().buildDob("Gift");
			// Without a "Gift" sprite the launch stops, and gifts already made are kept.
			if (dob == null) return;
			Gift gift = new Gift();
			gift.dob = dob;
			gift.vx = RandomUtil.range(-0.15f, 0.15f);
			// Negative vy means upward. With vy -0.3 and gravity 0.001 per ms, a gift rises for
			// about 300 ms, roughly 45 units above the bag, before it falls.
			gift.vy = RandomUtil.range(-0.45f, -0.3f);
			dob.setY(BAG_Y);
			getContainer().addChild(dob);
			myGifts.add(gift);
		}
	}

	@Override
	public void tick(float deltaMs) {
		super.tick(deltaMs);
		// The base tick may dispose him, and after that the gifts are left alone.
		if (isDisposed()) return;
		// Walking the list backwards lets remove(i) drop a gift without skipping the next one.
		for (int i = myGifts.size() - 1; i >= 0; i--) {
			Gift gift = myGifts.get(i);
			DisplayObject dob = gift.dob;
			// A fadeMs of -1 marks a gift that is still in flight.
			if (gift.fadeMs == -1) {
				gift.vy += GRAVITY * deltaMs;
				dob.setX(dob.getX() + gift.vx * deltaMs);
				dob.setY(dob.getY() + gift.vy * deltaMs);
				// Landed at his feet.
				if (dob.getY() >= 0 && gift.vy > 0) {
					dob.setY(0);
					gift.fadeMs = FADE_MS;
				}
				continue;
			}
			gift.fadeMs -= deltaMs;
			dob.setAlpha(Math.max(0, gift.fadeMs / FADE_MS));
			if (gift.fadeMs <= 0) {
				getContainer().removeChild(dob);
				myGifts.remove(i);
			}
		}
	}
}
