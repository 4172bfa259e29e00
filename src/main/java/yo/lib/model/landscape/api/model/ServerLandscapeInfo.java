/*
 * Read by Gson from a group's landscapes list. isPremium is boxed so that an absent or null
 * is_premium stays null instead of becoming false.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One landscape of a showcase group, as the landscape server describes it. isPremium is null when
 * the landscape follows its group.
 */
public class ServerLandscapeInfo {
	public int id;
	public String name;
	@SerializedName("is_premium")
	public Boolean isPremium;
	public int downloads;
	/**
	 * Ids of the extra views, sorted (callers search it with Arrays.binarySearch).
	 */
	public String[] views;
}
