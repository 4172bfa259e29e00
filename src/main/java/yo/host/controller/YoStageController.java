/*
 * Base class that connects a stage to app options, landscape host events and a parallax source.
 * Subclasses create the stage and apply font styles; the stage field must be set before attach(),
 * which subscribes the listeners that detach() removes. Listener callbacks post their work to the
 * stage or location thread. A sleep counter pauses the stage on each request made while it is not
 * negative and resumes it once the releases bring it to zero or below.
 */
package yo.host.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;
import rs.lib.view.StageView;

import yo.host.YoHost;
import yo.host.location.ParallaxSource;
import yo.host.options.GeneralOptions;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

abstract public class YoStageController {
	protected YoStage stage;
	private boolean optionsListening;
	private EventListener optionsListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			this.onOptionsEvent((Event) event);
		}

		// Posted to the stage thread, where the stage is checked again because detach may null it
		// first.
		public void onOptionsEvent(Event e) {
			if (stage == null) {
				return;
			}

			stage.getThreadController().post(() -> applyModel());
		}

		private Unit applyModel() {
			if (stage != null) {
				applyStageModel();
			}
			return null;
		}
	};

	private EventListener locationListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			this.onLocationEvent((Event) event);
		}

		public void onLocationEvent(Event e) {
			// The update runs on the location's thread, not on the thread that sent the change.
			stage.getModel().getLocation().getThreadController().post(() -> updateParallaxLater());
		}

		private Unit updateParallaxLater() {
			updateParallax();
			return null;
		}
	};
	private ParallaxSource parallaxSource;
	private EventListener landscapeChangeListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			this.swapLandscape((Event) event);
		}

		// Moves the host listener from the old landscape to the new one, so only the current
		// landscape's host events are handled.
		public void swapLandscape(Event event) {
			if (YoStageController.this.landscape != null) {
				YoStageController.this.landscape.onHostEvent.remove(YoStageController.this.landscapeHostListener);
			}
			YoStageController.this.landscape = YoStageController.this.stage.getLandscape();
			if (YoStageController.this.landscape != null) {
				YoStageController.this.landscape.onHostEvent.add(YoStageController.this.landscapeHostListener);
			}
			YoStageController.this.onLandscapeChanged();
		}
	};
	private Landscape landscape;
	private int sleepCounter = 0;

	abstract protected YoStage createStage();

	abstract protected void applyFontStyles();

	/**
	 * Calls createStage on every call; the result is not stored here.
	 */
	public YoStage requireStage() {
		return this.createStage();
	}

	/**
	 * Order matters: the stage is initialised and its model applied before the font styles from
	 * the skins are assigned and the listeners subscribed.
	 */
	public void attach() {
		this.optionsListening = true;
		stage.init();
		this.applyStageModel();
		StageView stageView = this.stage.getRenderer().stage.getResourceManager();
		WidgetSkins skins = new WidgetSkins(stageView);
		stageView.setOwner(skins);
		stage.mediumFontStyle = skins.getMediumFontStyle();
		stage.smallFontStyle = skins.getSmallFontStyle();
		stage.onLandscapeChange.add(this.landscapeChangeListener);
		// Parallax is applied once now and again on each change, but only if a source was set
		// before attach.
		if (this.parallaxSource != null) {
			updateParallax();
			this.parallaxSource.changeSignal.add(this.locationListener);
		}
		Options.getRead().onChange.add(this.optionsListener);
	}

	/**
	 * The parallax source is cleared here, so it must be set again before the next attach.
	 */
	public void detach() {
		if (this.stage == null) return;
		this.stage.onLandscapeChange.remove(this.landscapeChangeListener);
		if (this.landscape != null) {
			this.landscape.onHostEvent.remove(this.landscapeHostListener);
			this.landscape = null;
		}
		if (this.parallaxSource != null) {
			this.parallaxSource.changeSignal.remove(this.locationListener);
			this.parallaxSource = null;
		}
		if (this.optionsListening) {
			Options.getRead().onChange.remove(this.optionsListener);
		}
		this.stage = null;
	}

	private void applyStageModel() {
		YoStageModel m = stage.getStageModel();
		m.setFun(GeneralOptions.isFunEnabled());
		// Photo landscape animation needs both the remote config flag and the user option; either
		// one being false turns it off.
		m.setAnimatePhotoLanscapes(YoHost.getInstance().getRemoteConfigController().getConfigBoolean("photo_landscape_magic_parallax") && GeneralOptions.isAnimatePhotoLandscapes());
		this.applyFontStyles();
	}

	protected void onLandscapeChanged() {
	}

	private void updateParallax() {
		Point2 point = this.parallaxSource.getOffset();
		// With parallax disabled the rotation is reset to 0,0; a stage that is not playing keeps
		// its last rotation.
		if (!this.stage.isParallaxEnabled()) {
			this.stage.setParallaxRotation(0, 0);
			return;
		}
		if (!this.stage.isPlay()) return;
		this.stage.setParallaxRotation(point.getX(), point.getY());
	}

	public void requestSleep2() {
		// A request made while the counter is 0 or above pauses the stage. Example: two requests
		// take the counter 0→1→2, and play resumes only when two releases bring it back to 0.
		if (this.sleepCounter >= 0) {
			if (this.stage != null) {
				this.stage.setPlay(false);
			} else {
				DebugLog.logSevere("YoStageController.requestSleep(), YoStage missing");
			}
		}
		this.sleepCounter++;
		DebugLog.logDebug("requestSleep(), mySleepCounter=" + this.sleepCounter);
	}

	public void releaseSleep2() {
		if (this.stage != null) {
			// Release must come from the stage's thread; the check applies only while a stage
			// exists.
			this.stage.getThreadController().checkThread();
		}
		this.sleepCounter--;
		DebugLog.logDebug("releaseSleep(), mySleepCounter=" + this.sleepCounter);
		if (this.sleepCounter <= 0) {
			if (this.stage != null) {
				this.stage.setPlay(true);
			} else {
				DebugLog.logSevere("YoStageController.releaseSleep(), YoStage missing");
			}
		}
	}

	public void setParallaxSource(ParallaxSource source) {
		this.parallaxSource = source;
	}

	/**
	 * Only the openAlarmClock type opens a screen; any other type is only logged.
	 */
	private static void onLandscapeHostEvent(Event event) {
		LandscapeHostEvent e = (LandscapeHostEvent) event;
		DebugLog.logDebug("onLandscapeHostEvent(), e.type=" + e.getType());
		Context context = SystemContext.getInstance().getContext();
		if (Utils.areEqual(e.getType(), "openAlarmClock")) {
			Intent intent = new Intent(context, AlarmListActivity.class);
			// setFlags replaces the whole flag set.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Android requires a new-task flag when an activity is started from a context that is
			// not an Activity.
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}

	}
	/**
	 * One instance shared by every landscape, so swapLandscape and detach can remove it by
	 * reference.
	 */
	private EventListener landscapeHostListener = (EventListener<Event>) event -> YoStageController.onLandscapeHostEvent(event);

	public YoStage getStage() {
		return this.stage;
	}


}
