/*
 * Builds the RemoteViews of the notification's forecast row in one pass. createRemoteViews() adds
 * a "now" cell showing the moment model's temperature, then walks the location's forecast
 * intervals and adds a time cell for each one that has not started yet, stopping at the cell
 * limit. createCell() fills one cell's texts and colours, highlights the selected cell and
 * attaches its tap intent. The setters only store values, so they must run before
 * createRemoteViews() to take effect.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.SystemContext;
import rs.lib.time.DateUtil;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.notification.temperatureleap.IntervalTemperatureKt;
import yo.widget.forecast.ForecastDayIntentFactory;
import yo.widget.forecast.ForecastPendingIntentSource;
import yo.widget.style.WidgetStyleHelper;

/**
 * The forecast strip of the ongoing notification: a "now" cell, then one cell per forecast
 * interval from the current hour on. In notification mode a tap on a clickable cell selects it
 * (ForecastDayIntentFactory); otherwise it opens the app at that time (ForecastPendingIntentSource).
 */
public class ForecastWidget {
	public static final int DEFAULT_COLOR = 0xffffff;

	private final Context context;
	private final Location location;
	private final MomentModel model;
	private final ForecastStyle style;
	private final ForecastDayIntentFactory dayIntentFactory;
	private final ForecastPendingIntentSource pendingIntentSource;
	private boolean liveMode;
	private int width;
	private int visibility;
	private int cellCount;
	/**
	 * Index of the highlighted cell, 0 being the "now" cell; with the default 0 and live mode off,
	 * the "now" cell is highlighted.
	 */
	private int selectedItemId;

	public ForecastWidget(Context context, Location location, MomentModel model, ForecastStyle style,
			ForecastDayIntentFactory dayIntentFactory, ForecastPendingIntentSource pendingIntentSource) {
		this.context = context;
		this.location = location;
		this.model = model;
		this.style = style;
		this.dayIntentFactory = dayIntentFactory;
		this.pendingIntentSource = pendingIntentSource;
		this.cellCount = style.cellCount;
	}

	public void setLiveMode(boolean value) {
		liveMode = value;
	}

	public void setWidth(int value) {
		width = value;
	}

	public void setVisibility(int value) {
		visibility = value;
	}

	public void setCellCount(int value) {
		cellCount = value;
	}

	public void setSelectedItemId(int value) {
		selectedItemId = value;
	}

	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), style.layoutId);
		views.removeAllViews(R.id.forecast_items);
		if (style.backgroundColor != null) {
			WidgetStyleHelper.setBackgroundColor(views, R.id.forecast_items, style.backgroundColor);
		}
		LocationInfo info = location.getInfo();
		// With no location info the offset is 0 and the times stay in GMT.
		float timeZone = info != null ? info.getTimeZone() : 0;
		long now = model.moment.getGmt();
		views.addView(R.id.forecast_items, createCell(style.liveDayCellLayoutId, 0, true, info, now,
				WeatherUtil.formatTemperature(model.weather, false), null));

		// the hourly cells begin at the current time, whatever moment is selected
		long currentTime = DateUtil.currentTime();
		List<WeatherInterval> intervals = location.weather.forecast.getForecastIntervals();
		// as many cells as fit in the width after the "now" cell
		int count = cellCount;
		// Both the limit and the fitted count include the "now" cell. Example: cellCount 8, width
		// 500, liveCellWidth 100 and cellWidth 60 give 1 + 400 / 60 = 1 + 6 = 7, so one "now" cell
		// and six time cells. A width or cellWidth of 0 leaves cellCount as it is.
		if (width > 0 && style.cellWidth > 0) count = Math.min(count, 1 + (width - style.liveCellWidth) / style.cellWidth);
		// Index 0 belongs to the "now" cell, so time cells count from 1 and the loop stops once
		// itemIndex reaches count.
		int itemIndex = 1;
		for (WeatherInterval interval : intervals) {
			if (itemIndex >= count) break;
			// Past intervals are skipped without using up a cell.
			if (interval.getStart() < currentTime) continue;
			Float temperature = IntervalTemperatureKt.getIntervalTemperature(interval);
			// An interval with no temperature shows "?".
			String text = temperature != null ? WeatherUtil.formatTemperature(temperature, false, false) : "?";
			// Shifts the interval start by the location's offset in hours; this local time is both
			// formatted for the cell and passed to the cell's intent.
			long localTime = DateUtil.addHours(interval.getStart(), timeZone);
			String time = SystemContext.getInstance().getClock().formatHms(localTime);
			views.addView(R.id.forecast_items, createCell(style.timeCellLayoutId, itemIndex, false, info,
					localTime, text, time));
			itemIndex++;
		}
		return views;
	}

	private RemoteViews createCell(int layoutId, int itemIndex, boolean isNow, LocationInfo info, long gmt,
			String temperature, String time) {
		RemoteViews cell = new RemoteViews(context.getPackageName(), layoutId);
		cell.setTextViewText(R.id.temperature, temperature);
		if (time != null) cell.setTextViewText(R.id.time, time);
		int textColor = style.textColor != null ? style.textColor : style.primaryColor;
		cell.setTextColor(R.id.temperature, textColor);
		if (time != null) cell.setTextColor(R.id.time, textColor);
		// In live mode no cell is highlighted.
		if (itemIndex == selectedItemId && !liveMode) {
			cell.setInt(R.id.cell, "setBackgroundColor", style.highlightColor);
		}
		// Both factories get the cell index, the "now" flag, the location info and the cell's
		// time.
		PendingIntent intent = style.notificationMode && style.clickable
				? dayIntentFactory.createDayPendingIntent(itemIndex, isNow, info, gmt)
				: pendingIntentSource.createTimePendingIntent(itemIndex, isNow, info, gmt);
		cell.setOnClickPendingIntent(R.id.cell, intent);
		return cell;
	}
}
