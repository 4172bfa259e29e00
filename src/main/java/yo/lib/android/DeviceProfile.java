/*
 * Produces one integer per device. It is chosen from a table keyed by Build.MODEL, and for a few
 * entries also by Build.MANUFACTURER, or computed from screen density when the model is not
 * listed. The lazily created singleton computes it once in its constructor, so the value is fixed
 * for the process. isKnownDevice reports whether the matching entry is one of those flagged as
 * known.
 */
package yo.lib.android;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import rs.lib.util2.ActivityLauncher;
import rs.lib.SystemContext;

public class DeviceProfile {
	private static DeviceProfile instance;
	private int value = -1;
	private int initialValue = -1;
	private boolean knownDevice = false;

	private DeviceProfile () {
		computeValue();
	}

	public int getValue () {
		return value;
	}

	private int computeValue () {
		// -1 means no table entry matched and selects the density fallback; only some entries set
		// knownDevice, so an unflagged match still reports false.
		int value = -1;
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		boolean knownDevice = false;
		
		// HTC
		if ("HTC Incredible S".equals(model)) {
			// The checks are independent ifs, not an else chain, so when several entries match,
			// the last one wins.
			value = 80 - 2;
			knownDevice = true;
		}
		
		if ("HTC One X".equals(model)) {
			value = 100 + 10;
			knownDevice = true;
		}
		
		if ("HTC One_M8".equals(model)) {
			value = 250 + 60;
			knownDevice = true;
		}

		if ("ME173X".equals(model)) {
			value = 100 + 30;
		}
				
		if ("SPH-M820-BST".equals(model)) {
			value = 60 + 20;
			knownDevice = true;
		}
		
		if ("SPH-L720".equals(model)) {
			value = 120 + 50;
			knownDevice = true;
		}
		
		if ("SM-A510".equals(model)) {
			value = 270;
		}
		if ("SM-G930F".equals(model)) {
			value = 460;
		}
		if ("SM-P601".equals(model)) {
			value = 60;
		}
		
		if ("SM-N900".equals(model) || "SM-N900A".equals(model)) {
			value = 400;
		}
		
		if ("SM-N910F".equals(model)) {
			value = 520;
		}
		if ("SM-N9005".equals(model)) {
			value = 320;
		}
		
		if ("SM-S890L".equals(model)) {
			value = 130;
		}
		
		if ("SM-T705".equals(model)) {
			value = 175;
		}
		
		if ("C5170".equals(model) || "C5155".equals(model)) {
			value = 66;
		}
		
		if ("\u04216603".equals(model)) {
			value = 340;
		}
		
		// equalsIgnoreCase entries match regardless of letter case, unlike the equals checks.
		if ("GT-I9190".equalsIgnoreCase(model)) {
			value = 150;
		}
		
		// Any model containing this substring matches, so a model that is this text followed by
		// one more digit gets 210.
		if (model.indexOf("GT-I930") != -1) { // any GT-I930x model
			value = 210;
		}
		
		if ("GT-I9505".equalsIgnoreCase(model)) {
			value = 290;
		}
		
		if ("GT-N7000".equalsIgnoreCase(model)) {
			value = 200;
		}
		
		if ("GT-N7100".equalsIgnoreCase(model)) {
			value = 170;
		}
		
		if ("IQ238".equals(model)) {
			value = 60 + 30;
			knownDevice = true;
		}
		
		if ("M1".equals(model) && "HT".equals(manufacturer)) {
			value = 60 + 30;
		}
		
		if ("ALCATEL ONE TOUCH 7047D".equals(model) && "TCT".equals(manufacturer)) {
			value = 100;
		}
		
		if ("Philips W3500".equals(model) && "Philips".equals(manufacturer)) {
			value = 100;
		}
		
		if ("K01A".equals(model) && "asus".equals(manufacturer)) {
			value = 120;
		}
		
		if ("MT13".equals(model)) {
			value = 190;
		}
		
		// Lenovo
		if ("Lenovo K900_ROW".equalsIgnoreCase(model)) {
			value = 260;
		}
		if ("Lenovo A7000-a".equalsIgnoreCase(model)) {
			value = 200;
		}
		
		if ("A1-840FHD".equals(model)) {
			value = 190 + 95;
		}
		
		if ("D6653".equals(model)) {
			value = 105;
		}
		
		if ("D6503".equals(model)) {
			value = 420;
		}
		
		// ZTE
		if ("ZTE V807".equals(model)) {
			value = 70;
		}
		
		if ("LG-D802".equals(model)) {
			value = 400;
		}
		
		// Other devices.
		if ("7043K".equals(model)) {
			value = 100;
		}
		
		if ("M353".equals(model)) {
			value = 200;
		}

		// An exact match of this name gets 470, and any other model starting with "Pixel" gets
		// 400; both are flagged known.
		if (model.equals("Pixel XL")) {
			value = 470;
			knownDevice = true;
		} else if (model.equals("Pixel") || model.startsWith("Pixel")) {
			value = 400;
			knownDevice = true;
		}

		// Emulator
		if ("Android SDK built for x86".equals(model)) {
			value = 400;
			knownDevice = true;
		}
		
		if ("Nexus 5".equals(model)) {
			value = 460;
		}
		
		// The fallback takes half of densityDpi, truncated to int, and adds the navigation bar
		// height when a bar is present: densityDpi 420 gives 210, and a bar height of 126 brings
		// it to 336. It reads the context from SystemContext, which must be set before the first
		// getInstance call.
		if (value == -1) {
			Context context = SystemContext.getInstance().getContext();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			value = (int)(0.5f * dm.densityDpi);
			// Devices with a navigation bar get the bar height added.
			if (ActivityLauncher.hasNavigationBar(context)) {
				value += ActivityLauncher.getNavigationBarHeight(context);
			}
		}
		// The result is stored in the fields; the constructor ignores the return value.
		this.value = value;
		this.initialValue = value;
		this.knownDevice = knownDevice;
		return value;
	}

	public boolean isKnownDevice () {
		return knownDevice;
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the value is computed
	 * inside the constructor while holding this lock.
	 */
	public synchronized static DeviceProfile getInstance () {
		if (instance == null) {
			instance = new DeviceProfile();
		}
		return instance;
	}
}
