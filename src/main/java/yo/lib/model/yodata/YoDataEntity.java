/*
 * Base of the weather parts, tracking whether a node was read and any error id. reflectJson clears
 * first, and subclasses call it before reading their own keys, so every read starts blank; a null
 * node leaves the part unread. This isProvided needs a read, while YoNumber, YoDate and Visibility
 * override it with their own value checks.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A part of the weather read from the server's JSON. The server may send an error id instead of
 * the data ({"error": "id"}); a part is provided when it was read and carries no error.
 */
public class YoDataEntity {
	public String error;
	private boolean myIsRead;

	public void clear() {
		error = null;
		myIsRead = false;
	}

	public void setDataEntity(YoDataEntity e) {
		error = e.error;
		myIsRead = e.myIsRead;
	}

	public boolean isProvided() {
		return myIsRead && error == null;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		myIsRead = true;
		error = JsonUtil.getString(json, "error");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (error != null) JsonUtil.putString(json, "error", error);
		return json;
	}
}
