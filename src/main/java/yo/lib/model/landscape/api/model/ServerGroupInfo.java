/*
 * Gson fills these fields from the server json; only is_premium has a json name that differs from
 * its field.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A showcase group and its landscapes.
 */
public class ServerGroupInfo {
	public long id;
	public String name;
	@SerializedName("is_premium")
	public boolean isPremium;
	public List<ServerLandscapeInfo> landscapes;
}
