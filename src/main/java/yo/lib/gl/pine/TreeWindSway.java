/*
 * Swings a tree's trunk and branches in the wind. The constructor makes branches from the
 * content's children, skipping nulls, block_mc and p_mc, and uses block_mc as the trunk, or the
 * whole content when it is absent. Each piece gets a random phase, then wind and colors are read.
 * setWindSpeed turns wind into amplitudes and phase speeds; each update call advances the phases
 * and sets sway as sine times amplitude.
 */
package yo.lib.gl.pine;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.FloatFormat;
import rs.lib.util.Utils;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class TreeWindSway {
	
	public TreeWindSway(YoStageModel stageModel, DisplayObjectContainer content, float vectorScale) {
		this.stageModel = stageModel;
		this.vectorScale = vectorScale;
		branches = new ArrayList<TreeBranch>();
		ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();
		DisplayObject block = content.getChildByName("block_mc");
		int n = content.getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject locOb = content.getChildAt(i);
			if(locOb == block || locOb == null || Utils.areEqual(locOb.name,"p_mc")) continue;
			children.add(locOb);
		}
		n = children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject locOb = children.get(i);
			TreeBranch branch = new TreeBranch(locOb);
			// Random starting phases keep branches from swinging in lockstep.
			branch.angle = (float)(Math.random() * Math.PI * 2);
			branches.add(branch);
		}
		DisplayObjectContainer trunkContent = (DisplayObjectContainer)block;
		// With no block_mc the whole content sways as the trunk, in addition to its own branch
		// children.
		DisplayObjectContainer trunkOb = trunkContent == null ? content : trunkContent;
		trunk = new TreeBranch(trunkOb);
		trunk.angle = (float)(Math.random() * Math.PI * 2);
		this.refreshWind();
	}
	
	public void releaseBranches() {
		branches = null;
	}
	
	private YoStageModel stageModel;
	private float vectorScale = 1;
	private float windSpeed = 0;
	private float swayAmplitude = 0;
	private float branchAmplitude = 0;
	private float swaySpeed = 1;
	private float branchSwaySpeed = 1;
	private ArrayList<TreeBranch> branches;
	private TreeBranch trunk;
	private float[] colorTransform = ColorTransform.instance.createIdentity();
	
	// Advances the sine phases of the trunk and the branches and applies the resulting sway.
	public void update() {
		// Phase steps are in degrees converted to radians; with swaySpeed 0.5, wind 10 and time
		// scale 1 the trunk advances 5 degrees per call.
		float a = Math.abs(windSpeed) / DebugLog.timeScale;
		trunk.angle += swaySpeed * a * Math.PI / 180;
		trunk.setSway((float)(Math.sin(trunk.angle) * swayAmplitude));
		float branchStep = (float)(branchSwaySpeed * a * Math.PI / 180);
		for (int i = 0, n = branches.size(); i < n; i++) {
			TreeBranch branch = branches.get(i);
			branch.angle += branchStep;
			branch.setSway((float)(Math.sin(branch.angle) * branchAmplitude));
		}
		
	}

	public void onStageModelChange(YoStageModelDelta delta) {
		// Weather changes recompute wind and colors; a light-only change just re-applies colors.
		if (delta.all || delta.weather)
			this.refreshWind();
		else if (delta.light) this.applyColors();
	}

	private void refreshWind() {
		this.setWindSpeed(stageModel.getWindSpeed2d());
		this.applyColors();
	}
	
	private void applyColors() {
		float[] parentColorTransform = ColorTransform.instance.createIdentity();
		// The parent transform is rebuilt from identity on every call, so earlier results do not
		// accumulate.
		stageModel.findColorTransform(parentColorTransform, 400);
		// The snow transform is filled only in winter; otherwise colorTransform is reset to
		// identity.
		if(Utils.areEqual(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER))
			stageModel.findColorTransform(colorTransform, 400, "snow");
		else colorTransform = ColorTransform.instance.createIdentity();
		trunk.applyColors(parentColorTransform, colorTransform);
		for (int i = 0, n = branches.size(); i < n; i++) {
			TreeBranch branch = branches.get(i);
			branch.applyColors(parentColorTransform, colorTransform);
		}
	}

	public void setWindSpeed(float value) {
		// Amplitudes only change when the wind changes; with wind 0 at construction they keep
		// their defaults, 0 amplitude and speed 1.
		if (windSpeed == value) return;
		windSpeed = value;
		float windAbs = Math.abs(windSpeed);
		// Below 5 the trunk amplitude is zero, yet branches still sway by the fixed 5 degrees set
		// below.
		double a = windAbs < 5 ? 0 : FloatFormat.mapRange(windAbs, 5, 10, 0, 2);
		a = a * Math.PI / 180 * vectorScale;
		swayAmplitude = (float)a;
		// Branch amplitude is always 5 degrees in radians times the vector scale, whatever the
		// wind.
		a = 5 * Math.PI / 180 * vectorScale;
		branchAmplitude = (float)a;
		// Speeds are also multiplied by the vector scale, so larger scales swing faster as well as
		// wider.
		swaySpeed = FloatFormat.mapRange(windAbs, 5, 10, 0.5f, 0.75f) * vectorScale;
		branchSwaySpeed = FloatFormat.mapRange(windAbs, 5, 10, 1f, 1.5f) * vectorScale;
	}
}
