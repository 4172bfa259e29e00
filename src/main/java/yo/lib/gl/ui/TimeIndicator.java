/*
 * Wraps a TimeLabel for a moment as the content of a skinned container, switching between the
 * default and a transparent skin. It fixes its width from the stage scale factor, the clock's
 * 12/24-hour setting and the device layout. The width is computed on stage add, and again on
 * clock-format notifications only when the debug flag is set.
 */
package yo.lib.gl.ui;

import rs.lib.DeviceConfig;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.SystemContext;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;

public class TimeIndicator extends SkinnedContainer {

	private boolean myIsTransparent = false;
	private DisplayObject myTransparentSkin;
	private EventListener<Event> onTimeFormatChange = (Event e)-> updateSize();
	
	public TimeIndicator (Moment moment) {
		super(new TimeLabel(moment));
		name = "timeIndicator";
	}

	public void setTransparent (boolean v) {
		if (myIsTransparent == v) return;
		myIsTransparent = v;
		invalidateSkin();
	}

	protected void doStageAdded () {
		super.doStageAdded();
		if (rs.lib.util3.DebugFlags.enabled) rs.lib.SystemContext.getInstance().pendingQueue.add(onTimeFormatChange);
		updateSize();
	}

	protected void doStageRemoved () {
		if (rs.lib.util3.DebugFlags.enabled) rs.lib.SystemContext.getInstance().pendingQueue.remove(onTimeFormatChange);
		super.doStageRemoved();
	}

	protected DisplayObject doPickSkin () {
		DisplayObject obj = myDefaultSkin;
		if (myIsTransparent) {
			obj = myTransparentSkin;
		}
		return obj;
	}

	public void setTransparentSkin (DisplayObject obj) {
		if (myTransparentSkin == obj) return;
		myTransparentSkin = obj;
		invalidateSkin();
	}
	
	public TimeLabel getTimeLabel () {
		return (TimeLabel)getContent();
	}

	private void updateSize () {
		float scale = getStage().getResourceManager().getScaleFactor();
		// Example: scale 2 with a 12-hour clock on a non-phone layout gives (200 + 40) * 1.5 =
		// 360.
		float w = 100 * scale;
		TimeFormat clock = SystemContext.getInstance().getClock();
		if (!clock.isTwentyFourHour()) w+=20*scale;
		if (!DeviceConfig.phoneLayout) {
			w *= 1.5f;
		}
		// Height is passed as NaN, so only the width is fixed here.
		setSize((int)w, Float.NaN);
	}

}
