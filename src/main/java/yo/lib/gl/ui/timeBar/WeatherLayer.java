/*
 * Lays out weather icons along the host time bar: a large live icon for the current weather plus a
 * row of small forecast icons, one per forecast interval, for the shown day and, when visible,
 * tomorrow. doLayout hides every child icon, resets the forecast icon counter and calls layoutDay
 * for each day span; layoutDay places icons, settles overlaps by importance, merges equal
 * neighbours and asks fillForecastIcons to put extra icons into wide gaps. Icons are pooled as
 * named children, so one layout pass reuses those made by earlier passes. Listeners and the live
 * MomentModel exist only between doStageAdded and doStageRemoved.
 */
package yo.lib.gl.ui.timeBar;

import java.util.List;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.IconAtlas;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherLayer extends Control {
	private TimeBar myHost;
	private IconAtlas mySmallWeatherIconMc;
	private IconAtlas myLargeWeatherIconMc;
	private MomentModel myLiveMomentModel;
	/**
	 * Relayouts on a location change only when it touches everything, the weather or the location
	 * info.
	 */
	private EventListener onLocationChange = (EventListener<Event>) event -> {
		LocationDelta d = (LocationDelta) ((SignalEvent) event).data;
		if (d.all || d.weather != null || d.info) {
			invalidateAll();
		}
	};
	/**
	 * A change of the live moment weather marks only the live part as invalid before asking for a
	 * new layout.
	 */
	private EventListener onMomentWeatherChange = change -> {
		invalidateLive();
	};
	private int myDirectionSign = 1;
	protected boolean myIsLiveInvalid = false;

	
	/**
	 * Both atlases come from the shared GlobalAssets: the large one feeds the live icon and the
	 * small one feeds forecast icons.
	 */
	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySmallWeatherIconMc = new IconAtlas(GlobalAssets.getInstance().getAtlas("weather_icons"));
		myLargeWeatherIconMc = new IconAtlas(GlobalAssets.getInstance().getAtlas("weather_icons_large"));
	}
	
	@Override
	protected void doDispose () {
		// The icon atlases are the shared ones of GlobalAssets, so they are let go, not disposed.
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc = null;
	}
	
	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		myHost.getLocation().onChange.add(onLocationChange);
		// A fresh MomentModel is made on each stage attachment and disposed on removal, so it is
		// null while the layer is off stage.
		myLiveMomentModel = new MomentModel(myHost.getLocation(), "WeatherLayer");
		myLiveMomentModel.weather.onChange.add(onMomentWeatherChange);
		myLiveMomentModel.setEnabled(true);
		invalidateAll();
	}
	
	@Override
	protected void doStageRemoved () {
		// Listeners are detached before the model is disposed, so no weather callback reaches a
		// disposed model.
		myHost.getLocation().onChange.remove(onLocationChange);
		myLiveMomentModel.weather.onChange.remove(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;
		super.doStageRemoved();
	}
	
	@Override
	protected void doLayout () {
		Moment momentModel = myHost.getMoment();
		boolean todayVisible = momentModel.isAtCachedDayStart();
		myIsLiveInvalid = false;
		
		float n = getStage().getResourceManager().getScaleFactor();
        
		long todayStart = momentModel.getLocalDayStart();
		
		// All pooled icons start hidden; only those requested again during this pass become
		// visible, so unused leftovers stay hidden.
		for (int i = 0, n1 = getChildren().size(); (i < n1); i++) {
			WeatherIcon icon = (WeatherIcon)getChildren().get(i);
			icon.setVisible(false);
		}
		
		// Height follows the screen scale, e.g. 50 at scale factor 2.
		setHeight(n * 25);
		
		// Restarting the counter makes requestForecastIcon hand out icon_0, icon_1 and so on
		// again, reusing the existing children in order.
		myIconIndex = 0;
		
		// When the bar shows the cached current day, forecast placement starts from the present
		// time in the location's zone; otherwise it starts at the local day start.
		long startGmt = todayVisible ? DateUtil.nowPlusHours(momentModel.getTimeZone()) : todayStart;
		long tomorrowStart = todayStart + 86400000L;
		layoutDay(startGmt, tomorrowStart);
		
		// Tomorrow is laid out only in today's view, from tomorrow's start up to the time under
		// the right edge of the layer.
		if (myHost.isTomorrowVisible() && todayVisible) {
			long w = myHost.getTimeForX(getWidth());
			layoutDay(tomorrowStart, w);
		}
		// Positions are computed left to right and mirrored once at the end for right-to-left
		// layouts, after every layoutDay call.
		boolean isRTL = Strings.rtl;
		for (int i = 0, n1 = getChildren().size(); (i < n1); i++) {
			WeatherIcon icon = (WeatherIcon)getChildren().get(i);
			if (icon.isVisible() && isRTL) {
				// Mirrors each visible icon about the layer width, e.g. width 300, x 20 and icon
				// width 40 give x 240.
				icon.setX(getWidth() - icon.getX() - icon.getWidth());
			}
		}
	}
	
	/**
	 * Places the live icon (today only) and forecast icons for the intervals between startGmt and
	 * endGmt. Each icon is held as pending until the next interval shows whether it survives;
	 * committed icons become lastForecastIcon and the gap behind them is filled.
	 */
	private void layoutDay (long startGmt, long endGmt) {
		float scale = getStage().getResourceManager().getScaleFactor();
		
		long localTime = System.currentTimeMillis();

		Moment momentModel = myHost.getMoment();
		float timeZone = momentModel.getTimeZone();
		long startLocalTime = DateUtil.dayStart(startGmt);
		long endLocalTime = startLocalTime + 86400000L;
		long timeZoneCurrentGmt = DateUtil.nowPlusHours(timeZone);
		
		// Today counts as visible only when this span begins on the moment's cached day start, so
		// the tomorrow call never draws the live icon.
		boolean todayVisible = momentModel.isAtCachedDayStart() && DateUtil.dayStart(startGmt) == momentModel.getLocalDayStart();		
		// One second before the day end, used to keep every today position inside the day.
		long xMoment = endLocalTime - 1000L;
		float maxX = myHost.getXForTime(xMoment);
		WeatherIcon momentIcon = null;
		float momentIconEnd = Float.NaN;
		if (todayVisible) {
			momentIcon = requestLiveIcon();
			DateUtil.currentTime();
			boolean isNight = myLiveMomentModel.isNight();
			momentIcon.selectWeather(myLiveMomentModel.weather, isNight);
			
			momentIconEnd = myHost.getXForTime(timeZoneCurrentGmt);
			// The live icon is centred on the present time, shifted left by two scaled pixels.
			momentIcon.setX(momentIconEnd - (scale * 2) - momentIcon.getWidth() / 2);
			momentIcon.setY(0);
		}
		ForecastWeather forecastWeather = myHost.getLocation().weather.forecast;
		List<WeatherInterval> intervals = forecastWeather.getForecastIntervals();
		int forecastPointIndex;
		if (todayVisible) {
			// In today's view the first interval is the one holding the time half an hour from
			// now; otherwise it is the one at the local day start converted back to GMT.
			forecastPointIndex = forecastWeather.findForecastPointIndexForGmt(DateUtil.currentTime() + 30 * 60 * 1000);
		} else {
			forecastPointIndex = forecastWeather.findForecastPointIndexForGmt(DateUtil.subtractHours(startLocalTime, timeZone));
		}
		int endForecastIndex = forecastWeather.findForecastPointIndexForGmt(DateUtil.subtractHours(endGmt, timeZone));
		// If only one end of the span falls inside the forecast, the missing end is clamped to the
		// first or last interval; if neither does, nothing is laid out.
		if (forecastPointIndex == -1 && endForecastIndex != -1) {
			forecastPointIndex = 0;
		} else if (forecastPointIndex != -1 && endForecastIndex == -1) {
			endForecastIndex = intervals.size() - 1;
		}
		
		if (forecastPointIndex == -1) return;
        
        if (todayVisible) {
        	myHost.getXForTime((long) (MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * 3600000f) + timeZoneCurrentGmt);
        }
		
		float maxAdvantageDistanceX = 0;
		
		WeatherIcon lastForecastIcon = null;
		// Icon of the previous interval, not yet committed as lastForecastIcon
		WeatherIcon pendingIcon = null;
		// True while the current icon was shifted right to avoid an overlap
		boolean hasHole = false;
		
		for (int i = forecastPointIndex; i <=  endForecastIndex; i++) {
			WeatherInterval item = intervals.get(i);
			long xValue = item.getStart();
			xValue += (long)(timeZone * 3600000f);
			// Interval times past today's end are pinned to one second before it, so they map
			// inside today's part of the bar.
			if (todayVisible && xValue >= endLocalTime) {
				xValue = xMoment;
			}
			float x = myHost.getXForTime(xValue);
			long endXValue = item.getEnd() + (long)(timeZone * 3600000f);
			if (todayVisible && endXValue >= endLocalTime) {
				endXValue = xMoment;
			}
			float xMax = myHost.getXForTime(endXValue);
			// An interval that starts left of the margin is drawn at the margin.
			if (x < myHost.sideMargin) {
				x = myHost.sideMargin;
			}
			boolean isNight = myHost.getLocation().isNightAtGmt(item.getStart());
			WeatherIcon forecastIcon = requestForecastIcon();
			forecastIcon.selectWeather(item.getWeather(), isNight);
			boolean isLastForecastIconSame = (lastForecastIcon != null && forecastIcon.frameIndex == lastForecastIcon.frameIndex);

			// A forecast icon that would overlap the live icon is either hidden when both show the
			// same weather, or moved to the x of now plus half an hour; with a nonzero importance
			// index the live icon is pushed left to make room, with index zero the forecast icon
			// goes just right of the live icon.
			if (todayVisible && !Float.isNaN(momentIconEnd)) {
				float momentIconLeft = momentIcon.getX();
				float momentIconWidth = momentIcon.getWidth(); 
				float momentIconRight = momentIconLeft + momentIconWidth;
				float nextForecastXStart = x;
				float dx = forecastIcon.getWidth() / 2;
				if (nextForecastXStart < momentIconRight + dx) {
					if (momentIcon.frameIndex == forecastIcon.frameIndex) {
						forecastIcon.setVisible(false);
					} else {
						nextForecastXStart = myHost.getXForTime(timeZoneCurrentGmt + 30 * 60 * 1000);
						if (WeatherIcon.getImportanceIndex(forecastIcon.frameIndex) != 0) {
							float leftX = nextForecastXStart - forecastIcon.getWidth() / 2 + 4 * scale;
							if (momentIcon.getX() + momentIcon.getWidth() > leftX) {
								momentIcon.setX(leftX - momentIcon.getWidth());
							}
						} else {
							nextForecastXStart = momentIconRight + dx;
						}
					}
				}
				x = nextForecastXStart;
			}
			float iconX = x - forecastIcon.getWidth() / 2;
			// An icon reaching past the day end plus the margin is hidden but still positioned, so
			// later overlap checks can use it.
			if (forecastIcon.getWidth() + x > maxX + myHost.sideMargin) {
				forecastIcon.setVisible(false);
			}
			forecastIcon.setX((int)iconX);
			forecastIcon.setY((int)(scale * 2));
			
			// Overlaps are checked against the pending icon if there is one, else against the last
			// committed icon.
			WeatherIcon referenceIcon = (pendingIcon == null) ? lastForecastIcon : pendingIcon;
			// Overlap in pixels: right edge of the reference minus left edge of the new icon, e.g.
			// reference at 100 with width 40 and new icon at 130 give 10.
			float collided = referenceIcon == null ? 0 : referenceIcon.getX() + referenceIcon.getWidth() - maxAdvantageDistanceX - (forecastIcon.getX() + maxAdvantageDistanceX);
			boolean collide = collided > 0 && !myDebugShowAllIcons;
			// Resolve the overlap with the previous icon by importance
			if (collide) {
				int importanceIndex = WeatherIcon.getImportanceIndex(forecastIcon.frameIndex);
				int referenceImportanceIndex = WeatherIcon.getImportanceIndex(referenceIcon.frameIndex);
				// The reference is dropped when its importance index is lower than the new icon's;
				// otherwise the new icon is usually moved to butt against the reference's right
				// edge.
				if (referenceImportanceIndex < importanceIndex) {
					referenceIcon.setVisible(false);
					hasHole = false;
				} else if (!(collided > (forecastIcon.getWidth() - maxAdvantageDistanceX) / 2) || !hasHole || referenceImportanceIndex > importanceIndex) {
					forecastIcon.setX(referenceIcon.getX() + referenceIcon.getWidth() - maxAdvantageDistanceX);
					hasHole = true;
				} else if (isLastForecastIconSame) {
					forecastIcon.setVisible(false);
					if (pendingIcon != null) {
						forecastIcon = pendingIcon;
						pendingIcon = null;
					} else {
						forecastIcon = null;
						hasHole = false;
					}
				} else if (pendingIcon != null) {
					pendingIcon.setVisible(false);
					if (forecastIcon.getX() + maxAdvantageDistanceX < referenceIcon.getX() + maxAdvantageDistanceX) {
						forecastIcon.setX(referenceIcon.getX() - maxAdvantageDistanceX);
					} else {
						hasHole = false;
					}
				} else {
					hasHole = false;
				}
			} else {
				hasHole = false;
			}
			// A pending icon that survived is committed: the gap after the previous committed icon
			// is filled first, then it becomes the reference.
			if (pendingIcon != null && pendingIcon.isVisible()) {
				fillForecastIcons(lastForecastIcon, pendingIcon.getX());
				lastForecastIcon = pendingIcon;
			}
			// Consecutive icons with the same frame merge: the earlier one keeps the higher
			// precipitation chance and the later one is hidden.
			if (lastForecastIcon != null && forecastIcon != null && forecastIcon.isVisible() && lastForecastIcon.frameIndex == forecastIcon.frameIndex && !myDebugShowAllIcons) {
				float p1 = lastForecastIcon.getPrecipitationChance();
				float p2 = forecastIcon.getPrecipitationChance();
				if (!Float.isNaN(p2) && !Float.isNaN(p1) && p2 > p1) {
					lastForecastIcon.setPrecipitationChance(p2);
				}
				forecastIcon.setVisible(false);
				pendingIcon = null;
				hasHole = false;
			} else {
				pendingIcon = forecastIcon;
			}
			// After the last interval the remaining space up to that interval's end is filled,
			// closing the row.
			if (i == endForecastIndex && lastForecastIcon != null) {
				if (pendingIcon != null && pendingIcon.isVisible()) {
					fillForecastIcons(lastForecastIcon, pendingIcon.getX());
					fillForecastIcons(pendingIcon, xMax, true);
				} else {
					fillForecastIcons(lastForecastIcon, xMax, true);
				}
			}
		}
		if (DebugLog.debugLogEnabled) {
			DebugLog.logDebug("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - localTime));
		}
	}
	
	/**
	 * The single live icon is found by name or made once from the large atlas, and is drawn fully
	 * opaque.
	 */
	private WeatherIcon requestLiveIcon () {
		String name = "icon_live";
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getTexture());
			icon.name = (name);
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(1);
		return icon;
	}
	
	private int myIconIndex = 0;
	/**
	 * Forecast icons are pooled by counter name; a missing one is made from the small atlas and
	 * added, and each returned icon is made visible at 0.9 alpha.
	 */
	private WeatherIcon requestForecastIcon () {
		String name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getTexture());
			icon.name = (name);
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}
	
	private void fillForecastIcons(WeatherIcon lastForecastIcon, float endX) {
		fillForecastIcons(lastForecastIcon, endX, false);
	}

	/**
	 * Spreads up to four extra icons between the saturated icon's right edge and maxX, each
	 * showing the interval found at its own x. Each icon needs 2.5 times its usable width, e.g.
	 * scale 2 and width 40 give usable width 32, so a 200 pixel span fits two icons with gaps of
	 * (200 - 64) / 3 ≈ 45.3. When filling back, the gap divides by the icon count instead, so the
	 * last icon ends at maxX.
	 */
	private void fillForecastIcons(WeatherIcon saturatedIcon, float maxX, boolean isFillBack) {
		if (saturatedIcon == null) return;
		if (Float.isNaN(maxX)) {
			DebugLog.logSevere("endX is Float.NaN");
			return;
		}
		
		float scale = getStage().getResourceManager().getScaleFactor();

        Moment momentModel = myHost.getMoment();
    	float timeZone = momentModel.getTimeZone();
    	float mx = 0;
    	float ddx = scale * 2;
		float x = saturatedIcon.getX() + saturatedIcon.getWidth() - ddx;
		float maxAllowedX = maxX;
		float availableW = saturatedIcon.getWidth() - 2 * ddx;
		mx = maxAllowedX - x;
		int iconsInGap = (int)Math.floor(mx / (availableW + 1.5f * availableW));
		if (iconsInGap > 4) {
			iconsInGap = 4;
		}
		float gap = (mx - iconsInGap * availableW) / (iconsInGap + 1);
		if (isFillBack) {
			gap = (mx - iconsInGap * availableW) / iconsInGap;
		}
		x += gap;
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		for (int i = 0; i < iconsInGap; i++) {
			float xx = x + i * (availableW + gap);
			
	        // The x is turned into a bar time and shifted back by the zone offset to look up the
	        // GMT forecast interval; positions outside the forecast get no icon.
	        long xGmt = myHost.getTimeForX(xx);
	        xGmt -= (long)(timeZone * 3600000f);
			WeatherInterval interval = forecast.findForecastIntervalForGmt(xGmt);
			if (interval == null) continue;

			boolean isNight = myHost.getLocation().isNightAtGmt(xGmt);
			WeatherIcon forecastIcon = requestForecastIcon();
			forecastIcon.selectWeather(interval.getWeather(), isNight);
			forecastIcon.setX(xx);
			forecastIcon.setY(saturatedIcon.getY());
		}
	}

	/**
	 * Marks the live icon as stale; doLayout clears the flag on the next pass.
	 */
	public void invalidateLive () {
		myIsLiveInvalid = true;
		invalidate();
	}
	
	/**
	 * Turning the debug flag on disables overlap hiding and merging in layoutDay, so every
	 * forecast icon stays shown.
	 */
	public void setDebugShowAllIcons (boolean value) {
		if (myDebugShowAllIcons == value) return;
		
		myDebugShowAllIcons = value;
		invalidate();
	}
	
	public boolean isDebugShowAllIcons () {
		return myDebugShowAllIcons;
	}
	
	private boolean myDebugShowAllIcons = false;
	
}
