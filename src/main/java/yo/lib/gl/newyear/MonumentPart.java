/*
 * Hides a monument while garlands are shown, and adds or disposes a child AngelPart according to
 * the stage day's isNotableDate(2). It listens to the new-year monitor's garland event from attach
 * to detach and redoes the whole state on day changes, while light-only changes just recolor snow
 * and ground. A "sweeper" child is visible only when neither garlands nor the angel are present.
 */
package yo.lib.gl.newyear;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class MonumentPart extends LandscapePart {
	private EventListener<Event> garlandListener;
	private DisplayObject sweeper;
	private LandscapePart angelPart;
	private String holiday;

	public MonumentPart(String name) {
		super(name);
		// Kept in a field so the same listener instance can be removed in doDetach.
		garlandListener = (e) -> onGarlandsVisibleChange(e);
		holiday = null;
	}

	@Override
	protected void doInit() {
		setDistance(270);
	}

	@Override
	protected void doAttach() {
		updateState();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(garlandListener);
	}
	
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(garlandListener);
	}

	private void onGarlandsVisibleChange(Event e) {
		updateState();
	}
	
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.day) {
			updateState();
		}
		else if (d.light) {
			updateSnow();
		}
	}
	
	private void updateState() {
		DisplayObject monument = getDob();
		boolean visible = stageModel.newYearMonitor.toShowGarlands();
		monument.setVisible(!visible);
		
		String h = "angel";
		boolean isAngel = stageModel.getDay().isNotableDate(2);
		if(!isAngel)
			h = null;
		
		// Acts only when the holiday tag changes, so repeated updates keep the existing AngelPart
		// instead of rebuilding it.
		if (!Utils.areEqual(holiday, h)) {
			holiday = h;
			AngelPart a = null;
			if (Utils.areEqual(h, "angel"))
				a = new AngelPart("angel");
			if (angelPart != a) {
				LandscapePart p = angelPart;
				if (p != null) 
					p.dispose();
				angelPart = a;
				if (angelPart != null)
					add(angelPart);
			}
		}
		
		// updateSnow reads this field, so the light-only path depends on updateState having run
		// first, as doAttach ensures.
		sweeper = getContentContainer().getChildByName("sweeper");
		sweeper.setVisible(!stageModel.newYearMonitor.toShowGarlands() && angelPart == null);
		updateSnow();
	}
	
	private void updateSnow() {
		if (sweeper.isVisible())
			applySnowColors(sweeper);
		applySnowColors(getContentContainer().getChildByName("base"));
	}
	
	private void applySnowColors(DisplayObject o) {
		float[] c;
		// A container with a "snow" child gets the snow tint on that child and the ground tint on
		// its "body" child; any other object gets the ground tint itself.
		DisplayObject snow = (o instanceof DisplayObjectContainer) ? 
				((DisplayObjectContainer)o).getChildByName("snow") : null;
		if (snow != null) {
			c = snow.requestColorTransform();
			stageModel.findColorTransform(c, 225, "snow");
			snow.applyColorTransform();
			
			o = ((DisplayObjectContainer)o).getChildByName("body");
		}
		c = o.requestColorTransform();
		stageModel.findColorTransform(c, 225, "ground");
		o.applyColorTransform();
	}

}
