/*
 * Tints a static landscape object by its distance and the stage light, using snow colors in winter
 * or always when configured. The update runs on attach and again on light or full stage-model
 * changes.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class StaticObjectPart extends LandscapePart {
	public boolean interactive = false;
	public boolean snowInWinter = false;
	public boolean snowAlways = false;
	
	public StaticObjectPart(String name, float distance) {
		super(name);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		if (myDob == null) return;
		
		if (myDob instanceof DisplayObjectContainer) 
			((DisplayObjectContainer)myDob).setInteractive(interactive);
		
		doUpdate();
	}
	
	@Override
	protected void doDetach() {
		
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light)
		   doUpdate();
	}
	
	/**
	 * If the content holds a "snow_mc" or "snow" child, that child is shown only in winter, and
	 * the body (plus the snow layer under the snow palette) is tinted before returning. snowAlways
	 * affects only the tint in this branch. Otherwise the whole object is tinted with "ground" or
	 * "snow".
	 */
	protected void doUpdate() {
		String color = "ground";
		if (snowAlways || (snowInWinter && Utils.areEqual(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER))) color = "snow";
		
		if (getContentContainer() != null){
			DisplayObject snow = getContentContainer().getChildByName("snow_mc");
			if (snow == null) snow = getContentContainer().getChildByName("snow");
			if (snow != null){
				DisplayObject body = getContentContainer().getChildByName("body_mc");
				if (body == null) body = getContentContainer().getChildByName("body");
				boolean showSnow = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
				snow.setVisible(showSnow);
				if (snowAlways || showSnow){
					setDistanceColorTransform(snow, myDistance, "snow");
					setDistanceColorTransform(body, myDistance);
				} 
				else {
					setDistanceColorTransform(body, myDistance);
				}
				return;
			}
		}
		
		float[] colorTransform = myDob.requestColorTransform();
		stageModel.findColorTransform(colorTransform, myDistance, color);
		myDob.applyColorTransform();
	}

}
