/*
 * Holds the settings shared by all widgets (theme, colors, background alpha, icon set, font and
 * corners) and the per-widget configs, kept both as a list and by widget id. readJson loads from a
 * JSON object and writeJson saves to one, with each widget stored in the "widget" array through
 * WidgetConfig. Changes to the widget list set a dirty flag through markChanged. notifyIfChanged
 * later dispatches changeSignal once and clears the flag, so several edits give one notification.
 */
package yo.widget;

import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

public class WidgetState implements Cloneable {
    public int backgroundColor = -16639698;

    public boolean boldFont;

    public Signal changeSignal = new Signal();

    private boolean dirty = false;

    private String iconSet = null;

    public boolean roundedCorners = true;

    boolean showControls = true;

    public int textColor = -1;

    public int theme = 1;

    /**
     * Becomes true the first time addWidget runs and is kept in JSON.
     */
    private boolean wasCreated = false;

    private ArrayList<WidgetConfig> widgets = new ArrayList();

    /**
     * Mirrors widgets by id; addWidget and removeWidget update both so they stay in step.
     */
    private SparseArray<WidgetConfig> widgetsById = new SparseArray();

    private float backgroundAlpha = 0.4f;

    public void readJson(JSONObject json) throws JSONException {
        if (json != null) {
            // Text and background colors are read only when a theme is stored.
            if (json.has("theme")) {
                this.theme = JsonUtil.getInt(json, "theme", 1);
                this.textColor = JsonUtil.getInt(json, "textColor");
                this.backgroundColor = JsonUtil.getInt(json, "backgroundColor");
            }
            this.wasCreated = JsonUtil.getBoolean(json, "wasCreated", false);
            // Reset first, so JSON without backgroundAlpha gives 0.4 rather than the previous
            // value.
            this.backgroundAlpha = 0.4f;
            if (json.has("backgroundAlpha")) {
                this.backgroundAlpha = JsonUtil.getFloat(json, "backgroundAlpha", 0.4f);
            }
            if (json.has("iconSet")) {
                this.iconSet = JsonUtil.getString(json, "iconSet", "shape");
            }
            if (json.has("showControls")) {
                this.showControls = JsonUtil.getBoolean(json, "showControls", true);
            }
            this.boldFont = JsonUtil.getBoolean(json, "boldFont", false);
            JSONArray jsonArray = JsonUtil.getJsonArray(json, "widget");
            if (jsonArray != null) {
                // Configs are appended, so reading into a non-empty state adds to it. A repeated
                // id keeps both list entries, but only the last one stays in the id map.
                for (int i = 0; i < jsonArray.length(); i++) {
                    WidgetConfig widget = WidgetConfig.fromJson(jsonArray.getJSONObject(i));
                    this.widgetsById.put(widget.id, widget);
                    this.widgets.add(widget);
                }
                // roundedCorners is read, and changeSignal fires, only when the widget array is
                // present.
                if (json.has("roundedCorners")) {
                    this.roundedCorners = JsonUtil.getBoolean(json, "roundedCorners", true);
                }
                this.changeSignal.dispatch(null);
            }
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        JsonUtil.putInt(json, "theme", this.theme);
        JsonUtil.putInt(json, "textColor", this.textColor);
        JsonUtil.putInt(json, "backgroundColor", this.backgroundColor);
        JsonUtil.putBoolean(json, "wasCreated", this.wasCreated);
        JsonUtil.setDouble(json, "backgroundAlpha", (double) this.backgroundAlpha);
        // The raw iconSet is saved, not the "shape" fallback that getIconSet returns.
        JsonUtil.putString(json, "iconSet", this.iconSet);
        JsonUtil.putBoolean(json, "showControls", this.showControls);
        JsonUtil.putBoolean(json, "roundedCorners", this.roundedCorners);
        JsonUtil.putBoolean(json, "boldFont", this.boldFont);
        JSONArray jsonArray = new JSONArray();
        json.put("widget", jsonArray);
        int size = this.widgets.size();
        for (int i = 0; i < size; i++) {
            WidgetConfig widgetConfig = (WidgetConfig) this.widgets.get(i);
            JSONObject jSONObject = new JSONObject();
            widgetConfig.toJson(jSONObject);
            jsonArray.put(jSONObject);
        }
    }

    public WidgetConfig getWidget(int widgetId) {
        return (WidgetConfig) this.widgetsById.get(widgetId);
    }

    public void addWidget(WidgetConfig widget) {
        this.widgets.add(widget);
        this.widgetsById.put(widget.id, widget);
        this.wasCreated = true;
        markChanged();
    }

    /**
     * An unknown id removes nothing but still marks the state changed.
     */
    public void removeWidget(int widgetId) {
        WidgetConfig widget = (WidgetConfig) this.widgetsById.get(widgetId);
        this.widgets.remove(widget);
        this.widgetsById.remove(widgetId);
        markChanged();
    }

    /**
     * Returns the live list. Changes should go through addWidget and removeWidget so the id map
     * stays in step.
     */
    public ArrayList<WidgetConfig> getWidgets() {
        return this.widgets;
    }

    public boolean hasWidgets() {
        return !this.widgets.isEmpty();
    }

    /**
     * Neither this setter nor setIconSet marks the state changed.
     */
    public void setBackgroundAlpha(float alpha) {
        if (this.backgroundAlpha != alpha) {
            this.backgroundAlpha = alpha;
        }
    }

    public float getBackgroundAlpha() {
        return this.backgroundAlpha;
    }

    public String getIconSet() {
        if (this.iconSet == null) {
            return "shape";
        }
        return this.iconSet;
    }

    public boolean hasIconSet() {
        return this.iconSet != null;
    }

    public void setIconSet(String set) {
        if (!Utils.areEqual(this.iconSet, set)) {
            this.iconSet = set;
        }
    }

    public void markChanged() {
        this.dirty = true;
    }

    public void notifyIfChanged() {
        if (this.dirty) {
            this.dirty = false;
            this.changeSignal.dispatch(null);
        }
    }

    @Override
    public Object clone() {
        WidgetState widgetState = new WidgetState();
        // The new state gets its own list and id map and a fresh changeSignal, but shares the
        // WidgetConfig objects with this one.
        widgetState.widgets = (ArrayList) this.widgets.clone();
        widgetState.widgetsById = this.widgetsById.clone();
        widgetState.backgroundAlpha = this.backgroundAlpha;
        widgetState.iconSet = this.iconSet;
        widgetState.wasCreated = this.wasCreated;
        widgetState.dirty = this.dirty;
        widgetState.showControls = this.showControls;
        widgetState.textColor = this.textColor;
        widgetState.backgroundColor = this.backgroundColor;
        widgetState.theme = this.theme;
        widgetState.roundedCorners = this.roundedCorners;
        widgetState.boldFont = this.boldFont;
        return widgetState;
    }
}
