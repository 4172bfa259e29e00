package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonHelper;

/**
 * Per-widget settings persisted inside WidgetState. An id or providerId of -1 means unset.
 */
public class WidgetConfig implements Cloneable {
    @Deprecated
    public boolean boldFont;

    public int id = -1;

    public String locationId;

    public int providerId = -1;

    private boolean showControls = true;

    @Deprecated
    public boolean showLocation = true;

    public float scale;

    public WidgetConfig(int widgetId, int providerId, String locationId) {
        this.id = widgetId;
        this.providerId = providerId;
        this.locationId = locationId;
    }

    /**
     * A missing showControls defaults to false for provider 3 only. The null-json check comes
     * after the reads, so a null json yields whatever defaults JsonHelper returns.
     */
    public static WidgetConfig fromJson(JSONObject json) {
        int id = JsonHelper.getInt(json, "id");
        int providerId = JsonHelper.getInt(json, "providerId");
        String locationId = JsonHelper.getString(json, "locationId");
        boolean showControls = JsonHelper.getBoolean(json, "showControls", 3 != providerId);
        boolean showLocation = JsonHelper.getBoolean(json, "showLocation", true);
        boolean boldFont = JsonHelper.getBoolean(json, "boldFont", false);

        WidgetConfig config = new WidgetConfig(id, providerId, locationId);
        if (json == null) {
            return config;
        }

        config.showControls = showControls;
        config.showLocation = showLocation;
        config.boldFont = boldFont;
        return config;
    }

    public void toJson(JSONObject json) {
        // id is written as a string but read back with getInt.
        JsonHelper.putString(json, "id", "" + this.id);
        JsonHelper.putInt(json, "providerId", this.providerId);
        JsonHelper.putString(json, "locationId", this.locationId);
        JsonHelper.putBoolean(json, "showControls", this.showControls);
        JsonHelper.putBoolean(json, "showLocation", this.showLocation);
        JsonHelper.putBoolean(json, "boldFont", this.boldFont);
    }

    @Override
    public String toString() {
        return "id=" + this.id + ", " + "providerId=" + this.providerId + ", " + "locationId=" + this.locationId;
    }

    @Override
    public Object clone() {
        WidgetConfig config = new WidgetConfig(this.id, this.providerId, this.locationId);
        config.showControls = this.showControls;
        config.showLocation = this.showLocation;
        config.boldFont = this.boldFont;
        config.scale = this.scale;
        return config;
    }

    public boolean isShowControls() {
        return this.showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }
}
