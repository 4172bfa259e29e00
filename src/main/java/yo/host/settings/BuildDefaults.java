/*
 * Static build defaults for the distribution store and a boolean flag.
 */
package yo.host.settings;

public class BuildDefaults
{
	public static HostModel.Store defaultStore = HostModel.Store.PLAY_STORE;
	public static Boolean defaultFlag = Boolean.FALSE;
}
