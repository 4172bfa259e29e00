/*
 * Drives a widget theme settings screen. It binds two color swatches that open a color picker, a
 * row of predefined theme tiles and a row of icon-set tiles, and keeps all of them in step with a
 * shared WidgetState. setDefaultConfig and setConfig must be called before init, because init
 * reads defaultConfig.theme and setMode writes into config. Clicking a theme tile runs setMode,
 * which rewrites alpha, colors and icon set in config, then redraws both tile rows from the mode
 * and selectedTheme fields and fires modeChangeListeners. Clicking an icon tile switches to mode 2
 * and fires colorChangeListeners with the set name.
 */
package yo.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import rs.lib.util2.DrawableUtils;
import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;

public class ThemeSelector {
    private final Activity activity;
    /**
     * Dispatched with the icon-set name ("shape", "color" or "colorBright") each time an icon tile
     * is clicked.
     */
    public Signal<String> colorChangeListeners = new Signal<>();
    /**
     * Dispatched with the new mode after a theme tile is clicked, once config and both tile rows
     * are updated.
     */
    public Signal<Integer> modeChangeListeners = new Signal<>();
    /**
     * Icon-set name that matters in mode 2: getThemeName returns it there, and updateIconItems
     * activates only the tile whose tag equals it.
     */
    private String selectedTheme = "shape";
    private ColorBoxTextView backgroundColorView;
    private ColorBoxTextView textColorView;
    // 0 light, 1 dark, 2 icon set picked by the user, 3 dark with bright colored icons
    private int mode = 1;
    private WidgetState defaultConfig;
    /**
     * Working state that setMode edits; defaultConfig only supplies the starting mode in init.
     */
    private WidgetState config;

