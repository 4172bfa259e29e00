/*
 * Owns one SpriteTreeAssetsTask for the bolt sprite tree and at most one bolt on screen.
 * doValidate runs on visibility and on sky changes that touch the stage's light or weather. It
 * starts loading once thunder is enabled, creates a bolt with a random shape and x when a flash
 * begins, and fades it by the thunder's flash cover alpha. It disposes the bolt when the flash
 * ends. Disposing the box cancels a running load and disposes the loaded tree.
 */
package yo.lib.gl.stage.sky.lightening;

import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsTask;
import rs.lib.l.task.Task2;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.ThunderModel;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * Lightning bolts of a thunderstorm: during each flash of the stage's thunder a bolt shows at a
 * random place in the sky. The bolt images ("lightning1" ... "lightning5") load on the first
 * thunderstorm, or when preload() is called.
 */
public class LighteningBox extends SkyPartBox {
	public static final int BOLT_COUNT = 5;
	private static final String PATH = "yolib/lightning";
	private SpriteTreeAssetsTask myLoadTask;
	/**
	 * Non-null only during a flash, so one bolt keeps its shape and place for the whole flash.
	 */
	private Lightening myFlashBolt;

	public LighteningBox(Sky sky) {
		super(sky);
		name = "lightening";
	}

	public boolean isPreloaded() {
		return myLoadTask != null && myLoadTask.isSuccess();
	}

	/**
	 * Starts loading the bolt images unless that is already done; the task finishes when they
	 * are there.
	 */
	public Task2 preload() {
		if (myLoadTask == null) {
			myLoadTask = new SpriteTreeAssetsTask(mySky.getYoStage().getRenderer(), PATH, true);
			myLoadTask.start();
		}
		return myLoadTask;
	}

	/**
	 * A new bolt of the given shape, 1 to BOLT_COUNT; the images must be loaded.
	 */
	public Lightening createLightening(int index) {
		// Needs a successful preload for the tree to exist; doValidate calls this only after
		// isPreloaded.
		SpriteTree tree = myLoadTask.getSpriteTree();
		TexturedShape body = (TexturedShape) tree.buildDob("lightning" + index);
		return new Lightening(body);
	}

	@Override
	protected void doDispose() {
		if (myLoadTask != null) {
			if (myLoadTask.isRunning()) myLoadTask.cancel();
			SpriteTree tree = myLoadTask.getSpriteTree();
			if (tree != null) tree.dispose();
			myLoadTask = null;
		}
		super.doDispose();
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (visible) invalidate();
	}

	@Override
	protected void doSkyChange(SignalEvent event) {
		SkyModelDelta delta = (SkyModelDelta) event.data;
		// A size change alone does not redraw, so a bolt keeps its x until the next flash.
		if (delta.all || (delta.stageDelta != null && (delta.stageDelta.all || delta.stageDelta.light || delta.stageDelta.weather))) invalidate();
	}

	@Override
	protected void doValidate() {
		ThunderModel thunder = getStageModel().thunder;
		if (thunder.isEnabled() && myLoadTask == null) preload();
		boolean flash = thunder.isFlash() && isPreloaded() && getSkyModel().isCloudsVisible();
		if (!flash) {
			if (myFlashBolt != null) {
				myFlashBolt.dispose();
				myFlashBolt = null;
			}
			return;
		}
		if (myFlashBolt == null) {
			myFlashBolt = createLightening(RandomUtil.randomInt(1, BOLT_COUNT));
			addChild(myFlashBolt);
			// The left edge is chosen so the body fits inside the box's width; a bolt wider than
			// the box goes to x 0.
			myFlashBolt.setX(RandomUtil.range(0, Math.max(0, getWidth() - myFlashBolt.getBody().getWidth())));
		}
		// Doubling makes the bolt full strength from a cover alpha of 0.5 upward; for example, 0.3
		// gives 0.6.
		myFlashBolt.setAlpha(Math.min(1, thunder.findFlashCoverAlpha() * 2));
	}
}
