/*
 * Tints a landscape part by air distance. The back-edge vertices of its textured shape get the
 * stage model's color transform for the back distance, and the front-edge vertices get the
 * transform for the front distance. The tint is recomputed on attach and on stage model changes
 * flagged all or light. In winter, parts with snowInWinter set use the "snow" color path instead
 * of "ground".
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.DebugLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.color2.ColorTransform;
import rs.lib.texture.TexturedShape;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * Colorizes the part's vertices according to its back and front distance.
 * dob should be an image or a container with a "content" image.
 */
public class AirCoveredPart extends LandscapePart {

	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	public String orientation = "vertical";
	public boolean snowInWinter = false;
	
	/**
	 * fd and bd are the front and back distances; the back distance also becomes the part's own
	 * distance.
	 */
	public AirCoveredPart(String name, float fd, float bd) {
		super(name);
		setDistance(bd);
		myFrontDistance = fd;
		myBackDistance = bd;
	}
	
	@Override
	protected void doDetach() {
		
	}

	@Override
	protected void doAttach() {
		if (getDob() == null) return;
		update();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) update();
	}
	
	private void update() {
		DisplayObject dob = getDob();
		if (dob == null) return;
		TexturedShape sh;
		// A dob that is not a shape is cast to a container, and its child named "content" is used;
		// a dob that is neither throws ClassCastException.
		if (!(dob instanceof TexturedShape)) {
			DisplayObjectContainer container = (DisplayObjectContainer)dob;
			sh = (TexturedShape)container.getChildByName("content");
		} else {
			if (!(dob instanceof TexturedShape)) {
				DebugLog.logSevere("unexpected dob type");
			}
			sh = (TexturedShape)dob;
			
		}
		if (sh == null) {
			DebugLog.logSevere("dob instanceof not Image, dob=" + getDob());
			if (getDob() != null) {
				DebugLog.logSevere("dob name=" + getDob().name);
			}
			return;
		}
		
		String seasonId = getStageModel().getDay().getSeasonId();
		String pathSegment = "ground";
		if (snowInWinter && Utils.areEqual(seasonId, SeasonMap.SEASON_WINTER)) {
			pathSegment = "snow";
		}
		
		float[] colorTransform = ColorTransform.instance.createIdentity();
		
		stageModel.findColorTransform(colorTransform, myBackDistance, pathSegment);
		// Vertical pairs vertices 0 and 1 as the back edge and 2 and 3 as the front; any other
		// orientation value pairs 0 and 3 as back and 1 and 2 as front.
		if (Utils.areEqual(orientation, "vertical")) {
			sh.setVertexColorTransform(0, colorTransform);
			sh.setVertexColorTransform(1, colorTransform);
		} else {
			sh.setVertexColorTransform(0, colorTransform);
			sh.setVertexColorTransform(3, colorTransform);
		}
		
		
		stageModel.findColorTransform(colorTransform, myFrontDistance, pathSegment);
		if (Utils.areEqual(orientation, "vertical")) {
			sh.setVertexColorTransform(2, colorTransform);
			sh.setVertexColorTransform(3, colorTransform);
		} else {
			sh.setVertexColorTransform(1, colorTransform);
			sh.setVertexColorTransform(2, colorTransform);
		}
		
	}
	

}
