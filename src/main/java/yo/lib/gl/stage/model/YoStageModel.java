/*
 * Owns the light, air and thunder models and keeps them updated from moment model changes and
 * ticker frames. Both listeners update in the order thunder, light, air, because light reads the
 * flash state and air reads the light colour. Every change goes into one pending YoStageModelDelta
 * that a DeferredFunction dispatches through onChange. Setters mark the delta's all flag only when
 * their value actually changes.
 */
package yo.lib.gl.stage.model;

import rs.lib.color2.ColorTransform;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.sound.SoundManager;
import rs.lib.thread.DeferredFunction;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What the stage shows, derived from a moment model: the light, the air and the thunder of the
 * moment's weather and time, plus the stage's own settings. Changes are collected in a
 * YoStageModelDelta and dispatched by onChange once per frame, or at once by apply().
 */
public class YoStageModel {
	public String name;
	public String clipDir;
	public int appRole;
	public final MomentModel momentModel;
	public final Moment moment;
	public final SoundManager soundManager;
	public final StageTicker ticker = new StageTicker();
	public final LightModel light;
	public final AirModel air;
	public final ThunderModel thunder;
	public final EggHuntModel eggHuntModel;
	public final NewYearMonitor newYearMonitor;
	public final Signal<Event> onChange = new Signal<>();
	private boolean myIsFun = true;
	/**
	 * Only changed by setAnimatePhotoLanscapes, which marks all as changed.
	 */
	private boolean myIsAnimatePhotoLandscapes;
	private float myScreenTopY = 0;
	/**
	 * The pending delta; null when nothing is waiting to be dispatched.
	 */
	private YoStageModelDelta myDelta;
	private final DeferredFunction myValidateAction;

