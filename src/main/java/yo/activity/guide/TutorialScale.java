/*
 * Returns 0.5 on phones and 0.75 on tablets, reading DeviceConfig.tabletLayout at each call.
 */
package yo.activity.guide;

import rs.lib.DeviceConfig;

/**
 * Scale of the tutorial art (finger, swipe arrow), applied on top of the stage's density scale.
 * The art is drawn at twice its phone size, and shown half as large again on tablets (the same
 * rule as the egg hunt widget's art).
 */
public class TutorialScale {
	public static float getScale() {
		return DeviceConfig.tabletLayout ? 0.5f * 1.5f : 0.5f;
	}
}