    public ThemeSelector(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs the activity's layout to contain the swatch and tile ids, and defaultConfig to be set.
     * The mode is copied before the two update calls because both compute tile activation from
     * this.mode.
     */
    public void init() {
        backgroundColorView = (ColorBoxTextView)activity.findViewById(R.id.background_color);
        textColorView = (ColorBoxTextView)activity.findViewById(R.id.text_color);

        backgroundColorView.setText(Strings.get("Background color"));
        textColorView.setText(Strings.get("Text color"));

        backgroundColorView.setOnClickListener(v -> onBackgroundClick(v));
        textColorView.setOnClickListener(v -> onTextClick(v));

        mode = defaultConfig.theme;
        updatePredefinedThemes();
        updateIconItems();
    }

    private void onBackgroundClick(View v) {
        showColorPicker(v.getId());
    }

    private void onTextClick(View v) {
        showColorPicker(v.getId());
    }

    /**
     * Only color listeners are dropped; subscribers to modeChangeListeners stay attached.
     */
    public void clearListeners() {
        colorChangeListeners.clear();
    }

    /**
     * The swatch's view id doubles as the dialog id, which the color picker library reports back
     * with the chosen color so the receiver can tell the two swatches apart. OR-ing with
     * 0xff000000 forces full opacity because the alpha slider is hidden; for example, 0x66ffffff
     * becomes 0xffffffff. The activity must be a FragmentActivity for the cast to succeed.
     */
    private void showColorPicker(int viewId) {
        int color = viewId == R.id.background_color ? config.backgroundColor : config.textColor;
        com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogType(0).setShowAlphaSlider(false).setDialogId(viewId).setColor(color | 0xff000000).show((androidx.fragment.app.FragmentActivity) activity);
    }

    /**
     * Redraws the icon row at once so the matching tile shows as activated when mode is 2.
     */
    public void setSelectedTheme(String iconSet) {
        selectedTheme = iconSet;
        updateIconItems();
    }

    /**
     * Modes 0, 1 and 3 load a preset of alpha, colors and icon set into config; mode 2 leaves
     * config's colors and icon set as they are and only records the mode. The swatches are
     * repainted in every case, so they always show config's current colors. Tile rows are not
     * redrawn here, so callers follow with the update methods.
     */
    public void setMode(int mode) {
        switch(mode) {
            case 0:
                config.setBackgroundAlpha(0.6f);
                config.backgroundColor = 0xffffffff;
                config.textColor = 0xff303030;
                config.setIconSet("color");
                break;
            case 1:
                config.setBackgroundAlpha(0.4f);
                config.backgroundColor = 0xff02192e;
                config.textColor = 0xffffffff;
                config.setIconSet("shape");
                break;
            case 3:
                config.setBackgroundAlpha(0.4f);
                config.backgroundColor = 0xff02192e;
                config.textColor = 0xffffffff;
                config.setIconSet("colorBright");
                break;
        }
        backgroundColorView.setBoxColor(config.backgroundColor);
        textColorView.setBoxColor(config.textColor);
        config.theme = mode;
        this.mode = mode;
    }

    /**
     * Rebinds listeners and visuals on every call. Each child of icon_colors_items must be a
     * ViewGroup with one of the three handled ids, otherwise an Error is thrown. The tag stores
     * the set name that onIconItemClick reads back.
     */
    public void updateIconItems() {
        ViewGroup iconItems = (ViewGroup)activity.findViewById(R.id.icon_colors_items);
        for (int index = 0; index < iconItems.getChildCount(); index++) {
            ViewGroup item = (ViewGroup)iconItems.getChildAt(index);
            View contentContainer = item.findViewById(R.id.content_container);
            item.setOnFocusChangeListener((v, hasFocus) -> applyIconFocus(item, v, hasFocus));
            ImageView iconView = (ImageView)item.findViewById(R.id.icon);
            String set;
            switch (item.getId()) {
                case R.id.shape_icon_item:
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
                    set = "shape";
                    break;
                case R.id.color_icon_item:
                    contentContainer.setBackground(DrawableUtils.loadTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    set = "color";
                    break;
                case R.id.color_bright_icon_item:
                    contentContainer.setBackground(DrawableUtils.loadTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    int weatherIconRes = R.drawable.weather_icons_color_bright_large_10;
                    iconView.setImageResource(weatherIconRes);
                    set = "colorBright";
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            item.setTag(set);
            item.setOnClickListener(v -> onIconItemClick(item, v));
            // A tile is activated only in mode 2 and only when it matches selectedTheme; in mode
            // 1, for example, no icon tile is activated.
            item.setActivated((this.mode == 2) && set.equals(selectedTheme));
        }
    }

    /**
     * Mirrors focus into the tile's selected state so its drawable can show focus.
     */
    private static void applyIconFocus(ViewGroup item, View v, boolean hasFocus) {
        item.setSelected(hasFocus);
    }

    /**
     * Switching to mode 2 from another mode keeps config's current colors, since setMode(2) loads
     * no preset. The theme row is redrawn so that no tile there stays activated, because no theme
     * tile carries mode 2. The icon row is always redrawn so that the clicked tile becomes the
     * activated one.
     */
    private void onIconItemClick(ViewGroup item, View v) {
        selectedTheme = (String)item.getTag();
        if (mode != 2) {
            setMode(2);
            updatePredefinedThemes();
        }
        updateIconItems();

        colorChangeListeners.dispatch(selectedTheme);
    }

    /**
     * Every tile gets a white 5-degree preview temperature. The light tile overrides this with
     * dark gray text on a light-gray tinted background, and the dark tile tints its icon with the
     * shape color.
     */
    private void updatePredefinedThemes() {
        ViewGroup themesGroup = (ViewGroup)activity.findViewById(R.id.predefined_themes);
        for (int index = 0; index < themesGroup.getChildCount(); index++) {
            ViewGroup item = (ViewGroup)themesGroup.getChildAt(index);
            View contentContainer = item.findViewById(R.id.content_container);
            contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
            item.setOnFocusChangeListener((v, hasFocus) -> applyThemeFocus(item, v, hasFocus));
            TextView temperatureView = (TextView)item.findViewById(R.id.text);
            String previewTemp = WeatherUtil.formatTemperature(5.0f, false, true);
            temperatureView.setText(previewTemp);
            int textColor = 0xffffffff;
            temperatureView.setTextColor(textColor);
            ImageView iconView = (ImageView)item.findViewById(R.id.icon);
            int mode;
            switch (item.getId()) {
                case R.id.light_theme_item:
                    contentContainer.setBackground(DrawableUtils.loadTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
                    textColor = 0xff303030;
                    temperatureView.setTextColor(textColor);
                    mode = 0;
                    break;
                case R.id.dark_theme_item:
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    mode = 1;
                    break;
                case R.id.dark_with_color_theme_item:
                    mode = 3;
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            // The tag holds the tile's mode, and a tile is activated when that mode equals
            // this.mode; in mode 2 none is.
            item.setTag(mode);
            boolean on = mode == this.mode;

            item.setActivated(on);

            // Copied into a separate local because mode is assigned inside the switch and so
            // cannot be captured by the lambda.
            int clickedMode = mode;
            item.setOnClickListener(v -> onThemeItemClick(clickedMode, v));
        }
    }

    private static void applyThemeFocus(ViewGroup item, View v, boolean hasFocus) {
        item.setSelected(hasFocus);
    }

    /**
     * When mode 2 is requested, selectedTheme is seeded from the current light or dark preset
     * first, so the icon set carries over into the user-picked mode.
     */
    private void onThemeItemClick(int newMode, View v) {
        if (newMode == 2) {
            if (mode == 1) {
                setSelectedTheme("shape");
            }
            else if (mode == 0) {
                setSelectedTheme("color");
            }
        }
        setMode(newMode);
        updatePredefinedThemes();
        updateIconItems();

        modeChangeListeners.dispatch(newMode);
    }

    /**
     * Maps the mode to an icon-set name. In mode 2, any selectedTheme other than "color" or
     * "colorBright", including null, yields "shape".
     */
    public String getThemeName() {
        switch(mode) {
            case 0: {
                return "color";
            }
            case 1: {
                return "shape";
            }
            case 3: {
                return "colorBright";
            }
            default: {
                if ("color".equals(selectedTheme)) {
                    return "color";
                }
                if ("colorBright".equals(selectedTheme)) {
                    return "colorBright";
                }
                return "shape";
            }
        }
    }

    public void setDefaultConfig(WidgetState defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public void setConfig(WidgetState config) {
        this.config = config;
    }

    /**
     * Only repaints the swatch; config is not changed here.
     */
    public void setTextBoxColor(int value) {
        this.textColorView.setBoxColor(value);
    }

    public void setBackgroundBoxColor(int value) {
        this.backgroundColorView.setBoxColor(value);
    }
}
