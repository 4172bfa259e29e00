/*
 * Keeps the authority in a static field, so setAuthority must run before any instance uri is
 * built.
 */
package yo.alarm.lib.provider;

/**
 * The authority the alarm instance uris are built on. The uris make the alarm intents of two
 * instances differ, so their pending intents do not replace each other.
 */
public class AlarmProviderConfig {
	private static String authority;

	public static void setAuthority(String value) {
		authority = value;
	}

	public static String getAuthority() {
		return authority;
	}
}
