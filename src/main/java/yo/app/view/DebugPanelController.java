/*
 * Shows an optional on-screen debug panel and switches a fixed debug time with canned weather.
 * enable subscribes to option changes, and each change posts updatePanelVisibility to the host
 * thread. That method first applies the virtual-reality option through setDebugTime, then shows or
 * hides the panel, creating it and a SoundWatcher on first show. Panel buttons open a
 * precipitation dialog, drive the random landscape manager, or fire landscape special events.
 * disable drops the option listener and the sound watcher.
 */
package yo.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import kotlin.Unit;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.core.RsRunnable;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.layout.HorizontalLayout;
import rs.lib.json.JsonUtil;
import rs.lib.sound.SoundWatcher;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.app.AppCore;
import yo.app.R;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.model.LocationHolder;
import yo.host.RandomLandscapeManager;
import yo.host.YoHost;
import yo.host.options.DebugOptions;
import yo.host.ui.DummyAdapter;
import yo.host.ui.DummyAdapter.Item;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class DebugPanelController {
	private AppCore host;
	private LayoutContainer panel;
	private SoundWatcher bindingWatcher;
	private String actorId;
	
	public DebugPanelController(AppCore host) {
		this.host = host;
		this.actorId = "seagull1";
	}
	
	public void enable() {
		Options.getRead().onChange.add(optionsListener );
		updatePanelVisibility();
	}
	
	private EventListener<Event> optionsListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Option changes are re-posted to the host's thread controller before any panel or
			// model work.
			host.getThreadController().post(() -> updatePanel());
		}

		private Unit updatePanel() {
			updatePanelVisibility();
			return null;
		}
		
	};
	
	private EventListener<Event> renderListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			if (host.getView() == null) return;
			host.getView().surfaceView.requestRender();
		}
		
	};
	
	public void disable() {
		Options.getRead().onChange.remove(optionsListener );
		if (bindingWatcher != null) {
			bindingWatcher.dispose();
			bindingWatcher = null;
		}
	}
	
	private EventListener<Event> showDialogListener = event -> scheduleDialog(event);
	
	private void scheduleDialog(Event event) {
		// The dialog is built in a task posted to the system task runner, not inside the button
		// press itself.
		SystemContext.getInstance().taskRunner.post(() -> this.runShowDialog());
	}
	
	private Unit runShowDialog() {
		showWeatherDialog();
		return null;
	}
	
	private void updatePanelVisibility() {
		AbstractHudScreen hud = host.getView().hud;
		// Debug time follows the virtual-reality option on every visibility update; setDebugTime
		// ignores calls that do not change its state.
		setDebugTime(DebugOptions.isVirtualReality());
		// The panel shows only when both the panel option and the global DebugFlags switch are on.
		boolean isPanelVisible = DebugOptions.isPanelVisible() && DebugFlags.enabled;
		if (isPanelVisible) {
			// Created and attached to the HUD's main view once; later updates only toggle
			// visibility.
			if (panel == null) {
				panel = createDebugPanel();
				bindingWatcher = new SoundWatcher(host.getSoundManager()); 
				hud.getMainView().addChild(panel);
			}
			panel.setVisible(true);
			return;
		}
		// Nothing to hide when the panel was never created.
		if (panel == null) return;
		panel.setVisible(false);
		hud.invalidate();
	}
	
	private EventListener<Event> randomDialogListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event event) {
			Landscape landscape = host.getView().hud.stage.getLandscape();
			// Runs on the system task runner: asks the random landscape manager to schedule its
			// next download worker with argument 0.
			SystemContext.getInstance().taskRunner.post(() -> {
					YoHost host = YoHost.getInstance();
					host.getRandomLandscapeSettings().getRandom().scheduleNextDownloadWorker(0);
					return Unit.INSTANCE;
			});
		}
	};
	
	private EventListener<Event> randomSwitchListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event event) {
			Landscape landscape = host.getView().hud.stage.getLandscape();
			SystemContext.getInstance().taskRunner.post(() -> switchLandscape());
		}

		private static Unit switchLandscape() {
			YoHost host = YoHost.getInstance();
			RandomLandscapeManager manager = host.getRandomLandscapeSettings().getRandom();
			// A switch only happens once the current random landscape counts as seen; otherwise
			// the press does nothing.
			if (manager.isSeen()) {
				manager.switchLandscape();
				manager.scheduleNextDownloadWorker(0);
			}
			return null;
		}
	};

	/**
	 * Q, W, E and R are special landscape dependent events.
	 */
	private EventListener<Event> specialQListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event event) {
			host.getView().hud.stage.getLandscape().specialEvent("q");
		}
	};
	private EventListener<Event> specialWListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event event) {
			host.getView().hud.stage.getLandscape().specialEvent("w");
		}
	};
	private EventListener<Event> specialEListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event event) {
			host.getView().hud.stage.getLandscape().specialEvent("e");
		}
	};
	private EventListener<Event> specialRListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event event) {
			host.getView().hud.stage.getLandscape().specialEvent("r");
		}
	};
	
	private LayoutContainer createDebugPanel() {
		float density = host.getView().getStage().getResourceManager().getScaleFactor();
		HorizontalLayout lp = new HorizontalLayout();
		// Spacing scales with the resource density: density 2 gives a 10 px gap and 20 px padding.
		lp.setGap(5 * density);
		lp.setAlign(7);
		lp.setPadding(10 * density);
		LayoutContainer result = new LayoutContainer(lp);
		result.name = "Debug Panel";
		
		// Buttons in order: pr opens the precipitation dialog, a and b drive random landscapes, q
		// and w fire special events.
		SkinnedButton actuatorButton = new SkinnedButton();
		actuatorButton.init();
		actuatorButton.getOrCreateLabel().setText("pr");
		actuatorButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
		actuatorButton.pressDispatcher.add(showDialogListener );
		result.addChild(actuatorButton);
		
		SkinnedButton aButton = new SkinnedButton();
		aButton.init();
		aButton.getOrCreateLabel().setText("a");
		aButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
		aButton.pressDispatcher.add(randomDialogListener );
		result.addChild(aButton);
		
		SkinnedButton bButton = new SkinnedButton();
		bButton.init();
		bButton.getOrCreateLabel().setText("b");
		bButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
		bButton.pressDispatcher.add(randomSwitchListener );
		result.addChild(bButton);
		
		SkinnedButton qButton = new SkinnedButton();
		qButton.init();
		qButton.getOrCreateLabel().setText("q");
		qButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
		qButton.pressDispatcher.add(specialQListener );
		result.addChild(qButton);
		
		SkinnedButton wButton = new SkinnedButton();
		wButton.init();
		wButton.getOrCreateLabel().setText("w");
		wButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
		wButton.pressDispatcher.add(specialWListener);
		result.addChild(wButton);
		
		return result;
	}
	
	public void showWeatherDialog() {
		Context context = host.getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View dialogView = inflater.inflate(R.layout.simple_list_layout, null);
		ListView list = (ListView)dialogView.findViewById(R.id.list);
		// Each item's label and value are the same word; onDialogItemClick reads the value.
		Item[] items = new Item[] {
			new Item("default", "default"),
			new Item("light", "light"),
			new Item("regular", "regular"),
			new Item("heavy", "heavy")
		};
		ListAdapter adapter = new DummyAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, items);
		list.setAdapter(adapter);
		// The handler captures list, so the chosen item is looked up in its adapter by position.
		list.setOnItemClickListener((parent, clicked, position, id) -> this.onDialogItemClick(list, parent, clicked, position, id));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
	    AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void onDialogItemClick(ListView list, AdapterView parent, View clicked, int position, long id) {
		Item item = (Item)list.getAdapter().getItem(position);
		String mode = item.value;
		MomentWeatherController controller = host.getModel().getMomentModel().weatherController;
		MomentWeather weather = controller.getDebugWeather();
		Precipitation p = weather.sky.precipitation;
		// default marks precipitation as not provided and leaves mode and intensity alone. Any
		// other item clears the error, falls back to snow when no mode is set, and uses the item
		// as intensity; heavy with no mode gives heavy snow.
		boolean isDefault = Utils.areEqual(mode, "default");
		p.error = isDefault ? "notProvided" : null;
		if (!isDefault) {
			if (p.mode == null) p.mode = "snow";
			p.intensity = mode;
		}
		// The controller's debug weather is changed in place here; it is invalidated later on the
		// host thread.
		host.getThreadController().post(() -> {
				controller.invalidate();
				return Unit.INSTANCE;
		});
	}
	
	/**
	 * Starts false, so a first call with false returns without touching the model.
	 */
	private boolean debugTimeEnabled = false;
	/**
	 * Promo weather JSON is read once and cached; its start times are shifted only on that first
	 * read, using the fixed time current then.
	 */
	private JSONObject currentJson;
	private JSONObject forecastJson;
	
	private void setDebugTime(boolean isDebugTimeEnabled) {
		if (debugTimeEnabled == isDebugTimeEnabled) return;
		debugTimeEnabled = isDebugTimeEnabled;
		LocationHolder appModel = host.getModel();
		Location myLocation = appModel.getLocation();
		MomentModel momentModel = appModel.getMomentModel();
		float timeZone = (float)momentModel.moment.getTimeZone();
		// Turning off clears the fixed time with 0. It returns the moment to live, drops the debug
		// season and both debug weather feeds, then reapplies the moment model.
		if (!isDebugTimeEnabled) {
			DateUtil.setFixedTime(0);
			momentModel.moment.goLive();
			momentModel.moment.resetDayStart();
			momentModel.day.setDebugSeasonId(null);
			myLocation.weather.current.setDebugJson(null);
			myLocation.weather.forecast.setDebugJson(null);			
			momentModel.invalidateAll();
			momentModel.apply();
			return;
		}
		// The offset is cast to int before multiplying, so a fractional zone loses its fraction:
		// 5.5 subtracts 5 hours, 18,000,000 ms.
		long now = DateUtil.dateFromFields(2014, 4, 15, 7, 20, 0) - (int)timeZone * 60 * 60 * 1000;//3600000 hour
		DateUtil.setFixedTime(now);
		DebugLog.logDebug("TimeUtil.debugGmt=" + now + ", timeZone=" + timeZone);
		
		momentModel.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
		momentModel.moment.resetDayStart();
		momentModel.moment.validate();

		
        now = DateUtil.currentTime();
		if (currentJson == null) {
			try {
				currentJson = JsonUtil.readJson("weather/currentForPromo.js");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// On a failed read this returns with the fixed time and summer season set but no debug
			// weather applied. debugTimeEnabled stays true, so a repeated true call returns early
			// without retrying.
			if (currentJson == null) return;
			DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, now);
		}
		myLocation.weather.current.setDebugJson(currentJson);
		if (forecastJson == null) {
			try {
				forecastJson = JsonUtil.readJson("weather/forecastForPromo.js");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			if (forecastJson == null) return;
			// Forecast times are shifted by the timezone, not by now, as in PromoWeatherStep.
			DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timeZone);
		}
		myLocation.weather.forecast.setDebugJson(forecastJson);
		momentModel.invalidateAll();
		momentModel.apply();
		
	}
	
	public LayoutContainer getPanel() {
		return panel;
	}
	
}
