/*
 * Builds the cells of an hourly forecast widget. The caller sets the config, icon settings and
 * listener, and optionally the intent factory, showTimes and dark style, then calls build. build
 * first runs initItems, which fixes the cell count and each cell's time. It then styles each cell,
 * fills its label, temperature and icon from current or forecast weather, attaches a click intent
 * and passes the cell to the listener. When the moment is not at the cached day start, the cells
 * span the whole day evenly; otherwise they start near the current hour in steps of 2, 3 or 4
 * hours.
 */
package yo.widget.forecast.hourly;

import java.util.ArrayList;
import java.util.List;

import rs.lib.SystemContext;
import rs.lib.astro.DayTimeCalculator;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.units.WeatherPrefs;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIconStyler;
import yo.widget.forecast.ForecastPendingIntentSource;
import yo.widget.forecast.hourly.theme.HourlyIconStyles;

/**
 * Формирует ячейки почасового прогноза для виджета.
 */
public class HourlyForecastBuilder {
    private final Moment moment;
    private final Location location;
    private ForecastConfig config;
    private ForecastItemData iconSettings;
    private boolean showTimes;
    private ForecastPendingIntentSource pendingIntentFactory;
    private ForecastStyle listener;
    private final WeatherIconPicker iconPicker;
    private final DayTimeCalculator dayTimeCalculator;
    private int itemCount;
    private List<TimeSlot> items;
    private boolean built = false;
    private int baseIconId;
    /**
     * In the whole-day layout this holds 24/(n-1). In the day-start layouts it holds the hour of
     * the first stepped slot.
     */
    private long stepHours;
    private long startTime;
    private boolean useDarkStyle;
    /**
     * The index of the slot for the present hour. It is -1 unless the moment is at the cached day
     * start, and slots before it are left empty.
     */
    private int currentIndex;
    /**
     * The index of the slot for the selected moment's time. It is -1 when a day part is selected
     * or the moment is live.
     */
    private int nowIndex;

    public HourlyForecastBuilder(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;
        iconPicker = new WeatherIconPicker();
        dayTimeCalculator = new DayTimeCalculator();
    }

    public void setListener(ForecastStyle listener) {
        this.listener = listener;
    }

    /**
     * config, iconSettings and listener must be set before this call; pendingIntentFactory may
     * stay null.
     */
    public void build() {
		this.baseIconId = WidgetIconStyler.getDefaultIconRes(this.iconSettings.description);
		this.startTime = this.moment.getCurrentLocalTime();
		initItems();
		List<ShareHost> items = new ArrayList<>(this.config.pointCount);
		for (int i = 0; i < this.itemCount; i++) {
			ShareHost item = new ShareHost();
			applyIcon(i, item);
			applyItemData(i, item);
			// Click intents go only to slots from currentIndex onward, and only when showTimes is
			// set; when currentIndex is -1, every slot gets one.
			if ((i >= this.currentIndex) && (this.showTimes)) {
				applyAlarm(item, i);
			}
			items.add(item);
			this.listener.addItem(item);
		}
	}

