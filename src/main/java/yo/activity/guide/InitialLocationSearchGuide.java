/*
 * Waits for the user to pick a home location. While running, it puts the HUD button from
 * getAlarmComponent() into initial-search mode and finishes once the location manager reports a
 * fixed home id. Button work is posted to the app thread controller and skipped once the guide is
 * disposing. A pressed button is released, and the search timer can put it back into initial
 * search after the guide resumes from a pause.
 */
package yo.activity.guide;

import kotlin.Unit;
import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;

import yo.app.forecast.widget.HeaderLocationButton2;
import yo.host.YoHost;
import yo.lib.model.location.LocationManager;

public class InitialLocationSearchGuide extends Guide {
	private Timer timer;
	private EventListener homeChangeListener = (EventListener<Event>) (event) -> {onLocationChange(event);};
	private HeaderLocationButton2 locationButton;
	
	public InitialLocationSearchGuide(GuideController controller) {
		super(controller);
		// The timer is started only from onResumed, so it runs only after a pause-to-resume
		// transition.
		this.timer = new Timer(5000L, 1);
		this.timer.getEventDispatcher().add(searchTimerListener);
	}
	
	protected void onStart() {
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		// Starting when a home is already fixed is treated as a failure, and the guide finishes at
		// once.
		if (manager.getFixedHomeId() != null) {
			DebugLog.failWithMessage("InitialLocationSearchGuide.doStart(), homeId is already selected");
			finish();
			return;
		}
		manager.onChange.add(homeChangeListener);
		this.getApp().getThreadController().post(()->{return this.attachLocationButton();});
	}
	
	
	private Unit attachLocationButton() {
		if (this.disposing) {
			return null;
		}
		// onStart posts attachLocationButton only once, so an existing button here is an error;
		// the timer path below skips quietly instead.
		if (this.locationButton != null) {
			throw new RuntimeException("unexpected state, myButtonController != null");
		}
		this.locationButton = this.getApp().getView().hud.getMenu().getAlarmComponent();
		this.locationButton.showInitialSearch();
		this.locationButton.pressListeners.add(buttonListener);
		return null;
	}

	protected void onFinish() {
		YoHost.getInstance().getModel().getLocationManager().onChange.remove(this.homeChangeListener);
		if (timer.isRunning()) {
			timer.stop();
		}
		this.getApp().getThreadController().post(() -> {return this.hideLocationButton();});
	}
	
	private Unit hideLocationButton() {
		if (this.disposing) {
			return null;
		}
		if (this.locationButton != null) {
			this.locationButton.pressListeners.remove(this.buttonListener);
			this.locationButton = null;
		}
		return null;
	}
	
	protected void onPaused() {
		this.timer.stop();
	}

	protected void onResumed() {
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		// The countdown restarts from zero, cancel then start, only while no home is fixed.
		if (manager.getFixedHomeId() == null) {
			timer.cancel();
			timer.start();
		}
	}
	
	@Override
	protected void onDispose() {
		// do nothing
	}

	private void onLocationChange(Event e) {
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager(); 
		// Only a change that leaves a fixed home finishes the guide; other changes are ignored.
		if (manager.getFixedHomeId() != null) {
			this.onHomeSelected();
		} 
	}
	
	private void onHomeSelected() {
		DebugLog.logDebug("InitialLocaitonSearchGuide.onHomeSelected()");
		finish();
	}

	private final EventListener searchTimerListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onSearchTimer((Event)event);
		}
		public void onSearchTimer(Event e) {
			getApp().getThreadController().post(()->{return this.showLocationButton();});
		}
		
		private Unit showLocationButton() {
			if (InitialLocationSearchGuide.this.disposing) {
				return null;
			}
			// Still holding the button means it was not pressed, so there is nothing to redo.
			if (InitialLocationSearchGuide.this.locationButton != null) {
				return null;
			}
			locationButton = getApp().getView().hud.getMenu().getAlarmComponent();
			locationButton.showInitialSearch();
			locationButton.pressListeners.add(buttonListener);
			return null;
		}
	};
	
	private EventListener buttonListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onLocationButtonAction((Event)event);
		}
		public void onLocationButtonAction(Event e) {
			DebugLog.logDebug("onLocationButtonAction()");
			// After a press the button is released, so a later timer tick can show initial search
			// again.
			locationButton.pressListeners.remove(buttonListener);
			locationButton = null;
		}
	};
}
