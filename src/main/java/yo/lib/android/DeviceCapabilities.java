/*
 * Process-wide flags derived from DeviceConfig on first use.
 */
package yo.lib.android;

import rs.lib.DeviceConfig;

/**
 * What the device can afford to draw, resolved once per process; scaled extras (such as the
 * wallpaper's top cover) are left out on low-end devices.
 */
public class DeviceCapabilities {
	private static DeviceCapabilities instance;

	public final boolean supportsScaling;

	private DeviceCapabilities() {
		// Read once, so a later change of DeviceConfig.isLowEnd is not seen.
		supportsScaling = !DeviceConfig.isLowEnd;
	}

	public synchronized static DeviceCapabilities get() {
		if (instance == null) {
			instance = new DeviceCapabilities();
		}
		return instance;
	}
}
