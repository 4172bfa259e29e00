/*
 * Holds one widget's settings (system widget id, provider type, shown location and display flags)
 * and converts them to and from a JSON object. WidgetState keeps a list of these and saves each
 * one through toJson and fromJson. WidgetHost creates new configs and edits locationId and the
 * flags once configuration finishes. Both ids default to -1, and WidgetHost treats a providerId of
 * -1 as having no provider.
 */
package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WidgetConfig implements Cloneable {
    @Deprecated
    public boolean boldFont;

    public int id = -1;

    public String locationId;

    public int providerId = -1;

    /**
     * Private, unlike the other flags, so it is read and written only through isShowControls and
     * setShowControls.
     */
    private boolean showControls = true;

    @Deprecated
    public boolean showLocation = true;

    /**
     * Only clone copies scale. toJson and fromJson leave it out, so it comes back as 0 after a
     * save and reload.
     */
    public float scale;

    public WidgetConfig(int widgetId, int providerId, String locationId) {
        this.id = widgetId;
        this.providerId = providerId;
        this.locationId = locationId;
    }

    /**
     * A missing showControls defaults to false for provider 3 only. The null-json check comes
     * after the reads, so a null json yields whatever defaults JsonUtil returns.
     */
    public static WidgetConfig fromJson(JSONObject json) {
        int id = JsonUtil.getInt(json, "id");
        int providerId = JsonUtil.getInt(json, "providerId");
        String locationId = JsonUtil.getString(json, "locationId");
        boolean showControls = JsonUtil.getBoolean(json, "showControls", 3 != providerId);
        boolean showLocation = JsonUtil.getBoolean(json, "showLocation", true);
        boolean boldFont = JsonUtil.getBoolean(json, "boldFont", false);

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
        // The id is stored as text, so 7 is written as "7", while providerId is stored as a
        // number.
        JsonUtil.putString(json, "id", "" + this.id);
        JsonUtil.putInt(json, "providerId", this.providerId);
        JsonUtil.putString(json, "locationId", this.locationId);
        JsonUtil.putBoolean(json, "showControls", this.showControls);
        JsonUtil.putBoolean(json, "showLocation", this.showLocation);
        JsonUtil.putBoolean(json, "boldFont", this.boldFont);
    }

    @Override
    public String toString() {
        // Leaves out the display flags and scale.
        return "id=" + this.id + ", " + "providerId=" + this.providerId + ", " + "locationId=" + this.locationId;
    }

    @Override
    public Object clone() {
        // Builds the copy field by field, so scale is carried over as well. The copy refers to the
        // same locationId String.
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