	private void initItems() {
		this.itemCount = this.config.pointCount;
		// For example, a pointCount of 9 gives 24/8 = 3. A pointCount of 1 throws
		// ArithmeticException, because the long division is by zero.
		this.stepHours = 24L / (this.itemCount - 1);
		long now = DateUtil.nowPlusHours(this.location.getInfo().getTimeZone());
		long hour = DateUtil.hourOf(now);
		// Before 08:00 at the day start, the slots step by 3 hours from a start hour after now.
		// For example, at 06:00 the slots begin at 9, and itemCount is (24-9)/3+2 = 7.
		boolean isFewHoursTillSunrise = this.moment.isAtCachedDayStart() && (hour < 8L);
		int step = 1;
		if (isFewHoursTillSunrise) {
			step = 3;
			float hoursOfDay = DateUtil.hoursOfDay(now);
			this.itemCount = ((24 - ((int) hour + 3)) / step + 2);
			this.stepHours = ((int) hour + 3);
			if (hour % 3L != 0L) {
				int dayLimit = (int) (hoursOfDay / 3);
				// This rounds up to the next multiple of 3. For example, 5.0 gives
				// round(5+3*(1-0.667)) = 6, and itemCount becomes (24-6)/3+2 = 8.
				this.stepHours = Math.round(hoursOfDay + 3 * (1.0F - (hoursOfDay / 3 - dayLimit)));

				this.itemCount = (((int) (24L - this.stepHours) / step) + 2);
				// If the 3-hour grid needs more cells than pointCount, the code falls back to
				// 4-hour steps. For example, at 01:00 the 3-hour grid needs 9 cells; with
				// pointCount 7 the start becomes round(1+4*0.75) = 4, and itemCount becomes 20/4+2
				// = 7.
				if (this.itemCount > this.config.pointCount) {
					step = (int) (hoursOfDay / 4);
					this.stepHours = Math.round(hoursOfDay + 4 * (1.0F - (hoursOfDay / 4 - step)));

					this.itemCount = (((int) (24L - this.stepHours) / 4) + 2);
					step = 4;
				}
			}
		} else if (this.moment.isAtCachedDayStart() && (hour >= 8L)) {
			// From 08:00 onward, 2-hour steps give 17/2+1 = 9 cells and 4-hour steps give 5.
			// stepHours becomes the next multiple of the step after now, so 09:00 with step 2
			// gives 10.
			step = this.itemCount >= 9 ? 2 : 4;
			this.itemCount = (17 / step + 1);
			this.stepHours = nextHourDivisibleBy(hour, step);
		}
		this.items = new ArrayList<>(this.itemCount);
		for (int i = 0; i < this.itemCount; i++) {
			TimeSlot item = new TimeSlot();
			item.time = timeForIndex(i);
			this.items.add(item);
		}
		this.currentIndex = -1;
		if (this.moment.isAtCachedDayStart()) {
			long time = DateUtil.nowPlusHours(this.moment.getTimeZone());
			int hourOf = DateUtil.hourOf(time);
			float hoursOfDay = DateUtil.hoursOfDay(time);
			if (hourOf >= 8) {
				// The present slot is the number of whole steps since 08:00. For example, 13.5
				// hours with step 2 gives (13.5-8)/2, which truncates to 2.
				this.currentIndex = (int) ((hoursOfDay - 8.0F) / step);
			} else {
				this.currentIndex = 0;
			}
		}
		boolean isDaySelected = ((this.moment.getDayPart() != null) || (this.moment.isLive()));
		this.nowIndex = -1;
		if (!isDaySelected) {
			this.nowIndex = indexForHour(DateUtil.hoursOfDay(this.startTime));
		}
	}

	/**
	 * Первый час после hour, кратный step; перебор прекращается после 24.
	 */
	private long nextHourDivisibleBy(long hour, int step) {
		// The result is always at least hour+1. For example, hour 9 with step 4 gives 12.
		do {
			hour += 1L;
		} while ((hour % step != 0L) && (hour <= 24L));
		return hour;
	}

	private void applyAlarm(ShareHost item, int index) {
		long time = 0L;
		boolean hasAlarm = false;
		// time stays 0 for currentIndex and for earlier slots. Later slots are shifted back to
		// location time, and the last slot is pinned to 23.983334 hours, which is 23:59.
		if (index > this.currentIndex) {
			time = DateUtil.addHours(this.items.get(index).time, this.location.getInfo().getTimeZone());
			if (index == this.itemCount - 1) {
				time = DateUtil.dateAtHour(time, 23.983334F);
			}
		}
		// The "now" flag goes to nowIndex when it is set; otherwise it goes to the present slot.
		if (((index == this.currentIndex) && (this.nowIndex == -1)) || (index == this.nowIndex)) {
			hasAlarm = true;
		}
		ForecastPendingIntentSource intentSource = this.pendingIntentFactory;
		if (intentSource != null) {
			item.clickIntent = intentSource.createTimePendingIntent(index, hasAlarm, this.location.getInfo(), time);
		}
	}

