/*
 * ManHeartsController floats heart sprites up from a man's head. start reads the head's baseline,
 * spawns one heart and then spawns another every 1500 ms. Each tick moves every heart upward,
 * grows it, fades it once it passes a set height and removes it when fully faded. tick does
 * nothing until start has been called.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import dragonBones.Bone;

import rs.lib.texture.TexturedShape;
import rs.lib.util.RandomUtil;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class ManHeartsController {

	private Man myMan;
	private ArrayList<DisplayObject> myHearts = new ArrayList<DisplayObject>();
	private boolean myIsRunning = false;
	/**
	 * -1 means no spawn is scheduled.
	 */
	private float mySpawnTimer = -1;
	private float myYSpeed = 1;
	private float myScaleSpeed = 1;
	private float myBaseY;
	
	public ManHeartsController(Man man) {
		myMan = man;
		
		// The rise speed follows the man's vector scale; the growth rate is 0.00005 per
		// millisecond, or 0.05 per second.
		myYSpeed = myMan.getVectorScale() * 0.01f * 1.5f;
		myScaleSpeed = 50f / 1000f / 1000f;
	}
	
	public void start() {

		Bone head = myMan.getBody().getCurrentArmature().findBone("Head");
		DisplayObjectContainer headPivot = (DisplayObjectContainer)head.getDisplay();
		// Element 5 of the head pivot's custom transform serves as the baseline that hearts rise
		// from.
		myBaseY = headPivot.getCustomTransform()[5];
		
		
		myIsRunning = true;
		scheduleNextSpawn();
		spawn();
	}
	
	public void tick(float deltaMs) {
		if (!myIsRunning)
			return;
		
		float scale = myMan.getVectorScale();
		
		for (int i = 0, n = myHearts.size(); i < n;i++) {
			DisplayObject heart = myHearts.get(i);
			heart.setY(heart.getY() - deltaMs * myYSpeed);
			// Scale stays uniform because both axes get the same value.
			float nextScale = heart.getScaleX() + deltaMs * myScaleSpeed;
			heart.setScaleX(nextScale);
			heart.setScaleY(nextScale);
			float alpha = 1;
			float maxHeight = 40 * scale;
			float baseY = myBaseY - maxHeight;
			// Example at scale 1: hearts fade linearly once they are more than 40 above the
			// baseline. At 50 above, alpha is (20 - 10) / 20 = 0.5; past 60 alpha goes negative
			// and the heart is removed.
			if (heart.getY() < baseY) {
				float fadeTail = 20 * scale;  
				alpha = (fadeTail - (baseY - heart.getY())) / fadeTail;
			}
			if (alpha < 0) {
				myHearts.remove(i);
				// Steps the index and the bound back so the element that slides into this slot is
				// not skipped.
				i--;
				n--;
				myMan.getContainer().removeChild(heart);
				alpha = 0;
			}
			heart.setAlpha(alpha);
		}
		
		if (mySpawnTimer != -1) {
			mySpawnTimer -= deltaMs;
			if (mySpawnTimer < 0) {
				spawn();
				mySpawnTimer = -1;
				scheduleNextSpawn();
			}
		}
	}

	private void scheduleNextSpawn() {
		mySpawnTimer = 1500;
	}

	private void spawn() {
		float scale = myMan.getVectorScale();

		TexturedShape heart = (TexturedShape)myMan.getLandscapeView().getYoStage().getTextureController().landscapeShareTask.getSpriteTree().buildDob("Heart");
		// Centred horizontally, each heart starts at 0.8 of the scale with a random alpha of 0.5
		// to 1, an x offset within ±4 scaled units, and 4 units above the baseline.
		heart.setPivotX(heart.getWidth() / 2);
		float s = 0.8f * scale;
		heart.setScaleX(s);
		heart.setScaleY(s);
		myMan.getContainer().addChild(heart);
		myHearts.add(heart);
		heart.setAlpha(RandomUtil.range(0.5f, 1f));
		heart.setX(RandomUtil.range(-4f, +4f) * scale);
		heart.setY(myBaseY - 4f * scale);
	}

	public void dispose() {
		
	}
}