	private final EventListener<Event> onMomentModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta md = (MomentModelDelta) ((SignalEvent) e).data;
			YoStageModelDelta delta = requestDelta();
			delta.momentModelDelta = md;
			// A change of location, or a full change, counts as a change of everything.
			if (md.all || md.location != null) delta.all = true;
			if (md.weather) delta.weather = true;
			if (md.day) delta.day = true;
			// The time or the weather moved, so the light and the air follow.
			updateWeatherState();
			// Light and air are always marked, even if only the day flag changed.
			delta.light = true;
			delta.air = true;
		}
	};

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Does nothing unless the thunder reports a change, so calm frames request no delta.
			if (!thunder.tick(ticker.delta)) return;
			// Thunder has already advanced in tick, so only light and then air are updated here.
			light.update();
			air.update();
			YoStageModelDelta delta = requestDelta();
			delta.light = true;
			delta.air = true;
		}
	};

	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myDelta == null) return;
			// Cleared before the dispatch, so a listener that requests a delta starts a new one.
			YoStageModelDelta delta = myDelta;
			myDelta = null;
			// Passes the collected delta as the data of a change event.
			onChange.dispatch(new SignalEvent(Event.Companion.getChange(), delta));
		}
	};

	public YoStageModel(MomentModel momentModel, SoundManager soundManager) {
		this.momentModel = momentModel;
		this.moment = momentModel.moment;
		this.soundManager = soundManager;
		// All three sub-models exist before updateWeatherState, since each one reads the others
		// through this host.
		light = new LightModel(this);
		air = new AirModel(this);
		thunder = new ThunderModel(this);
		eggHuntModel = new EggHuntModel();
		newYearMonitor = new NewYearMonitor(this);
		myValidateAction = new DeferredFunction(validate, "YoStageModel.validate()");
		// Computes the initial state before any listener is attached.
		updateWeatherState();
		momentModel.onChange.add(onMomentModelChange);
		ticker.onTick.add(onTick);
	}

	public void dispose() {
		momentModel.onChange.remove(onMomentModelChange);
		ticker.onTick.remove(onTick);
		newYearMonitor.dispose();
		// Releases the deferred validate action's references.
		myValidateAction.clearReferences();
	}

	private void updateWeatherState() {
		// Thunder comes first so that light sees the current flash, and air comes after light so
		// that it reads the new ambient colour.
		thunder.update();
		light.update();
		air.update();
	}

	/**
	 * Every call reschedules the dispatch, so the changes of one frame go out as one delta.
	 */
	public YoStageModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new YoStageModelDelta();
		}
		myValidateAction.scheduleStart();
		return myDelta;
	}

	/**
	 * Dispatches the pending changes now.
	 */
	public void apply() {
		myValidateAction.cancelAndRun();
	}

	public Location getLocation() {
		return momentModel.location;
	}

	public MomentWeather getWeather() {
		return momentModel.weather;
	}

	public MomentAstro getAstro() {
		return momentModel.astro;
	}

	public MomentDay getDay() {
		return momentModel.day;
	}

	/**
	 * The sun's elevation in degrees; 0 while the place is unknown.
	 */
	float getSunElevation() {
		MomentAstro astro = momentModel.astro;
		// astro.apply() is called before sunMoonState is read.
		astro.apply();
		// A null sunMoonState yields 0.
		if (astro.sunMoonState == null) return 0;
		return (float) astro.sunMoonState.sunPosition.elevation;
	}

	/**
	 * Wind across the screen in m/s, positive when it blows from left to right. The viewer looks
	 * north, so a wind from the west (270) blows to the right at full speed.
	 */
	public float getWindSpeed2d() {
		MomentWeather weather = momentModel.weather;
		if (!weather.have) return 0;
		float speed = weather.wind.speed.value;
		if (Float.isNaN(speed)) return 0;
		float direction = weather.wind.direction.value;
		// When the direction is unknown, the full speed counts as blowing to the right.
		if (Float.isNaN(direction)) return speed;
		// For example, a wind from the east (90) gives -sin(90°) * speed, so it blows to the left
		// at full speed.
		return (float) (-Math.sin(Math.toRadians(direction)) * speed);
	}

	/**
	 * Sets the colour transform of a thing at the given distance in metres: lit by the ambient
	 * light and covered by the air.
	 */
	public void findColorTransform(float[] ct, float distance) {
		// Uses the "ground" layer, which is lit by the ambient light.
		findColorTransform(ct, distance, "ground");
	}

	/**
	 * layer "ground" is lit by the ambient light, "snow" reflects a little more of it and "light"
	 * shines by itself. All are covered by the air by their distance.
	 */
	public void findColorTransform(float[] ct, float distance, String layer) {
		int lightColor = light.getAmbientLightColor();
		if (Utils.areEqual(layer, "light")) {
			lightColor = 0xffffff;
		} else if (Utils.areEqual(layer, "snow")) {
			// Snow mixes the ambient light toward white with alpha 0.15.
			lightColor = ColorUtil.blendAlpha(lightColor, 0.15f, 0xffffff);
		}
		float airAlpha = air.distanceAirAlpha(distance);
		// The air cover becomes an alpha byte; for example, 0.54 gives 138.
		int a = Math.round(airAlpha * 255);
		// The mist colour's own alpha bits are masked off and replaced by the distance alpha.
		ColorTransform.setBlendedColor(ct, lightColor, (a << 24) | (air.mistColor & 0xffffff));
	}

	public boolean haveFun() {
		return myIsFun;
	}

	public void setFun(boolean value) {
		// Setting the current value neither requests nor reschedules a delta.
		if (myIsFun == value) return;
		myIsFun = value;
		requestDelta().all = true;
	}

	public void setAnimatePhotoLanscapes(boolean value) {
		if (myIsAnimatePhotoLandscapes == value) return;
		myIsAnimatePhotoLandscapes = value;
		requestDelta().all = true;
	}

	/**
	 * The y of the screen's top edge that is not covered by the HUD, in stage pixels.
	 */
	public float getScreenTopY() {
		return myScreenTopY;
	}

	public void setScreenTopY(float value) {
		// Unchanged values are ignored, so repeated layout calls do not trigger dispatches.
		if (myScreenTopY == value) return;
		myScreenTopY = value;
		requestDelta().all = true;
	}
}
