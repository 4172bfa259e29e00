/*
 * Shows the current temperature from a moment model as centered text, with an optional expand mark
 * in the lower-left corner that can pulse. Stage add subscribes to moment-model, unit-preference
 * and resource-manager changes, and stage removal unsubscribes the same three. Each change leads
 * into update or updateColor, which read the theme's color and alpha from the stage's resource
 * manager. update sets the text and the mark's visibility, then invalidates so doLayout can place
 * both children and size the picked skin. The text field and mark exist only after doInit, so the
 * setters guard the mark against null.
 */
package yo.lib.gl.ui;

import rs.lib.gl.control.SkinnedContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.stage.text.TextFormat;
import rs.lib.view.StageView;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.signal.SignalEvent;
import rs.lib.units.WeatherPrefs;
import yo.lib.gl.GlobalAssets;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends SkinnedContainer {
	private EventListener<Event> onMomentModelChange = (Event e)-> {
		MomentModelDelta d = (MomentModelDelta)((SignalEvent)e).data;
		// Only deltas flagged as full or weather-related reformat the text; other moment changes
		// are ignored.
		if (d.all || d.weather) update();
	};
	private EventListener<Event> onUnitSystemChange = (Event e)->{
		// The refresh is posted to this control's thread controller instead of running inside the
		// preference listener.
		getThreadController().post(()-> { update(); return null; });
	};
	private EventListener<Event> onSchemeChange = (Event e)-> {
		updateColor();
	};
	private EventListener<Event> tickHighlight = new EventListener<Event>() {
		public void onEvent (Event event) {
			Event e = (Event)event;
			if (myIsExpandHintVisible && myExpandMark != null) {
				// Triangle wave over one period: with the default 1500 ms, elapsed 0 gives 1, 375
				// gives |0.25-0.5|*2 = 0.5, 750 gives 0 and 1125 gives 0.5 again, so the mark
				// fades out and back in each period.
				float t = Math.abs((myHighlightTimer.getElapsed() % myHighlightPeriod) / (float)myHighlightPeriod - 0.5f) * 2;
				myExpandMark.setAlpha( t * 1);
			}
		}
	};
	public Signal onExpandableChange = new Signal();
	public TextFormat fontStyle;
	private boolean myIsExpandable = false;
	private DisplayObjectContainer myTransparentSkin;
	private boolean myIsTransparent = false;
	/**
	 * Milliseconds for one full fade-out-and-in cycle of the expand mark.
	 */
	private int myHighlightPeriod = 1500;
	private boolean myIsExpandHintVisible;
	private Timer myHighlightTimer;
	private TextField myTxt;
	private DisplayObject myExpandMark;
	private MomentModel myMomentModel;

	public TemperatureIndicator (MomentModel momentModel) {
		super(null);
		myMomentModel = momentModel;
		name = "TemperatureIndicator";
	}

	protected void doDispose () {
		super.doDispose();
		if (myHighlightTimer != null) {
			myHighlightTimer.stop();
			myHighlightTimer = null;
		}
	}

	protected void doInit () {
		TextField txt = new TextField(fontStyle);
		addChild(txt);
		myTxt = txt;
		// Starts hidden; update and setExpandable show it only while the indicator is expandable.
		myExpandMark = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("expand-mark"));
		myExpandMark.setColor(0xffffff);
		myExpandMark.setVisible(false);
		addChild(myExpandMark);
	}

	protected void doStageAdded () {
		super.doStageAdded();
		getStage().getResourceManager().getChanged().add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		WeatherPrefs.getInstance().onChange.add(onUnitSystemChange);
		// Runs after subscribing so the text matches the model as soon as the control appears.
		update();
	}

	protected void doStageRemoved () {
		super.doStageRemoved();
		getStage().getResourceManager().getChanged().remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		WeatherPrefs.getInstance().onChange.remove(onUnitSystemChange);
	}

	public void setTransparent (boolean v) {
		if (myIsTransparent == v) return;
		myIsTransparent = v;
		invalidateSkin();
	}

	private void update () {
		String s;
		s = WeatherUtil.formatTemperature(myMomentModel.weather, false);
		myTxt.setText(s);
		updateColor();
		if (myExpandMark != null) myExpandMark.setVisible(myIsExpandable);
		invalidate();
	}
	
	protected void doLayout () {
		if (getStage() == null) return;
		
		// The skin is refreshed first so the one sized below is the currently picked one.
		if (myIsInvalidSkin) updateSkin();

		// Centers the text and floors to whole pixels, e.g. width 100 and text width 31 give
		// floor(34.5) = 34.
		myTxt.setX((float)Math.floor(getWidth() / 2 - myTxt.getTextWidth() / 2));
		myTxt.setY((float)Math.floor(getHeight() / 2 - myTxt.getTextHeight() / 2));

		// Margin of four units times the stage scale factor; a factor of 2 puts the mark 8 pixels
		// from the left and bottom edges.
		float m = getStage().getResourceManager().getScaleFactor() * 4;
		myExpandMark.setX((int)(m));
		myExpandMark.setY((int)(actualHeight - DisplayUtil.INSTANCE.getHeight(myExpandMark) - m));

		// The theme may give no skin; then there is none to size.
		if (mySkin != null) DisplayUtil.INSTANCE.setSize(mySkin, actualWidth, actualHeight);
	}

	private void updateColor () {
		StageView view = getStage().getResourceManager();
		int c = view.getIntParam("color");
		float a = view.getFloatParam("alpha");
		myTxt.setColor(c);
		myTxt.setAlpha(a);
		myExpandMark.setColor(0xffffff);
		// While the hint pulses, the highlight timer drives the mark's alpha, so the theme alpha
		// is applied only when the hint is off.
		if (!myIsExpandHintVisible) myExpandMark.setAlpha(a);
	}

	public void setExpandable (boolean v) {
		if (myIsExpandable == v) return;
		myIsExpandable = v;
		if (myExpandMark != null) myExpandMark.setVisible(v);
		invalidateSkin();
		// Listeners are notified after the flag and mark visibility change, even when called
		// before init.
		onExpandableChange.dispatch(null);
	}

	public boolean isExpandable () {
		return myIsExpandable;
	}
	
	protected DisplayObject doPickSkin () {
		DisplayObject obj = myDefaultSkin;
		if (myIsTransparent) {
			// May be null when no transparent skin was set; doLayout then skips sizing.
			obj = myTransparentSkin;
		}
		return obj;
	}

	public void setTransparentSkin (DisplayObjectContainer obj) {
		if (myTransparentSkin == obj) return;
		myTransparentSkin = obj;
		invalidateSkin();
	}

	/**
	 * The timer is created once and reused; showing the hint starts it and hiding it stops it.
	 */
	public void setExpandHintVisible (boolean v) {
		if (myIsExpandHintVisible == v) return;
		myIsExpandHintVisible = v;
		if (!v) {
			if (myHighlightTimer != null) myHighlightTimer.stop();
			// Restores the theme alpha the pulse overrode; updateColor reads the stage, so this
			// waits until the control is on stage.
			if (getStage() != null && myExpandMark != null) updateColor();
			return;
		}
		if (myHighlightTimer == null) {
			// Integer division gives a 16 ms interval, roughly 60 ticks per second.
			myHighlightTimer = new Timer(1000 / 60);
			myHighlightTimer.getEventDispatcher().add(tickHighlight);
		}
		myHighlightTimer.start();
	}

	public TextField getTxt () {
		return myTxt;
	}
}
