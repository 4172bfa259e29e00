/*
 * Keeps a snowman in the parent's content container exactly while the stage's day is in winter.
 * Attach and day changes run update(), which adds or removes the symbol; light changes only
 * recolour it.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * A snowman at (vectorX, vectorY), in vector units: it stands only in winter. It is the "Snowman"
 * symbol, placed behind the parent's child named insertBefore, or on top without one.
 */
public class SnowmanPart extends LandscapePart {
	public float vectorX = 0;
	public float vectorY = 0;
	/**
	 * NaN means the landscape's vector scale.
	 */
	public float scale = Float.NaN;
	private String myInsertBefore;
	private DisplayObject mySnowman;

	public SnowmanPart(String name) {
		this(name, null);
	}

	public SnowmanPart(String name, String insertBefore) {
		super(name);
		myInsertBefore = insertBefore;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		removeSnowman();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			update();
			return;
		}
		if (delta.light) updateColor();
	}

	private boolean isStanding() {
		return mySnowman != null;
	}

	private void update() {
		boolean winter = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
		// Nothing happens when the snowman's presence already matches the season, so repeated day
		// changes never build duplicates.
		if (winter == isStanding()) return;
		if (!winter) {
			removeSnowman();
			return;
		}
		DisplayObject snowman = buildDobForKey("Snowman");
		// A missing symbol leaves no snowman, and the next update tries again.
		if (snowman == null) return;
		float s = getVectorScale();
		snowman.name = "snowman";
		snowman.setX(vectorX * s);
		snowman.setY(vectorY * s);
		// An explicit scale replaces the vector scale for size only; the position still uses the
		// vector scale. vectorX 100 at vector scale 2 sits at x 200 whatever scale is.
		float k = Float.isNaN(scale) ? s : scale;
		snowman.setScaleX(k);
		snowman.setScaleY(k);
		DisplayObjectContainer parent = myParent.getContentContainer();
		DisplayObject before = myInsertBefore != null ? parent.getChildByName(myInsertBefore) : null;
		if (before != null) {
			parent.addChildAt(snowman, parent.getChildren().indexOf(before));
		} else {
			parent.addChild(snowman);
		}
		mySnowman = snowman;
		updateColor();
	}

	private void removeSnowman() {
		if (mySnowman == null) return;
		mySnowman.dispose();
		mySnowman = null;
	}

	private void updateColor() {
		if (mySnowman == null) return;
		// Tinted as snow at the part's distance.
		setDistanceColorTransform(mySnowman, myDistance, "snow");
	}
}
