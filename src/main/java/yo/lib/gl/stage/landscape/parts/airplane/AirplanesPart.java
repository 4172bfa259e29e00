/*
 * Spawns planes from a timer that is rescheduled after every spawn, so several planes can be in
 * the sky at once. Each stage tick moves the planes and disposes those past the far edge. The
 * container sits at index 0 of the parent's content, so planes draw under everything else there.
 * Each plane's random distance is kept in its data and sets its size, its speed and its air colour
 * alike.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.FloatRange;
import rs.lib.color2.ColorTransform;
import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.sprite.Sprite;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Airliners far away that cross the sky now and then, behind the rest of the land. Each flies at
 * a height from yRange (vector units) and a distance from distanceRange: at identityDistance it
 * has identityScale, and it is smaller and slower the farther it is. color (0xrrggbb, -1 for
 * none) tints the plane before the air's colour at its distance.
 */
public class AirplanesPart extends LandscapePart {
	public static final String SYMBOL_ID = "Airplane";
	public FloatRange yRange = new FloatRange(400, 700);
	public FloatRange distanceRange = new FloatRange(1000, 3000);
	public float identityDistance = 1000;
	public float identityScale = 1;
	public int color = -1;
	private DisplayObjectContainer myContainer;
	private ArrayList<Sprite> myPlanes = new ArrayList<Sprite>();
	private Timer mySpawnTimer = new Timer(1000, 1);
	private EventListener<Event> onSpawnTick = (e) -> {
		spawnPlane();
		scheduleNext();
	};
	private EventListener<Event> onTick = (e) -> tick(stageModel.ticker.delta);

	public AirplanesPart() {
		super("airplanes");
	}

	@Override
	protected void doAttachDob() {
		myContainer = new DisplayObjectContainer();
		myContainer.name = "airplanes";
		// the planes are farther than anything of the land
		myParent.getContentContainer().addChildAt(myContainer, 0);
		myDob = myContainer;
	}

	@Override
	protected void doDetachDob() {
		// The list is emptied along with the container, so no stale planes remain for tick() after
		// a later attach.
		myPlanes.clear();
		myContainer.dispose();
		myContainer = null;
		myDob = null;
	}

	@Override
	protected void doAttach() {
		mySpawnTimer.getEventDispatcher().add(onSpawnTick);
		stageModel.ticker.onTick.add(onTick);
		scheduleNext();
	}

	@Override
	protected void doDetach() {
		mySpawnTimer.stop();
		mySpawnTimer.getEventDispatcher().remove(onSpawnTick);
		stageModel.ticker.onTick.remove(onTick);
	}

	@Override
	protected void doPlay(boolean value) {
		// Pausing stops the timer; resuming draws a fresh delay instead of continuing the old
		// countdown.
		if (!value) {
			mySpawnTimer.stop();
			return;
		}
		scheduleNext();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!delta.all && !delta.light) return;
		for (int i = 0; i < myPlanes.size(); i++) {
			updateColor(myPlanes.get(i));
		}
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		if ("airplane".equals(event)) {
			spawnPlane();
			return true;
		}
		return false;
	}

	private void scheduleNext() {
		// Without play or a container nothing is scheduled; a later attach or play schedules
		// again.
		if (!isPlay() || myContainer == null) return;
		// 30 seconds to 3 minutes between planes
		mySpawnTimer.setDelay((long) RandomUtil.range(30000, 180000));
		mySpawnTimer.cancel();
		mySpawnTimer.start();
	}

	private Sprite spawnPlane() {
		DisplayObject dob = getYoStage().getTextureController().aircraftsTask.getSpriteTree().buildDob(SYMBOL_ID);
		if (dob == null || myContainer == null) return null;
		float s = getVectorScale();
		float distance = RandomUtil.randomInRange(distanceRange);
		// k shrinks with distance. identityDistance 1000 at distance 3000 gives k 1/3, so the
		// plane is a third of identityScale and moves at 50 × 1/3 ≈ 16.7 times the vector scale.
		float k = identityDistance / distance;
		Sprite plane = new Sprite(dob);
		plane.data = distance;
		plane.setScaleX(identityScale * k * s);
		plane.setScaleY(identityScale * k * s);
		boolean toLeft = Math.random() < 0.5;
		float landWidth = getLandscapeView().getLand().getWidth();
		// Planes start exactly on an edge and face their direction of flight; those flying left
		// start at the right edge and are flipped.
		plane.setWorldX(toLeft ? landWidth : 0);
		plane.setWorldY(RandomUtil.randomInRange(yRange) * s);
		plane.xSpeed = (toLeft ? -1 : 1) * 50 * k * s;
		plane.setFlipX(toLeft);
		myContainer.addChild(plane);
		myPlanes.add(plane);
		updateColor(plane);
		return plane;
	}

	private void tick(long dt) {
		if (!isPlay()) return;
		float landWidth = getLandscapeView().getLand().getWidth();
		// Going backwards lets planes be removed mid-loop without skipping the next one.
		for (int i = myPlanes.size() - 1; i >= 0; i--) {
			Sprite plane = myPlanes.get(i);
			plane.tick(dt);
			float x = plane.getWorldX();
			if (plane.xSpeed > 0 ? x > landWidth : x < 0) {
				myPlanes.remove(i);
				plane.dispose();
			}
		}
	}

	private void updateColor(Sprite plane) {
		float[] ct = plane.requestColorTransform();
		// The stored distance picks the air's colour. A color other than -1 then multiplies its
		// tint into that transform.
		stageModel.findColorTransform(ct, (Float) plane.data);
		if (color != -1) {
			float[] tint = ColorTransform.instance.createIdentity();
			ColorTransform.setMultiplyColor(tint, color);
			ColorTransform.concat(ct, tint);
		}
		plane.applyColorTransform();
	}
}
