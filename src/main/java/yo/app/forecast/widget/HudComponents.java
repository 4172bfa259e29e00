/*
 * Creates and holds the header's parts: a HeaderParent root, a location button inserted as its
 * first child, and a tutorial controller and more-menu button built from this object.
 * getOrCreateHudRoot builds them once, while getHudRoot returns null until then.
 */
package yo.app.forecast.widget;

import yo.app.AppCore;

public class HudComponents {
	public int sideLength = 14;
	private AppCore app;
	private HeaderParent headerParent;
	private HeaderLocationButton2 alarmComponent;
	private TutorialController rComponent;
	private MoreMenuButton hudRoot;

	public HudComponents(AppCore app) {
		this.app = app;
	}

	public HeaderParent createComponents() {
		HeaderParent parent = new HeaderParent(getApp());
		parent.init();
		headerParent = parent;

		alarmComponent = new HeaderLocationButton2(getApp(), parent);
		parent.addChildAt(alarmComponent.getButton(), 0);

		rComponent = new TutorialController(this);
		rComponent.init();

		hudRoot = new MoreMenuButton(this);
		hudRoot.layout();
		return parent;
	}

	/**
	 * The null checks let this run before createComponents; the HeaderParent itself is not
	 * disposed here.
	 */
	public void disposeComponents() {
		if (alarmComponent != null) {
			alarmComponent.dispose();
		}

		if (rComponent != null) {
			rComponent.dispose();
		}
		if (hudRoot != null) {
			hudRoot.dispose();
		}
	}

	public HeaderLocationButton2 getAlarmComponent() {
		return alarmComponent;
	}

	public TutorialController getRComponent() {
		return rComponent;
	}

	public AppCore getApp() {
		return app;
	}

	public HeaderParent getHudRoot() {
		return headerParent;
	}

	public HeaderParent getOrCreateHudRoot() {
		if (headerParent == null) {
			headerParent = createComponents();
		}
		return headerParent;
	}
}
