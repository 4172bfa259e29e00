/*
 * Keeps a fixed list of three seasonal HUD items and shows the ones that report themselves active.
 * updateItems refreshes each item's day state, subscribes the container to its signal, and adds
 * only the active items as children. Later ItemEvents re-apply layout for the event's item
 * according to its active flag. showAt tweens the container in or out over the HUD.
 */
package app.worldcup;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.LayoutConfig;
import rs.lib.gl.ui.Tween;
import rs.lib.gl.display.LayoutUtils;
import yo.app.AppCore;
import yo.app.forecast.widget.AbstractHudScreen;

public class WorldCupContainer extends LayoutContainer  {
	private AppCore app;
	private ArrayList<WorldCupItem> items = new ArrayList<WorldCupItem>();
	private Tween tweener;
	private EventListener updateListener = (e)->{onItemEvent((Event) e);} ;
	
	public WorldCupContainer(AppCore app) {
		super(createLayoutConfig());
		
		this.app = app;
		
		items.add(new HolidayCountdown(app));
		items.add(new EggHuntWidget(app));
		items.add(new BallWidget(app));
		this.tweener = new Tween(this);
	}

	@Override
	protected void doDispose() {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			WorldCupItem item = items.get(i);
			// Each item is unsubscribed before disposal, and already disposed items are skipped.
			item.signal.remove(this.updateListener);
			if (!item.isDisposed()) item.dispose();
		}
		
		items.clear();
		items = null;
		
		if (tweener.isActive()) {
			tweener.cancel();
			tweener = null;
		}
		
		super.doDispose();
	}

	private static LayoutConfig createLayoutConfig() {
		return new LayoutConfig();
	}

	public void updateItems() {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			WorldCupItem item = items.get(i);
			item.onWorldCupDay();
			// Inactive items are subscribed too, so they can later report activation through
			// onItemEvent.
			item.signal.add(this.updateListener);
			if (!item.isActive()) continue;
			addChild(item);
		}
	}
	
	public void showAt(boolean isShow) {
		AbstractHudScreen hud = app.getView().hud;
		setX(0);
		tweener.attach(hud);
		// State 1 is used for showing and state 2 for hiding.
		tweener.setState(isShow ? 1 : 2);
		tweener.apply();
	}
	
	private void onItemEvent(Event e) {
		ItemEvent event = (ItemEvent)e;
		WorldCupItem item = event.item;
		LayoutUtils.applyLayout(this, event.item, item.isActive());
	}
	
}
