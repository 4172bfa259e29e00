/*
 * Draws a row of temperature labels across a time bar for the visible part of today and, when
 * shown, part of tomorrow. Each doLayout hides every label, then layoutDay builds a list sorted by
 * x. The list holds the forecast minimum and maximum at their times, with the gaps between them
 * filled by interpolated forecast temperatures spaced at least a minimum width apart. layoutItems
 * then reuses or creates text fields named txt_0, txt_1 and so on. While on stage, location, unit
 * and locale changes call invalidateAll; the unit and locale handlers post the call through the
 * thread controller.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.calendar.Strings;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.text.TextField;
import rs.lib.time.Moment;
import rs.lib.time.DateUtil;
import rs.lib.units.WeatherPrefs;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

public class TemperatureLayer extends Control {
	private TimeBar myHost;

	private int myColor = 0xffffff;
	/**
	 * Used for every text field requestTxt creates, so it must be set before the first layout.
	 */
	public TextFormat fontStyle;

	public TemperatureLayer(TimeBar host) {
		myHost = host;
		name = "temperatureLayer";
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
        boolean log = false;
        long millis = -1;
        if(log || DebugLog.debugLogEnabled) {
            millis = System.currentTimeMillis();
        }
		myHost.getLocation().onChange.add(onLocationChange);
		WeatherPrefs.getInstance().onChange.add(onUnitSystemChange);
		Strings.onLocaleChange.add(onLocaleChange);
		if(log || DebugLog.debugLogEnabled){
            DebugLog.logDebug("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - millis));
        }
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		WeatherPrefs.getInstance().onChange.remove(onUnitSystemChange);
		Strings.onLocaleChange.remove(onLocaleChange);
		super.doStageRemoved();
	}

	private EventListener onLocationChange = (event) -> {
		LocationDelta d = (LocationDelta) ((SignalEvent) event).data;
		// Only deltas that touch all data, weather or location info cause a relayout.
		if(d.all || d.weather != null || d.info) {
			invalidateAll();
		}
	};

	private EventListener onUnitSystemChange = (event) -> {
		getThreadController().post(() -> {
			invalidateAll();
			return null;
		});
	};

	private EventListener onLocaleChange = (event) -> {
		getThreadController().post(() -> {
			invalidateAll();
			return null;
		});
	};

	@Override
	protected void doLayout() {
		// Flips the half-width offset used to centre labels in right-to-left locales.
		myDirectionSign = Strings.rtl ? -1 : 1;
		hideAllTextFields();
		// Resetting the counter makes each pass reuse txt_0, txt_1 and so on in order; fields left
		// over from a longer pass stay hidden.
		myTxtCount = 0;

		float d = getStage().getResourceManager().getScaleFactor();

		Moment m = myHost.getMoment();
		boolean atStart = m.isAtCachedDayStart();
		long dayStart = m.getLocalDayStart();
		long start = dayStart;
		// When the moment is at the cached day start, today's labels begin one hour after now,
		// e.g. at 15:00 when it is 14:00 local time.
		if(atStart) {
			long now = DateUtil.nowPlusHours(m.getTimeZone());
			start = now + 3600 * 1000;
		}
		long end = dayStart + 24 * 3600 * 1000;

		// The end is one second before the next day's start, so the last label stays inside today.
		layoutDay(start, end - 1000);
		if(myHost.isTomorrowVisible() ) {
			if(atStart) {
				// Tomorrow's span runs from just past the x of midnight, shifted by the side
				// margin and 4d, to the right edge inside the margin; it is laid out only if that
				// span is not empty.
				float th = myHost.getXForTime(end) - myHost.sideMargin + d * 4;
				long t0 = myHost.getTimeForX(th);
				float x1 = getWidth() - myHost.sideMargin;
				long t1 = myHost.getTimeForX(x1);
				// if we see tomorrow
				if(t0 < t1) {
					layoutDay(t0, t1);
				}
			}
		}
	}

	private int myDirectionSign = 1;

	private void hideAllTextFields() {
		int n = getChildren().size();
		for(int i = 0; i < n; i++) {
			TextField txt = (TextField)getChildAt(i);
			txt.setVisible(false);
		}
	}

	private int myTxtCount = 0;

	private void layoutDay(long start, long end) {
		float d = getStage().getResourceManager().getScaleFactor();
		boolean rtl = myHost.supportsRtl ? Strings.rtl : false;
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		long now = DateUtil.nowPlusHours(timeZone);

		long dayStart = moment.getLocalDayStart();

		// Minimum horizontal gap between labels: 57.5d on phone layouts and 90d otherwise.
		float myForecastTempMinDiff = 57.5f * d;
		if(!DeviceConfig.phoneLayout) {
			myForecastTempMinDiff = 90f * d;
		}


		float sideMargin = myHost.sideMargin;

		int n;
		ArrayList<TemperatureItem> itemList = new ArrayList<TemperatureItem>();
		// forecast
		long timeOffset = (long)(timeZone * 3600 * 1000);
		TemperaturePointRange r = findForecastTemperatureRange(start - timeOffset, end - timeOffset);
		if(r != null) {
			long minT = r.min.time;
			long maxT = r.max.time;
			float minTParam = r.min.value;
			float maxTParam = r.max.value;
			TemperatureItem item0 = new TemperatureItem(minTParam, myHost.getXForTime(minT));
			TemperatureItem item1 = null;
			// A maximum label is added only when it differs from the minimum and lies more than
			// the minimum gap away; e.g. with a 115 px gap, a minimum at x 100 and a maximum at x
			// 200 leave only the minimum. The swap keeps the pair in time order.
			if(maxTParam != minTParam) {
				float x1 = myHost.getXForTime(maxT);
				float d_x = Math.abs(x1 - item0.x);
				if(d_x > myForecastTempMinDiff) {
					item1 = new TemperatureItem(maxTParam, x1);
					if(maxT < minT) {
						TemperatureItem s = item0;
						item0 = item1;
						item1 = s;
					}
				}
			}
			itemList.add(item0);
			if(item1 != null) {
				itemList.add(item1);
			}
		}

		// History & forecast

		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		YoNumber tmpNumber = myTempYoNumber;
		float x = 0;
		float prevEdge = myHost.getXForTime(start);
		int next = 0;
		n = itemList.size();
		float temperature = 25;
		// Runs n + 1 times: each pass fills the gap before forecast item i, and the last pass
		// fills up to the end; x is the left edge of free space.
		for(int i = 0; i <= n; i++) {

			if(prevEdge > x) x = prevEdge;
			float edge;
			if(i == n) {
				edge = myHost.getXForTime(end);
			}
			else {
				TemperatureItem item = itemList.get(next);
				float x0 = item.x;
				float wHalf = myForecastTempMinDiff / 2;
				// Each forecast item reserves half the minimum gap on each side of its x.
				prevEdge = x0 + wHalf;
				edge = x0 - wHalf;
			}

			// Fill empty space with history labels.
			if(edge < x) {
				// we can skip all the fields for reason of no space
				next++;
				continue;
			}
			// The inner loop inserts labels ahead of the forecast item, and next++ at the end of
			// the pass steps past that item.
			float spaceAvailable = edge - x;
			// Labels go at the centres of equal slots; e.g. 300 px of space with a 115 px gap
			// gives 2 labels, at x + 75 and x + 225.
			int count = (int)Math.floor(spaceAvailable / (myForecastTempMinDiff));

			for(int j = 0; j < count; j++) {
				float x1 = x + spaceAvailable * (0.5f + j) / count;
				long t = myHost.getTimeForX(x1);
				if(t > end) t = end;

				long tForecast = t - timeOffset;

				// An index of -1 means no forecast interval covers that time, so no label is
				// added.
				int pointIndex = forecast.findForecastPointIndexForGmt(tForecast);
				if(pointIndex != -1) {

					WeatherInterval interval = (WeatherInterval) forecast.getForecastIntervals().get(pointIndex);
					if(interval != null) {
						tmpNumber.setNumber(interval.getWeather().temperature);
						if(interval.next != null) {
							// Phase is the fraction of the interval already passed, e.g. 13:00 in
							// a 12:00 to 15:00 interval gives 1/3 of the way to the next
							// interval's temperature.
							float phase = (float) (tForecast - interval.getStart()) / (interval.getEnd() - interval.getStart());
							tmpNumber.interpolate(interval.next.getWeather().temperature, phase);
							temperature = tmpNumber.getValue();
						}
						else {
							temperature = interval.getWeather().temperature.getValue();
						}
					}
					// Inserting at next keeps the list in x order, and the increment keeps next
					// pointing at the same forecast item.
					itemList.add(next, new TemperatureItem(temperature, x1));
					next++;
				}
			}

			next++;
		}
		layoutItems(itemList);
	}

	private void layoutItems(ArrayList<TemperatureItem> itemList) {
		boolean rtl = myHost.supportsRtl ? Strings.rtl : false;
		int n = itemList.size();
		for(int i = 0; i < n; i++) {
			TemperatureItem item = itemList.get(i);
			String txtName = "txt_" + myTxtCount;
			myTxtCount++;
			TextField txt = requestTxt(txtName);
			float temperature = item.temperature;
			// A NaN temperature leaves its field hidden, but its name is still used up.
			if(Float.isNaN(temperature)) {
				if(txt != null) txt.setVisible(false);
				continue;
			}
			String s = WeatherPrefs.getInstance().formatValue("temperature", temperature, false);
			if(!WeatherPrefs.getInstance().getUnits().isDegreeOmitted()) {
				// A degree sign is appended unless the unit system omits it.
				s += "°";
			}
			txt.setText(s);
			txt.setVisible(true);
			txt.setColor(myColor);
			float x = item.x;
			// Centres the text on the item's x, passed through the host's right-to-left mapping.
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getTextWidth() / 2));
		}
	}

	private TextField requestTxt(String name) {
		TextField textField = (TextField)getChildByName(name);
		if(textField == null) {
			textField = new TextField(fontStyle);
			textField.name = name;
			addChild(textField);
		}
		return textField;
	}

	private YoNumber myTempYoNumber = new YoNumber();

	/**
	 * Takes a GMT range and applies the day model before the query; a found range is converted to
	 * local time, and an empty or inverted range gives null.
	 */
	private TemperaturePointRange findForecastTemperatureRange(long start, long end) {
		MomentModel momentModel = myHost.getMomentModel();
		float timeZone = myHost.getMoment().getTimeZone();
		TemperaturePointRange r = null;
		if(start < end) {
			momentModel.day.apply();
			r = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(start, end);
			if(r != null) {
				r.toLocalTime(timeZone);
			}
		}
		return r;
	}

	@Override
	public void setColor(int color) {
		// Returns early when the colour is unchanged; otherwise it recolours every existing label.
		if(myColor == color) return;
		myColor = color;
		int n = getChildren().size();

		for(int i = 0; i < n; i++) {
			TextField txt = (TextField)getChildAt(i);
			txt.setColor(color);
		}

	}

	private TextField requestTomorrowTxt() {
		// Uses the time layer's font style instead of this layer's and is always shown at 0.9
		// alpha.
		TextField textField = (TextField)getChildByName("txt_tomorrow");
		if(textField == null) {
			textField = new TextField(myHost.getTimeLayer().fontStyle);
			textField.name = "txt_tomorrow";
			addChild(textField);
		}
		textField.setAlpha(0.9f);
		textField.setVisible(true);
		return textField;
	}
}
