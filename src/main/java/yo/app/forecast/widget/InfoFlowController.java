/*
 * Builds and lays out the column of forecast widgets under the HUD: hourly, landscape preview,
 * weather state and timeline, kept in that list order. Visibility and resize changes of any item
 * invalidate the panel and the host so layout(y) runs again. On phones each item is centred. On
 * wider layouts each item is placed in the free span between the time indicator and the HUD panel,
 * or moved down past the share button or the HUD panel when it does not fit. The weather-state
 * panel's action and error events open settings or an error dialog on the task runner, and moving
 * the main panel's slider cancels a press on it.
 */
package yo.app.forecast.widget;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.calendar.Strings;

import yo.activity.MainFragment;
import yo.app.model.LocationHolder;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.moment.MomentModel;

public class InfoFlowController {
	public rs.lib.gl.control.Control infoFlowPanel;
	private ForecastVisibilityController hourlyPanel;
	private LandscapePreviewPanel dailyPanel;
	private WeatherStatePanel weatherStatePanel;
	private VisibilityItem timeline;
	private ArrayList<Control> items;
	private AbstractHudScreen host;

	public InfoFlowController(AbstractHudScreen host) {
		this.items = new ArrayList<>();
		this.host = host;
		LocationHolder locationHolder = host.getHost().getModel();
		LayoutAlgorithm hl = new LayoutAlgorithm();
		hl.setGap(5);
		rs.lib.gl.control.Control infoFlow = new rs.lib.gl.control.Control();
		infoFlow.name = "info-flow";

		this.infoFlowPanel = infoFlow;

		// The list order set here is the top-to-bottom order that layout stacks the items in.
		this.hourlyPanel = new HourlyPanel(this.host.getHost());
		this.items.add(this.hourlyPanel);

		this.dailyPanel = new LandscapePreviewPanel(this.host);
		this.items.add(dailyPanel);

		MomentModel momentModel = locationHolder.getMomentModel();

		this.weatherStatePanel = new WeatherStatePanel(momentModel);
		// Error feedback is shown only when the remote config flag is on and neither debug logging
		// nor test mode is active.
		weatherStatePanel.setShowWeatherErrorFeedback(YoHost.getInstance().getRemoteConfigController().getConfigBoolean("show_weather_error_feedback") && !DebugLog.debugLogEnabled && !DebugLog.isTest);
		this.items.add(this.weatherStatePanel);
		this.weatherStatePanel.setHudReadConflict(this.host.getHudContainer());

		// Only a MainFragment host gets the action and error listeners, so the MainFragment cast
		// in openWeatherSettings holds.
		boolean editable = host.getHost().getFragmentActivity() instanceof MainFragment;
		weatherStatePanel.setEditable(editable);
		if (editable) {
			this.weatherStatePanel.getOnAction().add(this.onActionListener);
			this.weatherStatePanel.getOnErrorAction().add(this.onErrorListener);
		}

		this.timeline = new VisibilityItem(this.host);
		StageView stageView = this.host.getStage().getResourceManager();
		this.timeline.setTextFactory(stageView.getOwner().getFirstSlot());
        this.items.add(this.timeline);

		int L = this.items.size();
		for (int i = 0; i < L; i++) {
			Control item = this.items.get(i);
			item.onVisibleChange.add(this.onVisibleListener);
			item.onResize.add(this.onResizeListener);
			infoFlow.addChild(item);
		}

		// Dragging the main panel's slider cancels any press in progress on the weather panel.
		this.host.getMainView().getSlider().onMove.add(this.onOptionsListener);
		this.updateVisibility();
	}

	/**
	 * Removes listeners and disposes each item. items is set to null afterwards, so layout and the
	 * listeners must not run after this.
	 */
	public void dispose() {

		int L = this.items.size();
		for (int i = 0; i < L; i++) {
			Control item = this.items.get(i);
			item.onVisibleChange.remove(this.onVisibleListener);
			item.onResize.remove(this.onResizeListener);
			item.dispose();
		}
		this.items.clear();
		this.items = null;


		this.weatherStatePanel.getOnAction().remove(this.onActionListener);
		this.weatherStatePanel.getOnErrorAction().remove(this.onErrorListener);
		this.weatherStatePanel = null;

		this.hourlyPanel = null;
		this.timeline = null;
		this.dailyPanel = null;

		this.host.getMainView().getSlider().onMove.remove(this.onOptionsListener);
	}

