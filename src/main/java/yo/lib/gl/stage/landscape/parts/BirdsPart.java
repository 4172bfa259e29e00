/*
 * Keeps at most one flock in the sky. A one-shot timer spawns a flock, each stage tick moves it,
 * and once every bird has left the land the flock is removed and the timer is armed again.
 * updateNextSpawn() is the single gate: the timer runs only while the part plays, is attached,
 * birds can fly and no flock is up, so attach, play, light and weather changes all go through it.
 * The special event "birds" spawns a flock at once, bypassing the timer but not canFly().
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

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
 * Flocks of birds that cross the sky now and then, only in daylight and while nothing falls from
 * the sky. A flock flies within vectorHeight above the horizon, tinted for the part's distance,
 * behind the parent's child named insertBefore. The birds are the symbol named birdType.
 */
public class BirdsPart extends LandscapePart {
	public String birdType = "bird";
	private String myInsertBefore;
	private float myVectorHeight = 300;
	private DisplayObjectContainer myContainer;
	private ArrayList<Sprite> myFlock = new ArrayList<Sprite>();
	private Timer mySpawnTimer = new Timer(1000, 1);
	/**
	 * Right after a spawn a flock is in the sky, so updateNextSpawn() keeps the timer stopped
	 * until tick() clears the flock.
	 */
	private EventListener<Event> onSpawnTick = (e) -> {
		spawnFlock();
		updateNextSpawn();
	};
	private EventListener<Event> onTick = (e) -> tick(stageModel.ticker.delta);

	public BirdsPart(float distance, String name, String insertBefore) {
		super(name);
		setDistance(distance);
		myInsertBefore = insertBefore;
	}

	@Override
	protected void doAttachDob() {
		myContainer = new DisplayObjectContainer();
		myContainer.name = "birds";
		DisplayObjectContainer parent = myParent.getContentContainer();
		DisplayObject before = myInsertBefore != null ? parent.getChildByName(myInsertBefore) : null;
		if (before != null) {
			// Inserting at the named child's index puts the birds beneath that child in drawing
			// order.
			parent.addChildAt(myContainer, parent.getChildren().indexOf(before));
		} else {
			parent.addChild(myContainer);
		}
		myDob = myContainer;
	}

	@Override
	protected void doDetachDob() {
		// The sprites are disposed before their container, and myFlock is left empty for the next
		// attach.
		removeFlock();
		myContainer.dispose();
		myContainer = null;
		myDob = null;
	}

	@Override
	protected void doAttach() {
		updateColor();
		mySpawnTimer.getEventDispatcher().add(onSpawnTick);
		stageModel.ticker.onTick.add(onTick);
		updateNextSpawn();
	}

	@Override
	protected void doDetach() {
		mySpawnTimer.stop();
		mySpawnTimer.getEventDispatcher().remove(onSpawnTick);
		stageModel.ticker.onTick.remove(onTick);
	}

	@Override
	protected void doPlay(boolean value) {
		updateNextSpawn();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColor();
		if (delta.all || delta.light || delta.weather) updateNextSpawn();
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		if ("birds".equals(event)) {
			spawnFlock();
			return true;
		}
		return false;
	}

	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}

	/**
	 * Birds fly in daylight only, and not in rain, snow or hail.
	 */
	private boolean canFly() {
		return !stageModel.light.isDarkForHuman() && !stageModel.getWeather().sky.precipitation.isPrecipitation();
	}

	private boolean isFlockInSky() {
		return myFlock.size() != 0;
	}

	private void updateNextSpawn() {
		boolean ok = isPlay() && myIsAttached && canFly() && !isFlockInSky();
		// When the timer already matches the wanted state it is left alone, so a running countdown
		// is not restarted by every light or weather change.
		if (ok == mySpawnTimer.isRunning()) return;
		if (!ok) {
			mySpawnTimer.stop();
			return;
		}
		// 20 to 90 seconds until the next flock
		mySpawnTimer.setDelay((long) RandomUtil.range(20000, 90000));
		mySpawnTimer.start();
	}

	private void spawnFlock() {
		if (myContainer == null || !canFly() || isFlockInSky()) return;
		float s = getVectorScale();
		float landWidth = getLandscapeView().getLand().getWidth();
		float horizon = getLandscapeView().getLand().getSkyHorizonLevel();
		boolean toLeft = Math.random() < 0.5;
		float speed = RandomUtil.range(40, 70) * s;
		// The flock flies at least 20 vector units above the horizon. At vector scale 1 with
		// vectorHeight 300, y lies between horizon-300 and horizon-20. The max keeps the range
		// valid when vectorHeight is under 20.
		float y = horizon - RandomUtil.range(20 * s, Math.max(20 * s, myVectorHeight * s));
		int count = RandomUtil.randomInt(3, 7);
		for (int i = 0; i < count; i++) {
			DisplayObject dob = buildDobForKey(birdType);
			// If the symbol cannot be built, the birds already added stay as a smaller flock.
			if (dob == null) return;
			Sprite bird = new Sprite(dob);
			bird.setScaleX(s);
			bird.setScaleY(s);
			// the flock is a loose wedge behind its leader
			float behind = i * RandomUtil.range(15, 30) * s;
			// A flock flying left starts at the right edge with its followers further right; one
			// flying right starts at 0 with followers further left. Bird 2 with a 20-unit spacing
			// draw sits 40 units behind.
			bird.setWorldX(toLeft ? landWidth + behind : -behind);
			// The vertical scatter is clamped at 0, so no bird starts above the top.
			bird.setWorldY(Math.max(0, y + RandomUtil.range(-15, 15) * s));
			bird.xSpeed = toLeft ? -speed : speed;
			bird.setFlipX(toLeft);
			myContainer.addChild(bird);
			myFlock.add(bird);
		}
		mySpawnTimer.stop();
	}

	private void tick(long dt) {
		if (!isPlay() || myFlock.size() == 0) return;
		float landWidth = getLandscapeView().getLand().getWidth();
		boolean gone = true;
		for (int i = 0; i < myFlock.size(); i++) {
			Sprite bird = myFlock.get(i);
			bird.tick(dt);
			float x = bird.getWorldX();
			// A bird counts as present until its x passes the far edge in its direction of flight;
			// the flock is gone only when every bird has passed.
			if (bird.xSpeed > 0 ? x < landWidth : x > 0) gone = false;
		}
		if (!gone) return;
		removeFlock();
		updateNextSpawn();
	}

	private void removeFlock() {
		for (int i = 0; i < myFlock.size(); i++) {
			myFlock.get(i).dispose();
		}
		myFlock.clear();
	}

	private void updateColor() {
		if (myContainer == null) return;
		float[] ct = myContainer.requestColorTransform();
		stageModel.findColorTransform(ct, myDistance);
		myContainer.applyColorTransform();
	}
}
