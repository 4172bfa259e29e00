/*
 * Keeps the forecast panel's own Moment and the app's Moment in step in both directions, and
 * limits the panel's day count while the unlock manager is locked. The panel is created on the
 * first getPanel, which subscribes to both moments and to unlock changes; dispose removes those
 * subscriptions. The updating flag stops the feedback loop: while the app moment is copied into
 * the panel, panel change events are ignored, so only other changes to the panel moment are copied
 * back to the app.
 */
package yo.app.forecast.widget;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import yo.app.AppCore;
import yo.app.model.LocationHolder;
import yo.host.YoHost;
import yo.host.settings.UnlockManager;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

public class ForecastPanelController {
	private ForecastPanel panel;
	/**
	 * Starts true so panel events during setup are ignored; createPanel clears it after the first
	 * copy.
	 */
	private boolean updating = true;
	private AppCore app;

	public ForecastPanelController(AppCore app) {
		this.app = app;
	}

	public void dispose(){
		if (panel != null) {
			YoHost.getInstance().getModel().getUnlockManager().changed.remove(appMomentListener);
			app.getModel().getMomentModel().moment.eventDispatcher.remove(momentListener);
			panel.getMoment().eventDispatcher.remove(panelMomentListener);
			panel.dispose();
			panel = null;
		}
	}

	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			applyAppMoment((Event)event);
			
		}
		
		public void applyAppMoment (Event e) {
			updating = true;
			Moment app_moment = app.getModel().getMomentModel().moment;
			Moment panel_moment = panel.getMoment();
			panel_moment.assign(app_moment);
			updating = false;
		}
	};
	
	private EventListener panelMomentListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			applyPanelMoment((Event)event);
		}
		
		public void applyPanelMoment (Event e) {
			if (updating) return;
			// The landscape window's gesture state is reset before the panel's moment overwrites
			// the app's.
			app.getView().hud.getLandscapeWindow().reset();
			
			Moment app_moment = app.getModel().getMomentModel().moment;
			Moment panel_moment = panel.getMoment();
			app_moment.assign(panel_moment);
		}
	};
	
	private EventListener appMomentListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			onAppMomentChanged((Event)event);
		}
		
		public void onAppMomentChanged(Event e) {
			// Unlock changes are ignored while the app is disposing; otherwise the day-count
			// update is posted to the GL thread controller, and a missing controller throws.
			if (app.isDisposing()) return;
			if (app.getThreadController() == null) throw new RuntimeException("App.glThreadController is null");
			app.getThreadController().post(() -> updateDayCountLater());
		}

		private kotlin.Unit updateDayCountLater() {
			// The panel may have been disposed by the time the posted task runs.
			if (panel != null) updateDayCount();
			return null;
		}
	};

	public ForecastPanel getPanel() {
		if (panel == null) panel = createPanel();
		return panel;
	}

	public ForecastPanel getPanelOrNull() {
		return panel;
	}

	public rs.lib.gl.control.Control getDefaultFocus() {
		return getPanel();
	}

	private ForecastPanel createPanel () {
		float scale = app.getView().getStage().getResourceManager().getScaleFactor();
		LocationHolder model = app.getModel();
		model.getMomentModel().moment.eventDispatcher.add(momentListener);
		panel = new ForecastPanel(model.getLocation());
		panel.setAutoSwipeToSelection(true);
		panel.getMoment().eventDispatcher.add(panelMomentListener);
		// This copy happens while updating is still true, so panelMomentListener does not write it
		// back to the app.
		panel.getMoment().assign(model.getMomentModel().moment);
		panel.sideMargin = (int)(20 * scale);
		updating = false;
		updateDayCount();

		YoHost host = YoHost.getInstance();
		host.getModel().getUnlockManager().changed.add(appMomentListener);
		return panel;
	}
	
	private void updateDayCount() {
		YoHost host = YoHost.getInstance();
		UnlockManager um = host.getModel().getUnlockManager();
		int value = -1;
		// The panel receives -1 when not locked; otherwise it receives the number of days left.
		if (um.isLocked()) {
			value = um.getDaysLeft();
		}
		panel.setLimitedDayCount(value);
	}
}
