/*
 * Two-button snooze/dismiss prompt shown over the HUD, which stores the user's choice in result.
 * The view is built on the first show. show starts both button bindings, fades the view in and
 * makes the host's background visible and interactive; hide reverses each step and then fires
 * onHidden. When onHidden fires, result holds 1 after snooze, 2 after the dismiss button, and -1
 * when dismiss() closes it from code.
 */
package yo.app.forecast.widget;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.gl.control.layout.LayoutConfig;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.signal.Signal;
import rs.lib.texture.TexturedShape;
import yo.lib.gl.GlobalAssets;

public class AlarmPrompt {
	private Control view;
	private AbstractHudScreen host;
	private ButtonBinder snoozeButton;
	private ButtonBinder dismissButton;
	private EventListener snoozeListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onSnooze((Event)e);
		}
		
		public void onSnooze(Event e) {
			DebugLog.logDebug("Snooze");
			// result is set before hide so that onHidden listeners can read the choice.
			result = 1;
			hide();
		}
	};
	private EventListener dismissListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onDismiss((Event)e);
		}
		
		public void onDismiss(Event e) {
			DebugLog.logDebug("Dismiss");
			result = 2;
			hide();
		}
	};
	public Signal onHidden = new Signal();
	private boolean showing = false;
	/**
	 * -1 means no button choice was made.
	 */
	public int result = -1;

	public AlarmPrompt(AbstractHudScreen host) {
		this.host = host;
	}

	/**
	 * Builds a two-column layout with an item size of 64 × scale on tablets and 16 × scale
	 * otherwise, starting at alpha 0 so it stays hidden until show raises the target alpha.
	 */
	public Control buildView() {
		StageView stageView = host.getStage().getResourceManager();
		float scale = stageView.getScaleFactor();
		LayoutConfig config = new LayoutConfig();
		config.setColumns(2);
		config.setItemSize(DeviceConfig.tabletLayout ? 64 * scale : 16 * scale);

		LayoutContainer container = new LayoutContainer(config);
		view = container;
		container.setAlpha(0);

		float margin = 8 * scale;
		TextureAtlas atlas = GlobalAssets.getInstance().atlas;
		SkinnedButton b = createButton();
		b.init();
		b.setIconGap(margin);
		b.setLabelAlign(SkinnedButton.LEFT_ALIGN);
		b.setIcon(new TexturedShape(atlas.getTexture("ic_snooze")));
		b.getOrCreateLabel().setText(Strings.get("Snooze"));
		// The binder is tied to the stage model's ticker and runs only between show and hide.
		snoozeButton = new ButtonBinder(host.stage.getModel().ticker, b);
		b.pressDispatcher.add(snoozeListener);
		// Each button is wrapped in a SkinnedContainer before it is added to the layout.
		SkinnedContainer w = new SkinnedContainer(b);
		container.addChild(w);

		b = createButton();
		b.init();

		b.setIconGap(margin);
		b.setLabelAlign(SkinnedButton.LEFT_ALIGN);
		b.setIcon(new TexturedShape(atlas.getTexture("ic_alarm_off")));
		b.getOrCreateLabel().setText(Strings.get("Dismiss"));
		dismissButton = new ButtonBinder(host.stage.getModel().ticker, b);
		b.pressDispatcher.add(dismissListener);
		w = new SkinnedContainer(b);
		container.addChild(w);

		return view;
	}

	private SkinnedButton createButton() {
		SkinnedButton button = new SkinnedButton();
		button.name = "alarm-prompt-button";
		return button;
	}

	public Control getView() {
		return view;
	}

	public void show() {
		// The view is built once; later calls only restart the bindings and the fade-in.
		if (view == null) {
			buildView();
		}

		snoozeButton.start();
		dismissButton.start();
		showing = true;
		view.setTargetAlpha(1);

		host.showBackground(true);
		host.setBackgroundInteractive(true);
		host.invalidate();
	}

	public void dismiss() {
		result = -1;
		hide();
	}
	
	/**
	 * Uses view and both binders, so an earlier show or buildView is required before hide or
	 * dismiss.
	 */
	private void hide() {
		showing = false;
		snoozeButton.stop();
		dismissButton.stop();
		view.setTargetAlpha(0);

		host.showBackground(false);
		host.setBackgroundInteractive(false);
		host.invalidate();

		// Dispatched last, after the host's background is already hidden and non-interactive.
		onHidden.dispatchEmpty();
	}

	public boolean isShowing() {
		return showing;
	}
}