	private void applyIcon(int itemIndex, ShareHost item) {
		item.styleId = this.config.styleId;
		// Only a future slot that is also the selected moment's slot gets the fixed alpha and
		// color below, which replace the theme style.
		boolean hasAlarm = (itemIndex > this.currentIndex) && (this.nowIndex == itemIndex);
		HourlyIconStyles.IconStyle style = HourlyIconStyles.getIconStyle(this.iconSettings, this.useDarkStyle);
		item.alpha = style.alpha;
		item.color = style.color;
		if (hasAlarm) {
			item.alpha = 0.8F;
			item.color = 1146545;
		}
		int day = R.drawable.widget_rect_background;
		// When isNight is set, the first and last cells get backgrounds with rounded bottom-left
		// and bottom-right corners.
		if ((this.iconSettings.isNight) && (itemIndex == 0)) {
			day = R.drawable.widget_rect_background_left_bottom_rounded;
		} else if ((this.iconSettings.isNight) && (itemIndex == this.itemCount - 1)) {
			day = R.drawable.widget_rect_background_right_bottom_rounded;
		}
		item.backgroundRes = day;

        item.setDarkStyle(this.config.darkStyle);

        item.minTemp = this.iconSettings.minTemp;
		item.description = this.iconSettings.description;
	}

	private void applyItemData(int itemIndex, ShareHost item) {
		if (itemIndex < this.currentIndex) {
			return;
		}
		// applyItemText may move the slot's time to the start of a rain or hail interval, so it
		// must run first. temperatureLabel and applyWeatherIcon then read the moved time.
		applyItemText(itemIndex, item);
		item.temperature = temperatureLabel(itemIndex);
		applyWeatherIcon(item, itemIndex);
	}

	private void applyItemText(int itemIndex, ShareHost item) {
		item.label = labelFor(itemIndex);
		// The present slot, the earlier slots and the last slot keep the label from labelFor. Only
		// later slots can be retimed below.
		if ((itemIndex <= this.currentIndex) || (itemIndex == this.itemCount - 1)) {
			return;
		}
		TimeSlot slot = this.items.get(itemIndex);
		long time = slot.time;
		WeatherInterval interval = findInterval(itemIndex);
		if (interval == null) {
			return;
		}
		MomentWeather weather = interval.getWeather();
		boolean hasRain = (weather.sky.precipitation.isRain()) || (weather.sky.precipitation.isHail());
		if (!hasRain) {
			return;
		}
		long start = interval.getStart();
		if (start <= time) {
			return;
		}
		// This rewrites the shared slot time. The label then shows when the precipitation starts
		// instead of the grid hour.
		slot.time = start;
		item.label = formatHour(DateUtil.hoursOfDay(DateUtil.addHours(start, this.location.getInfo().getTimeZone())));
	}

	private void applyWeatherIcon(ShareHost item, int index) {
		boolean isSetupHour = index == this.currentIndex;
		if (index < this.currentIndex) {
			return;
		}

		boolean southernHemisphere = isSouthernHemisphere(index);

		String weatherId;

		// At the day start the present slot shows the current observed weather; every other slot
		// uses the strongest forecast interval in its window. If no weather id is found, iconId is
		// left unchanged.
		if ((this.moment.isAtCachedDayStart()) && (isSetupHour)) {
			MomentWeather weather = this.location.weather.current.weather;
			weatherId = this.iconPicker.pickWeatherId(weather);
		} else {
			WeatherInterval interval = findInterval(index);

			if (interval == null) {
				return;
			}
			weatherId = this.iconPicker.pickWeatherId(interval.getWeather());
		}
		if (weatherId == null) {
			return;
		}
		int iconRes = dayTimeIconId(weatherId, southernHemisphere);
		// The final icon is baseIconId, the default icon resource for the configured icon set,
		// plus the day-time offset from WeatherIconPicker.
		item.iconId = (this.baseIconId + iconRes);

	}

