/*
 * Returns a new array on each call, asking for fine and coarse location together.
 */
package yo.host;

import android.Manifest;

/**
 * The permissions asked for when the user turns on geo location.
 */
public class PermissionList {
	public static String[] getLocationPermissions() {
		return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	}
}
