/*
 * The two methods mirror each other, using the same three keys, so a JSONObject written by
 * toJson() reads back into an equal set of fields.
 */
package rs.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a LibException's id, message and detail in a JSONObject and reads them back.
 */
public final class LibExceptionJson {
    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DETAIL = "detail";

    private LibExceptionJson() {
    }

    public static LibException fromJson(JSONObject json) {
        // A missing id becomes "error", and a missing message or detail becomes null.
        return new LibException(json.optString(KEY_ID, "error"), json.optString(KEY_MESSAGE, null), json.optString(KEY_DETAIL, null));
    }

    public static void toJson(LibException error, JSONObject json) {
        try {
            json.put(KEY_ID, error.getErrorId());
            json.put(KEY_MESSAGE, error.getErrorMessage());
            // In org.json, put() with a null value removes the key, so a null field is read back
            // as null.
            json.put(KEY_DETAIL, error.getInternalDetail());
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