	/**
	 * A slot's window runs from its time to 15 minutes (900000 ms) before the next slot, so 09:00
	 * and 12:00 give 09:00–11:45. The last slot instead gets one hour from the next midnight. The
	 * method returns null when no interval overlaps the window.
	 */
	private WeatherInterval findInterval(int index) {
		ForecastWeather forecast = this.location.weather.forecast;

		long start = this.items.get(index).time;
		boolean isLastItem = index == this.itemCount - 1;
		if (isLastItem) {
			start = DateUtil.subtractHours(DateUtil.floorToDay(this.startTime) + 86400000L, this.location.getInfo().getTimeZone());
		}
		long end;
		if (isLastItem) {
			end = start + 3600000L;
		} else {
			end = this.items.get(index + 1).time - 900000L;
		}
		List<WeatherInterval> intervals = forecast.findForecastIntervals(start, end);

		if (intervals.isEmpty()) {
			return null;
		}
		return Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);
	}

	private boolean isSouthernHemisphere(int index) {
		LocationInfo info = this.location.getInfo();
		this.dayTimeCalculator.setTime(this.items.get(index).time);
		// The result depends only on the sign of the latitude: a negative latitude returns true.
		return info.getEarthPosition().getLatitude() < 0.0D;
	}

	private int dayTimeIconId(String weatherId, boolean southernHemisphere) {
		if (weatherId == null) {
			return -1;
		}

		return this.iconPicker.convertForDayTime(weatherId, southernHemisphere);
	}

	private String temperatureLabel(int index) {
		float value = Float.NaN;

		// The present slot uses current weather but returns null once that weather is expired.
		// Earlier slots at the day start get null, and the other slots read the forecast at the
		// slot's time.
		if ((this.moment.isAtCachedDayStart()) && (index == this.currentIndex)) {
			MomentWeather weather = this.location.weather.current.weather;
			value = weather.temperature.value;
			if (weather.isExpired()) {
				value = Float.NaN;
			}

		} else if ((this.moment.isAtCachedDayStart()) && (index < this.currentIndex)) {
			value = Float.NaN;
		} else {
			value = this.location.weather.forecast.findTemperatureForGmt(this.items.get(index).time);
		}
		if (Float.isNaN(value)) {
			return null;
		}
		return this.built ? "+25" : formatTemperatureValue(value);

	}

	private String formatTemperatureValue(float value) {
		String s = WeatherPrefs.getInstance().formatValue("temperature", value, false);

		// The degree sign is appended only when the unit settings do not omit it.
		if (!WeatherPrefs.getInstance().getUnits().isDegreeOmitted()) {
			s = s + "°";
		}
		return s;
	}

	private int indexForHour(float hourValue) {
		int index = 0;
		// Hours from 23.983334 (23:59) onward always map to the last slot.
		if (hourValue >= 23.983334F) {
			return this.itemCount - 1;
		}
		if (!this.moment.isAtCachedDayStart()) {
			// In the whole-day layout the hour maps proportionally. For example, 13h with 9 cells
			// gives 13/24*8 = 4.33, which truncates to 4.
			index = (int) (hourValue / 24.0F * (this.itemCount - 1));

		} else if ((hourValue < this.stepHours) && (this.stepHours <= 8L)) {
			index = 0;
		} else {
			int itemIndex = hourValue > 8.0F ? this.currentIndex + 1 : 1;

			// Otherwise the hour is interpolated linearly between its first candidate slot and the
			// last slot, measured from stepHours to 24.
			float k = (hourValue - this.stepHours) / (24.0F - this.stepHours);
			index = (int) (k * (this.items.size() - 1 - itemIndex)) + itemIndex;
		}

		return index;
	}

	private long timeForIndex(int index) {
		float timeZone = this.location.getInfo().getTimeZone();
		long dayStart = DateUtil.floorToDay(this.startTime);
		float hoursOfDay = hourForIndex(index, this.itemCount);
		// The last slot is pinned to 23.99 so it stays within the same day. The local time is then
		// shifted by the location's time zone; addHours reverses that shift wherever a slot is
		// shown or sent.
		long time = DateUtil.dateAtHour(dayStart, index == this.itemCount - 1 ? 23.99F : hoursOfDay);

		return DateUtil.subtractHours(time, timeZone);
	}

	private float hourForIndex(int index, int itemCount) {
		float hoursOfDay = 0.0F;
		if (!this.moment.isAtCachedDayStart()) {
			// In the whole-day layout, 9 cells put index 3 at 3/8*24 = 9.0.
			hoursOfDay = (float) index / (itemCount - 1) * 24.0F;
		} else if (DateUtil.hourOf(DateUtil.nowPlusHours(this.location.getInfo().getTimeZone()))>= 8L){
			// From 08:00 onward the cells span 8–24. For example, 9 cells put index 2 at 8+2/8*16
			// = 12.
			hoursOfDay = 8.0F + ((index) / (itemCount-1.0f)) * 16;
		} else {

            // Before 08:00, index 1 lands on stepHours and the last index lands on 24. For
            // example, stepHours 6 with 8 cells puts index 0 at 6-18/6 = 3.
            hoursOfDay = this.stepHours + ((index - 1) / (itemCount - 2.0F)) * (24L - this.stepHours);
        }

		return hoursOfDay;
	}

	private CharSequence labelFor(int index) {
		// Slots before the present one are blank, and the present slot shows a dot. Later slots
		// show their hour in location time, and the last slot shows 24.
		if ((index < this.currentIndex) && (index > 0)) {
			return "";
		}
		if (index == this.currentIndex) {
			return "●";
		}
		if ((index == 0) && (index < this.currentIndex)) {
			return "";
		}
		long time = this.items.get(index).time;

		time = DateUtil.addHours(time, this.location.getInfo().getTimeZone());

		float hoursOfDay = DateUtil.hoursOfDay(time);

		boolean isLast = index == this.itemCount - 1;
		if (isLast) {
			hoursOfDay = 24.0F;
		}
		return formatHour(hoursOfDay);
	}

	private String formatHour(float hourAsFloat) {
		TimeFormat clock = SystemContext.getInstance().getClock();
		long time = DateUtil.dateAtHour(DateUtil.currentLocalTime(), hourAsFloat);
		boolean showSeconds = false;
		boolean dropZeroMinutesOnTwelveHourFormat = true;
		String text = clock.formatWithOptions(time, showSeconds, dropZeroMinutesOnTwelveHourFormat);
		// On a 24-hour clock an hour of 24.0 is shown as "24:00". On a 12-hour clock a time that
		// falls on hour 0 is rebuilt from the hour text plus the AM/PM marker.
		if (clock.isTwentyFourHour()) {
			boolean isClockTwentyFourHour = hourAsFloat == 24.0F;
			if (isClockTwentyFourHour) {
				text = "24:00";
			}
		} else {
			int hourOf = DateUtil.hourOf(time);
			if (DateUtil.hourOf(time) == 0) {
				text = clock.formatHour(time);
				boolean addAmPm = hourOf < 12;
				if (addAmPm) {

					text = text + " " + clock.getAmPm(time);
				} else {
					text = text + ":00";
				}
			}
		}
		return text;
	}

	public void setConfig(ForecastConfig config) {
		this.config = config;
	}

	public void setIconSettings(ForecastItemData settings) {
		this.iconSettings = settings;
	}

	public void setShowTimes(boolean showTimes) {
		this.showTimes = showTimes;
	}

	public void setPendingIntentFactory(ForecastPendingIntentSource pendingIntentFactory) {
		this.pendingIntentFactory = pendingIntentFactory;
	}

	public void setUseDarkStyle(boolean useDarkStyle) {
		this.useDarkStyle = useDarkStyle;
	}
}
