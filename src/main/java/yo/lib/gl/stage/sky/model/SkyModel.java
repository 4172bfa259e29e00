/*
 * Turns the sun and moon positions from a stage model's moment model into points inside a sky
 * rectangle, and turns sun elevation plus mist into a cached sky color gradient. The stage model's
 * onChange listener clears that cached gradient and recomputes the sun's vertical angle range when
 * the moment, weather, air, day or location changes. Every state change goes through requestDelta,
 * which keeps a single pending SkyModelDelta and schedules the deferred validate. The validate
 * runnable then sends the delta through onChange and clears it, and apply runs it right away.
 * dispose must be called to detach the stage listener and the mist cover.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.astro.AstroPoint;
import rs.lib.astro.DayTimeCalculator;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.color.spec.ColorFill;
import rs.lib.color.spec.ColorGradients;
import rs.lib.util3.DebugFlags;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.MillisCalendar;
import rs.lib.signal.SignalEvent;
import rs.lib.signal.Signal;
import rs.lib.thread.DeferredFunction;
import rs.lib.time.DateUtil;
import rs.lib.time.IsoDates;
import rs.lib.time.Moment;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;

public final class SkyModel {
	public static int BOTTOM_OVERCAST_COLOR = 0x9DAAB2;
	public static int TOP_OVERCAST_COLOR = 0xACC3D6;
	public static final int DARK_OVERCAST_BACKGROUND = 0x4A5A65;
	public static final int DARK_OVERCAST_FOREGROUND = 0x7F96A4;
	public static final int OVERCAST_FOREGROUND = 0xE0E0E0;
	/**
	 * Java copies the value of BOTTOM_OVERCAST_COLOR when the class is initialized, so a later
	 * assignment to that non-final field does not change this constant.
	 */
	public static final int OVERCAST_BACKGROUND = BOTTOM_OVERCAST_COLOR;
	public static final float HORIZON_DISTANCE = 7000;
	public static final float TOP_DISTANCE = 2000;
	public YoStageModel stageModel;
	public String name;
	public Point2 screenshotMoonPoint;
	public static float DEFAULT_WIDTH = 1024;
	/**
	 * The sun is observed only if its screen elevation is at least this value
	 */
	private static float SUN_INVISIBLE_ELEVATION = -2;
	/**
	 * Default vertical angle range used by the sun
	 */
	private static float DEFAULT_VERTICAL_ANGLE = 40;
	public static float DEFAULT_SUN_DIAMETER = 60;
	public static float DEFAULT_MOON_DIAMETER = 40;
	/**
	 * initStatic builds this list once from the overcast colors current at that moment and never
	 * rebuilds it.
	 */
	private static ArrayList<ColorFill> OVERCAST_GRADIENT;
	public boolean useHackScreenGap = true;
	public MomentModel momentModel;
	/**
	 * Triggered when model data is changed
	 */
	public Signal onChange;
	private SkyModelDelta myDelta;

	/**
	 * Folds each stage delta into the pending sky delta and drops the cached gradient whenever its
	 * inputs may have changed.
	 */
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)event).data;
			SkyModelDelta skyDelta = requestDelta();
			skyDelta.stageDelta = delta;
			// A new moment moves the sun, and the gradient is chosen by sun elevation.
			if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.moment)) {
				myGradient = null;
			}
			// Weather and air feed the mist cover, so the mist is flagged and the blended gradient
			// is rebuilt.
			if (delta.weather || delta.air){
				skyDelta.mist = true;
				myGradient = null;
			}

			// The noon sun elevation depends only on the day and the place, so it is recomputed
			// only for full, day or location changes.
			if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.all) || delta.day || (delta.momentModelDelta != null && delta.momentModelDelta.location != null && (delta.momentModelDelta.location.all || delta.momentModelDelta.location.switched))) {
				updateMaxSunElevation();
			}
		}
	};

	private DeferredFunction myValidateAction;
	private ArrayList<ColorFill> myGradient;

	/**
	 * myDelta is cleared before dispatch, so a listener that calls requestDelta during the event
	 * starts a fresh delta instead of changing the one being delivered.
	 */
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myDelta == null) return;
			SignalEvent event = new SignalEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
			onChange.dispatch(event);
		}
	};
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private float myX = 0;
	private float myY = 0;
	private float myWidth = 400;
	private float myHeight = 400;
	/**
	 * NaN means the sun uses the full sky width; see getSunXForAsimuth.
	 */
	private float mySunAzimuthWidth = Float.NaN;
	private float mySunVerticalAngleRange;
	private float myMoonVerticalAngleRange;
	private float myDistance = Float.NaN;
	private float myScale = 1;
	/**
	 * The sun elevation found by updateMaxSunElevation, which floored at 10 becomes the sun's
	 * vertical angle range.
	 */
	private double myMaxSunElevation = 0;
	private float myMinimalOvercastSheetLight = 0;
	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();
	private boolean myIsSunVisible = true;
	private boolean myIsMoonVisible = true;
	private boolean myIsCloudsVisible = true;
	private int myOvercastForeground = OVERCAST_FOREGROUND;
	private int myOvercastBackground = OVERCAST_BACKGROUND;
	private SkyMistCover myMistCover;

	/**
	 * updateMaxSunElevation runs before the listener is attached, so the sun range starts from the
	 * current day without waiting for a stage change.
	 */
	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		this.momentModel = stageModel.momentModel;
		this.onChange = new Signal();

		myValidateAction = new DeferredFunction(validate, "SkyModel.validate()");
		mySunVerticalAngleRange = DEFAULT_VERTICAL_ANGLE;
		myMoonVerticalAngleRange = 20;
		myMistCover = new SkyMistCover(this);

		updateMaxSunElevation();

		stageModel.onChange.add(onStageModelChange);

	}

	public void dispose() {
		stageModel.onChange.remove(onStageModelChange);
		myMistCover.dispose();
	}

	/**
	 * This is the raw astronomical elevation; sunElevationToY compresses it for the screen later.
	 */
	public float getSunScreenElevation() {
		return (float)momentModel.astro.sunMoonState.sunPosition.elevation;
	}

	/**
	 * Unlike the sun, the moon's elevation is compressed here, against the fixed moon range of 20.
	 */
	public float getMoonScreenElevation() {
		return (float)adaptPlanetElevationForScreen(momentModel.astro.sunMoonState.moon.elevation, myMoonVerticalAngleRange);
	}

	/**
	 * Sets the calendar from the local day start, shifts it by the time zone and asks the
	 * calculator for the sun elevation at that moment. For example, a peak of 5 degrees gives a
	 * range of 10, and 60 gives 60. Without location info it returns early and the earlier range
	 * stays.
	 */
	private void updateMaxSunElevation() {
		Location location = stageModel.getLocation();
		DayTimeCalculator dayTimeCalculator = location.getSunMoonStateComputer();
		Moment moment = momentModel.moment;
		long value = moment.getLocalDayStart();
		MillisCalendar c = IsoDates.getCalendar();
		c.setMillis(value);
		c.setField(10, 12);
		dayTimeCalculator.setTime(DateUtil.subtractHours(c.getMillis(), moment.getTimeZone()));
		LocationInfo info = location.getInfo();
		if (info == null) return;
		myMaxSunElevation = dayTimeCalculator.getSunPosition(info.getEarthPosition()).elevation;
		setSunVerticalAngleRange((float)(myMaxSunElevation < 10 ? 10 : myMaxSunElevation));
	}

	/**
	 * Elevations up to three quarters of the range pass unchanged, and anything higher is squeezed
	 * linearly so that 90 lands on the range. With range 40: v=30 and d=10, so 60 becomes
	 * 30+10*30/60=35 and 90 becomes 40.
	 */
	private double adaptPlanetElevationForScreen(double elevation, float verticalAngleRange) {
		if (elevation > 90) {
			DebugLog.logSevere("elevation > 90, value=" + elevation);
			elevation = 90;
		}
		float k = 3;
		if (elevation > k * verticalAngleRange / 4) {
			float k2 = 1;
			float d = k2 * verticalAngleRange / 4;
			float v = k * verticalAngleRange / 4;
			elevation = v + d * (elevation - v) / (90 - v);
		}
		return elevation;
	}

	/**
	 * Stage coordinates are sky coordinates multiplied by myScale.
	 */
	public Point2 getSunPointInsideStage(Point2 result) {
		getSunPointInsideSky(result);
		result.setX(result.getX() * myScale);
		result.setY(result.getY() * myScale);
		return result;
	}

	/**
	 * Returns null when the width is NaN or the sun position is missing; otherwise x comes from
	 * the azimuth and y from the elevation.
	 */
	public Point2 getSunPointInsideSky(Point2 result) {
		if (Float.isNaN(myWidth)) {
			DebugLog.logSevere("getSunLocation(), this.width instanceof NaN");
			return null;
		}
		AstroPoint sunState = momentModel.astro.sunMoonState.sunPosition;
		if (sunState == null) {
			DebugLog.logSevere("SkyModel.get-sunPoint(), sunp missing");
			return null;
		}
		double azimuth = sunState.azimuth;
		double elevation = getSunScreenElevation();
		result.setX(getSunXForAsimuth((float)azimuth));
		result.setY(sunElevationToY(elevation));
		return result;
	}

	/**
	 * Only a transition phase of exactly 1 counts as fully covered.
	 */
	public boolean isCoveredWithClouds() {
		return momentModel.weather.sky.getOvercastTransitionPhase() == 1;
	}

	public int getSunColor() {
		float value = getSunScreenElevation();
		int color = (Integer)SunColorInterpolator.instance.get(value);
		return color;
	}

	public float getSunDiameter() {
		float value = getSunScreenElevation();
		float sunDiameter = (Float)SunDiameterInterpolator.instance.get(value);
		return sunDiameter;
	}

	/**
	 * A set screenshotMoonPoint overrides the computed position entirely.
	 */
	public Point2 getMoonPointInsideSky(Point2 result) {
		Point2 p = screenshotMoonPoint;
		if (p != null) {
			result.setX(p.getX());
			result.setY(p.getY());
			return result;
		}

		AstroPoint moonState = momentModel.astro.sunMoonState.moon;
		if (moonState == null) return null;
		double azimuth = moonState.azimuth;
		float elevation = getMoonScreenElevation();

		float x = getMoonXForAsimuth(azimuth);
		float y = moonElevationToY(elevation);
		result.setX(x);
		result.setY(y);

		return result;
	}

	public Point2 getMoonPointInsideStage(Point2 result) {
		getMoonPointInsideSky(result);
		result.setX(result.getX() * myScale);
		result.setY(result.getY() * myScale);
		return result;
	}

	/**
	 * Maps 0..360 degrees onto a span of mySunAzimuthWidth centered in the sky. With width 1000,
	 * span 600 and azimuth 90: 0.25*600 + (1000-600)/2 = 350.
	 */
	private float getSunXForAsimuth(float asimuth) {
		if (Float.isNaN(myWidth)) {
			DebugLog.logSevere("getSunXForAsimuth(), getWidth() is undefined");
			return Float.NaN;
		}
		if (momentModel.location.getInfo() == null) {
			DebugLog.logSevere("getSunXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		// A negative latitude shifts the azimuth by 180 degrees, so the sky is read from the
		// opposite side.
		if (momentModel.location.getInfo().getEarthPosition().getLatitude() < 0) {
			asimuth = (asimuth + 180) % 360;
		}
		float x = asimuth / 360;
		float xw = myWidth;
		if (!Float.isNaN(mySunAzimuthWidth)) {
			xw = mySunAzimuthWidth;
		}
		x = x * xw + 1 * (myWidth - xw) / 2;
		return x;
	}

	/**
	 * The moon always uses the full width.
	 */
	private float getMoonXForAsimuth(double asimuth) {
		float x = 0;
		if (momentModel.location.getInfo() == null) {
			DebugLog.logSevere("getMoonXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		if (momentModel.location.getInfo().getEarthPosition().getLatitude() < 0) {
			asimuth = (asimuth + 180) % 360;
		}
		x = (float)(myWidth * asimuth / 360);
		return x;
	}

	/**
	 * The result is cached until myGradient is reset to null, after an astro, weather, air or mist
	 * change.
	 */
	public ArrayList<ColorFill> getGradient() {
		if (myGradient != null) {
			return myGradient;
		}
		// The stops are chosen by the raw sun elevation, not the screen-adapted one.
		double sunHeight = momentModel.astro.sunMoonState.sunPosition.elevation;
		myGradient = (ArrayList<ColorFill>)mySunLevelToSkyGradientInterpolator.getCopy((float)sunHeight);
		// Merge sky color with mist color
		ArrayList<ColorFill> mistGradient = myMistCover.getAlphaGradient();
		if (mistGradient != null) {
			// Each stop's color is blended with the mist color and alpha sampled at that stop's
			// own ratio.
			for (ColorFill colorFill:myGradient) {
				ColorGradients.interpolate(mistGradient, colorFill.ratio, myTempAlphaColor);
				colorFill.color = ColorUtil.blendAlpha(colorFill.color, myTempAlphaColor.alpha, myTempAlphaColor.color);
			}
		}
		return myGradient;
	}

	/**
	 * Finds the first stop whose ratio is at least the given ratio and interpolates from the stop
	 * before it. A ratio at or before the first stop returns that stop's color, and a ratio past
	 * the last stop returns -1.
	 */
	public int findGradientColorForRatio(int ratio) {
		if (ratio < 0 || ratio > 255) {
			throw new RuntimeException("ratio is out of range, ratio=" + ratio);
		}
		ArrayList<ColorFill> gradient = getGradient();
		ColorFill first = gradient.get(0);
		ColorFill from = null;
		int n = gradient.size();
		for (int i = 0; i < n; i++) {
			ColorFill stop = gradient.get(i);
			if (ratio <= stop.ratio) {
				if (from == null) {
					return stop.color;
				}
				float r = (ratio - from.ratio) / (stop.ratio - from.ratio);
				return ColorUtil.lerp(from.color, stop.color, r);
			}
			from = stop;
		}
		return -1;
	}

	public void setLocation(float x, float y) {
		if (myX == x && myY == y) return;
		myX = x;
		myY = y;
		requestDelta().location = true;
	}

	/**
	 * Width is always checked, but height is checked only when DebugFlags is enabled; a rejected
	 * size leaves the old size in place.
	 */
	public void setSize(float w, float h) {
		if (Float.isNaN(w) || w <= 0) {
			DebugLog.analyticsAssert2("SkyModel.setSize(), unexpected width", "width=" + w);
			return;
		}
		if (DebugFlags.enabled && (Float.isNaN(h) || h <= 0)) {
			DebugLog.analyticsAssert2("SkyModel.setSize(), unexpected height", "height=" + h);
			return;
		}
		if (myWidth == w && myHeight == h) return;
		myWidth = w;
		myHeight = h;
		requestDelta().size = true;
		// The mist cover is invalidated here because a resized sky changes what it covers.
		myMistCover.invalidate();
	}

	/**
	 * y grows downward from the bottom edge. With height 800, screen top 200, scale 1 and range
	 * 40: skyHeight=600, and elevation 20 gives y1=300 and y=500. Elevation 0 sits at the bottom
	 * (800).
	 */
	private float sunElevationToY(double elevation) {
		float minimalSkyHeight = DEFAULT_SUN_DIAMETER * 2;
		float topY = stageModel.getScreenTopY() / getScale();
		// sky height in pixels, not less than minimalSkyHeight
		double skyHeight = Math.max(minimalSkyHeight, myHeight - topY);
		double y1 = adaptPlanetElevationForScreen(elevation, mySunVerticalAngleRange);
		y1 = y1 / mySunVerticalAngleRange * skyHeight;
		float y = myHeight - (float)y1;
		return y;
	}

	/**
	 * Expects an elevation already adapted by getMoonScreenElevation and applies no compression
	 * itself; the top is lowered by half a sun diameter. With height 800 and top 200:
	 * skyHeight=570, and elevation 10 at range 20 gives y=800-285=515.
	 */
	public float moonElevationToY(double elevation) {
		float minimalSkyHeight = DEFAULT_SUN_DIAMETER * 2;
		float topY = stageModel.getScreenTopY() / getScale();
		topY += DEFAULT_SUN_DIAMETER / 2;
		// sky height in pixels, not less than minimalSkyHeight
		double skyHeight = Math.max(minimalSkyHeight, myHeight - topY);
		double y1 = (elevation) / myMoonVerticalAngleRange * skyHeight;
		float y = myHeight - (float)y1;
		return y;
	}

	public float getMoonDiameter() {
		double elevation = getMoonScreenElevation();
		return (Float)MoonDiameterInterpolator.instance.get((float)elevation);
	}

	/**
	 * Picks the sky color behind the moon's current y.
	 */
	public int createMoonDarkColor() {
		float y = moonElevationToY(getMoonScreenElevation());
		return getSkyColorForY(y);
	}

	/**
	 * y is turned into a 0..255 gradient position, clamped at both ends. With height 800, y=200
	 * gives 0.25*255=63.75. A zero height or a failed lookup returns white.
	 */
	public int getSkyColorForY(float y) {
		if (myHeight == 0) return 0xFFFFFF;
		float ratio = y / myHeight;
		if (ratio < 0) {
			ratio = 0;
		}
		else if (ratio > 1) {
			ratio = 1;
		}
		float gradientPos = ratio * 255;
		AlphaColor c = ColorGradients.interpolate(getGradient(), gradientPos, myTempAlphaColor);
		if (c == null) {
			DebugLog.logSevere("alphaColor is null");
			return 0xFFFFFF;
		}
		return c.color;
	}

	/**
	 * Angles outside 1..90 are logged and ignored, and no delta is requested.
	 */
	public void setSunVerticalAngleRange(float angle) {
		if (angle < 1 || angle > 90) {
			DebugLog.logSevere("ClassicSkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + angle);
			return;
		}
		mySunVerticalAngleRange = angle;
	}

	// ///// overcast mist ////////////////////////////

	public static float getSunCoverAlpha(float y) {
		// alpha = 0.045529 * exp(-0.2 + 3.2894 * y), clamped to [0, 1]
		double a0 = -0.2;
		double b0 = 3.2894;
		float e = 0.045529f;
		// For example, y=0 gives about 0.037 and y=1 gives about 1.0.
		float alpha = (float)Math.exp(a0 + b0 * y) * e;
		alpha = Math.min(1, Math.max(0, alpha));
		return alpha;
	}

	/**
	 * Every caller shares the same static list instance.
	 */
	public static ArrayList<ColorFill> getOvercastGradient() {
		initStatic();
		return OVERCAST_GRADIENT;
	}

	public void setScale(float value) {
		if (myScale == value) return;
		myScale = value;
		requestDelta().size = true;
	}

	public float getScale() {
		return myScale;
	}

	/**
	 * The top overcast color sits at ratio 0 and the bottom color at 255, matching the top-down
	 * ratio used by getSkyColorForY.
	 */
	private static ArrayList<ColorFill> initStatic() {
		if (OVERCAST_GRADIENT == null) {
			ArrayList<ColorFill> g = new ArrayList<ColorFill>();
			g.add(new ColorFill(TOP_OVERCAST_COLOR, 0));
			g.add(new ColorFill(BOTTOM_OVERCAST_COLOR, 255));
			OVERCAST_GRADIENT = g;
		}
		return OVERCAST_GRADIENT;
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public SkyMistCover getMistCover() {
		return myMistCover;
	}

	/**
	 * Drops the cached gradient so the next getGradient blends in the new mist, and flags the mist
	 * in the pending delta.
	 */
	void invalidateMist() {
		myGradient = null;
		requestDelta().mist = true;
	}

	/**
	 * Sends any pending delta right away instead of waiting for the deferred run.
	 */
	public void apply() {
		myValidateAction.cancelAndRun();
	}

	/**
	 * Every setter in one cycle shares this delta, so their flags reach listeners as a single
	 * change event; each call schedules the deferred validate again.
	 */
	public SkyModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new SkyModelDelta();
		}
		myValidateAction.scheduleStart();
		return myDelta;
	}

	/**
	 * No delta is requested, so the new width only shows up on the next position query.
	 */
	public void setSunAzimuthWidth(float value) {
		if (mySunAzimuthWidth == value) return;
		mySunAzimuthWidth = value;
	}

	public void setSunVisible(boolean value) {
		if (myIsSunVisible == value) return;
		myIsSunVisible = value;
		requestDelta().all = true;
	}

	public boolean isSunVisible() {
		return myIsSunVisible;
	}

	/**
	 * Full overcast hides the sun; otherwise the raw elevation must be at least
	 * SUN_INVISIBLE_ELEVATION.
	 */
	public boolean isSunObserved() {
		if (isCoveredWithClouds()) return false;
		float sunElevation = getSunScreenElevation();
		return sunElevation >= SUN_INVISIBLE_ELEVATION;
	}

	public void setMoonVisible(boolean value) {
		if (myIsMoonVisible == value) return;
		myIsMoonVisible = value;
		requestDelta().all = true;
	}

	public boolean isMoonVisible() {
		return myIsMoonVisible;
	}

	public boolean isCloudsVisible() {
		return myIsCloudsVisible;
	}

	public void setCloudsVisible(boolean value) {
		if (myIsCloudsVisible == value) return;
		myIsCloudsVisible = value;
		requestDelta().all = true;
	}

	public int getOvercastForeground() {
		return myOvercastForeground;
	}

	/**
	 * Overcast colors and light affect the whole sky, so each change sets the all flag.
	 */
	public void setOvercastForeground(int value) {
		if (myOvercastForeground == value) return;
		myOvercastForeground = value;
		requestDelta().all = true;
	}

	public int getOvercastBackground() {
		return myOvercastBackground;
	}

	public void setOvercastBackground(int value) {
		if (myOvercastBackground == value) return;
		myOvercastBackground = value;
		requestDelta().all = true;
	}

	public void setMinimalOvercastSheetLight(float value) {
		if (myMinimalOvercastSheetLight == value) return;
		myMinimalOvercastSheetLight = value;
		requestDelta().all = true;
	}

	public float getMinimalOvercastSheetLight() {
		return myMinimalOvercastSheetLight;
	}
}
