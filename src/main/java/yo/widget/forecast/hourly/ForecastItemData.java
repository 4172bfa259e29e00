/*
 * Flattens values from a widget state and a widget config into one holder of style fields, which
 * the hourly forecast builder reads.
 */
package yo.widget.forecast.hourly;

import yo.widget.WidgetConfig;
import yo.widget.WidgetState;

/**
 * Параметры оформления виджета прогноза, собранные из состояния и настроек виджета.
 */
public class ForecastItemData {
    public int iconId;
    public float temperature;
    public int minTemp;
    public int maxTemp;
    public int precipitation;
    public String description;
    public int styleId;
    public boolean isDark;
    public boolean valid;
    public boolean hasAlarm;
    public boolean isNight;
    public boolean isSnowOrRain;

    /**
     * The result is always marked valid. isSnowOrRain is derived from iconId, which is copied from
     * state.theme, and is true only when that value is 1 or 3.
     */
    public static ForecastItemData fromWeather(WidgetState state, WidgetConfig config) {
        ForecastItemData data = new ForecastItemData();
        data.iconId = state.theme;
        data.temperature = state.getBackgroundAlpha();
        data.minTemp = state.textColor;
        data.maxTemp = state.backgroundColor;
        data.precipitation = state.textColor;
        data.description = state.getIconSet();
        data.isNight = state.roundedCorners;
        data.styleId = config.id;
        data.isDark = config.isShowControls();
        data.hasAlarm = state.boldFont;
        data.valid = true;
        data.isSnowOrRain = data.iconId == 1 || data.iconId == 3;
        return data;
    }
}
