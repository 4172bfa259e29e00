/*
 * Shows a "Landscape - Preview" label with Select and Cancel buttons while the stage is in
 * landscape preview mode, and hides itself otherwise. Select stores the previewed landscape id on
 * the current location's info on the task runner, then clears the stage's preview flag back on the
 * host's thread. Cancel clears the preview flag at once, looks up the location's stored landscape
 * id on the task runner and reselects it through the app on the panel's thread. Visibility follows
 * stage.landscapePreview and is recomputed on stage add, on landscape change and after each
 * action. Each posted step checks isDisposed before touching state.
 */
package yo.app.forecast.widget;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.core.RsRunnable;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.layout.HorizontalLayout;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.gl.control.layout.VerticalLayout;
import rs.lib.util.Utils;

import yo.app.AppCore;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapePreviewPanel extends LayoutContainer {
	private EventListener landscapeListener;
	private EventListener selectHandler;
	private EventListener cancelHandler;
	private AbstractHudScreen host;

	public LandscapePreviewPanel(final AbstractHudScreen host) {
		super(createPreviewLayout(host));
		landscapeListener = (EventListener<Event>) e -> onLandscapeChanged(e);
		selectHandler = new EventListener() {
			public void onEvent(Object e) {
				handle((Event)e);
			}

			// The landscape and location ids are read on the press thread, so the background write
			// uses the values from the moment of the press.
			public void handle(Event event) {
				YoStage stage = host.stage;
				String landscapeId = stage.getLandscape().info.getId();
				Location location = host.getHost().getModel().getLocation();
				String locationId = location.getId();
				SystemContext.getInstance().taskRunner.post(()->applyLocation(location, locationId, landscapeId, stage));
			}

			// Stores the previewed landscape for the location when it differs from the current one
			private kotlin.Unit applyLocation(Location location, String locationId, String landscapeId, YoStage stage) {
				if(isDisposed()) return null;
				LocationManager locationManager = location.getLocationManager();
				// The location id is resolved to a city id first, and the stored info is looked up
				// by that city id.
				String cityId = locationManager.resolveCityId(locationId);
				LocationInfo info = LocationInfoCollection.geti().get(cityId);

				String current = YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(locationId);
				// Writes only when the settings' landscape for this location differs from the
				// previewed one. After changing the info, the location manager is invalidated and
				// applied so the change takes effect.
				if(!Utils.areEqual(current, landscapeId)) {
					info.setLandscapeId(landscapeId);
					info.apply();
					locationManager.invalidate();
					locationManager.apply();
				}
				
				// Leaving preview mode is posted back to the host's thread after the write, so the
				// panel hides only once the choice is saved.
				host.getThreadController().post(() -> {
						if(isDisposed()) return kotlin.Unit.INSTANCE;
						stage.landscapePreview = false;
						updateVisibility();
						return kotlin.Unit.INSTANCE;
				});
				return null;
			}
		};

		cancelHandler = new EventListener() {
			public void onEvent(Object e) {
				handle((Event)e);
			}

			// Unlike Select, the preview flag is cleared and the panel hidden synchronously. The
			// lookup runs on the task runner and the reselect is posted back to this panel's
			// thread controller.
			public void handle(Event event) {
				YoStage stage = host.stage;
				AppCore app = host.getHost();
				Location location = app.getModel().getLocation();
				location.getInfo();
				String locationId = location.getId();
				SystemContext.getInstance().taskRunner.post(() -> {
						if(isDisposed()) return kotlin.Unit.INSTANCE;
						String landscapeId = YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(locationId);
						
						LandscapePreviewPanel.this.getThreadController().post(() -> {
								if(isDisposed()) return kotlin.Unit.INSTANCE;
								app.selectLandscape(landscapeId, false);
								return kotlin.Unit.INSTANCE;
						});
						return kotlin.Unit.INSTANCE;
				});
				stage.landscapePreview = false;
				updateVisibility();
			}
		};		
		
		this.host = host;
		YoStage stage = host.stage;
		SkinnedButton label = new SkinnedButton();
		label.setInteractive(false);
		label.init();
		label.setLabelText(Strings.get("Landscape") + " - " + Strings.get("Preview"));
		label.apply();
		this.addChild(label);
		float scale = host.getStage().getResourceManager().getScaleFactor();
		HorizontalLayout layout = new HorizontalLayout();
		// Buttons sit 20 scaled units apart, for example 40 at scale 2.
		layout.setGap(20*scale);
		layout.setAlign(2);
		LayoutContainer buttonContainer = new LayoutContainer(layout);
		this.addChild(buttonContainer);
		SkinnedButton button = new SkinnedButton();
		button.init();
		button.setLabelText(Strings.get("Select"));
		buttonContainer.addChild(button);
		button.pressDispatcher.add(selectHandler);
		SkinnedButton cancelButton = new SkinnedButton();
		cancelButton.init();
		cancelButton.setLabelText(Strings.get("Cancel"));
		buttonContainer.addChild(cancelButton);
		cancelButton.pressDispatcher.add(cancelHandler);
		buttonContainer.apply();
		// Removed again in doDispose, so a disposed panel stops reacting to landscape changes.
		stage.onLandscapeChange.add(landscapeListener);
	}

	public void doDispose() {
		host.stage.onLandscapeChange.remove(landscapeListener);
		super.doDispose();
	}

	protected void doStageAdded() {
		super.doStageAdded();
		updateVisibility();
	}

	/**
	 * Static because it is called inside super(...); it stacks the label above the button row with
	 * a 20-scaled-unit gap.
	 */
	private static LayoutAlgorithm createPreviewLayout(AbstractHudScreen host) {
		float scale = host.getStage().getResourceManager().getScaleFactor();
		VerticalLayout result = new VerticalLayout();
		result.setGap(20.0F * scale);
		result.setAlign(5);
		return result;
	}

	private void onLandscapeChanged(Event e) {
		updateVisibility();
	}

	private void updateVisibility() {
		YoStage stage = host.stage;
		stage.getLandscape();
		host.getStage().getResourceManager().getScaleFactor();
		// The panel's visibility depends only on the stage's preview flag.
		setVisible(stage.landscapePreview);
		invalidate();
		apply();
	}
}