	/**
	 * Stacks the visible items from y. Each item starts at y plus the heights and gaps of the
	 * items above it, and the panel height is their total. Example at density 2, so gap 8, with
	 * heights 100 and 60: the tops are y and y+108, and the height is 176.
	 */
	public void layout (float y) {

		boolean dir = Strings.rtl;
		float density = this.host.getStage().getResourceManager().getScaleFactor();
		LayoutAlgorithm hl = new LayoutAlgorithm();
		hl.setGap(5);
		rs.lib.gl.control.Control infoFlow = new rs.lib.gl.control.Control();
		infoFlow.name = "info-flow";
		float gap = 4 * density;
		float space2 = 16 * density;
		float infoFlowWidth = this.host.getWidth();

		rs.lib.gl.control.SkinnedButton shareButton = this.host.getSideMenu().getButton();
		TimeIndicator timeIndicator;

		boolean stack = true;

		boolean timelineLayout = false;
		if (shareButton.isVisible()) {
			this.host.getSideMenu().refresh();
		}

		float itemY = y;
		float itemHeight = 0;

		int L = this.items.size();
		for (int i = 0; i < L; i++) {
			Control item = this.items.get(i);
			if (!item.isVisible()) {
				continue;
			}

			timelineLayout = false;
			// The timeline spans the host width less four times space2, which is 64 × density, and
			// always sits one gap below the share button.
			if (item == this.timeline && this.timeline.isVisible()) {
				this.timeline.setWidth((infoFlowWidth - space2 * 4));
				timelineLayout = true;
			}

			float itemX = infoFlowWidth/2 - item.getWidth()/2;

			if (DeviceConfig.phoneLayout) {
				if (stack) {
					stack = false;
				}
			} else {
				// The inspector is used while the HUD panel is open and the temperature indicator
				// otherwise. hudPanelMaxX is the width that panel covers on the right.
				Control hudPanel = this.host.getPanelController().getInspector();
				Control temperatureIndicator = this.host.getPanelController().getTemperatureIndicator();
				if (!this.host.getPanelController().getPanel().isOpen()) {
					hudPanel = temperatureIndicator;
				}

				float hudPanelMaxX = infoFlowWidth - hudPanel.getX();

				timeIndicator = this.host.getSideBar().getTimeIndicator();
				float timeIndicatorMaxX = timeIndicator.getX() + timeIndicator.getWidth();
				float margins = space2 * 2;
				boolean belowHudPanel = false;

				// The search for room is a cascade. First the item tries the row between the time
				// indicator and the HUD panel. Next it tries beside the share button, then below
				// it. Last it goes below the HUD panel, where the right-side reserve drops to 0.
				if (infoFlowWidth - (timeIndicatorMaxX + hudPanelMaxX + margins) < item.getWidth()) {
					float shareButtonMaxX = shareButton.getX() + shareButton.getWidth();
					itemY = shareButton.getY();
					if (infoFlowWidth - (shareButtonMaxX + hudPanelMaxX + margins) < item.getWidth()) {
						itemY = shareButton.getY() + shareButton.getHeight() + gap;
						if (infoFlowWidth - (hudPanelMaxX + 0 + margins) < item.getWidth()) {
							itemY = hudPanel.getY() + hudPanel.getHeight() + gap;
							hudPanelMaxX = 0;
							belowHudPanel = true;
						}
					}
				}
				// Centres the item in the free span. Example: width 1000, time indicator end 200,
				// HUD panel x 700, so the reserve is 300 and the margins are 32. The free span is
				// 468, so an item 300 wide gets x = 200 + 16 + 234 - 150 = 300.
				itemX = timeIndicatorMaxX + space2 + (infoFlowWidth - (timeIndicatorMaxX + hudPanelMaxX + margins)) / 2 - item.getWidth() / 2;

				// clamp to the hudPanel
				if (!belowHudPanel && itemX + item.getWidth() > hudPanel.getX() - space2) {
					itemX = hudPanel.getX() - space2 - item.getWidth();
				}

				// clamp to the left edge
				if (itemX < 0) {
					itemX = 0;
				}
			}

			if (timelineLayout) {
				itemY = shareButton.getY() + shareButton.getHeight() + gap;
			}

			// Positions are cast to int to snap to whole pixels. The next itemY is then rebuilt
			// from y, so a row chosen by the cascade affects only this item.
			item.setX((int) itemX);
			item.setY((int) itemY);
			itemHeight += item.getHeight() + gap;
			itemY = y + itemHeight;

		}

		infoFlowPanel.setHeight(itemHeight);
	}

	public void refresh() {
		this.updateVisibility();
	}

	private void onVisibleChanged(Event e) {
		this.updateLayout();
	}

	private void onResized(Event event) {
		this.updateLayout();
	}

	private EventListener onVisibleListener = (EventListener<Event>) (e) -> this.onVisibleChanged(e);
	private EventListener onResizeListener = (EventListener<Event>) (e) -> this.onResized(e);

	/**
	 * The panel is visible when the emulated layout or the info-flow option is on, and only in
	 * layout mode 0.
	 */
	private void updateVisibility () {
		boolean visible = DeviceConfig.emulatedLayout || GeneralOptions.isInfoFlowVisible();
		visible = visible && this.host.getLayoutMode() == 0;
		this.infoFlowPanel.setVisible(visible);
	}

	/**
	 * Called for any item's visibility or size change; it marks the panel and the host for layout
	 * again and re-evaluates visibility.
	 */
	private void updateLayout() {
		this.infoFlowPanel.invalidate();
		this.host.invalidate();
		this.updateVisibility();

	}

	private EventListener onOptionsListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			this.handleOptions((Event)e);
		}
		
		public void handleOptions (Event e) {
			InfoFlowController.this.weatherStatePanel.cancelPress();
		}
	};

	private EventListener onActionListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			this.handleAction((Event)e);
		}

		// Settings are opened through the task runner rather than inside the event dispatch.
		public void handleAction (final Event e) {
			SystemContext.getInstance().taskRunner.post(()->this.openWeatherSettings());
		}

		private kotlin.Unit openWeatherSettings() {
			MainFragment fragment = (MainFragment) InfoFlowController.this.host.getHost().getFragmentActivity();
			fragment.openWeatherSettings();
			return null;
		}
	};

	private EventListener onErrorListener = new EventListener () {
		@Override
		public void onEvent(Object e) {


			// The error is read when the event fires, so the dialog shows that error even if the
			// panel's error changes before the posted task runs.
			final LibException error = InfoFlowController.this.weatherStatePanel.getCurrentError();

			SystemContext.getInstance().taskRunner.post(()->{

				Activity activity = InfoFlowController.this.host.getHost().getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Strings.get("Error"));
				// The internal detail is preferred; the error message is used when there is none.
				String s = error.getInternalDetail();
				if (s == null) s = error.getErrorMessage();
				builder.setMessage(s);
				builder.create().show();

				return null;
			});
		}
	};
}
