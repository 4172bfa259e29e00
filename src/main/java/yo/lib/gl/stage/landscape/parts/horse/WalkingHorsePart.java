/*
 * A per-animal state machine (idle, walking in, browsing, walking out) advanced by the stage
 * ticker. walkIn() places the horse off the land and sets a target. tick() checks arrival at that
 * target in the horse's direction, and counts down browse periods until the short walks are used
 * up and the horse heads out. On reaching the exit the horse returns to idle and calls the host's
 * onExit(); the host must call walkIn() or browse() to start it again.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import rs.lib.color2.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TextureSet;
import rs.lib.util.RandomUtil;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * One animal of a WalkingHorsesPart, its host: it walks in from an entrance of its area, browses
 * (grazes, stands, walks a few steps) for a while and then walks out, when the host is told.
 */
public class WalkingHorsePart extends LandscapePart {
	public static boolean DEBUG_WALK_IN = false;
	private static final int IDLE = 0;
	private static final int WALK_IN = 1;
	private static final int BROWSE = 2;
	private static final int WALK_OUT = 3;

	private WalkingHorsesPart myHost;
	private HorseWalkingArea myArea;
	private Horse myHorse;
	private String myName;
	private int myColor = 0xffffff;
	private int myState = IDLE;
	private float myTargetX = Float.NaN;
	private long myStateTimeLeft = 0;
	private int myBrowseCountLeft = 0;
	private float[] myTint = ColorTransform.instance.createIdentity();
	private EventListener<Event> onTick = (e) -> tick(stageModel.ticker.delta);

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, TextureSet[] textureSets, String name) {
		myHost = host;
		myArea = area;
		myName = name;
		myHorse = new Horse(role, textureSets);
		myHorse.name = name;
		// Starts with a standing track, so the horse has an animation before any walk.
		myHorse.getTrackStack().add("stand_left");
	}

	@Override
	protected void doAttachDob() {
		myParent.getContentContainer().addChild(myHorse);
		myDob = myHorse;
	}

	@Override
	protected void doDetachDob() {
		// Only takes the horse off its parent; the horse object is kept for a later attach.
		if (myHorse.parent != null) myHorse.parent.removeChild(myHorse);
	}

	@Override
	protected void doAttach() {
		updateColor();
		stageModel.ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(onTick);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColor();
	}

	public Horse getHorse() {
		return myHorse;
	}

	public HorseWalkingArea getArea() {
		return myArea;
	}

	public void setName(String value) {
		myName = value;
		myHorse.name = value;
	}

	public void setColor(int value) {
		myColor = value;
		if (myIsAttached) updateColor();
	}

	public void setDistanceScale(float value) {
		myHorse.setScale(myHost.getVectorScale() * value);
	}

	/**
	 * Enters at an entrance of the area, off the land, and walks to a point on the meadow.
	 */
	public void walkIn() {
		float landWidth = myHost.getLandscapeView().getLand().getWidth();
		// With both entrances open the side is a coin toss, and with one open it is that one. With
		// neither open, the horse enters from the right.
		boolean fromLeft = myArea.leftEntrance && (!myArea.rightEntrance || Math.random() < 0.5);
		float margin = 100 * myHost.getVectorScale();
		myHorse.setWorldX(fromLeft ? -margin : landWidth + margin);
		walkTo(RandomUtil.range(0.2f, 0.8f) * landWidth);
		myState = WALK_IN;
	}

	/**
	 * Browses from where it is: grazes, stands and walks a little, a few times, then leaves.
	 */
	public void browse() {
		myBrowseCountLeft = RandomUtil.randomInt(3, 8);
		startBrowsing();
	}

	public void randomisePositionDirection() {
		float landWidth = myHost.getLandscapeView().getLand().getWidth();
		myHorse.setWorldX(RandomUtil.range(0.1f, 0.9f) * landWidth);
		myHorse.setDirection(Math.random() < 0.5 ? 1 : 2);
	}

	private void walkTo(float x) {
		myTargetX = x;
		// Direction 1 faces left and 2 faces right, which is how tick() reads them when checking
		// arrival.
		myHorse.setDirection(x < myHorse.getWorldX() ? 1 : 2);
		Horse.TrackStack stack = myHorse.getTrackStack();
		stack.clear();
		stack.add(Math.random() < 0.3 ? "start_walk_head_down_left" : "start_walk_left");
		stack.add(Math.random() < 0.3 ? "walk_head_down_left" : "walk_left");
	}

	private void startBrowsing() {
		myState = BROWSE;
		myTargetX = Float.NaN;
		Horse.TrackStack stack = myHorse.getTrackStack();
		// The track is appended, so it plays after whatever is queued, such as stop_walk_left
		// after an arrival.
		stack.add(Math.random() < 0.7 ? "graze_left" : "stand_left");
		// 5 to 20 seconds at one spot
		myStateTimeLeft = (long) RandomUtil.range(5000, 20000);
	}

	private void tick(long dt) {
		if (!isPlay()) return;
		myHorse.tick(dt);
		// The walking states, and browsing with a target set, wait for arrival; browsing without a
		// target counts down its timer instead.
		if (myState == WALK_IN || myState == WALK_OUT || myState == BROWSE && !Float.isNaN(myTargetX)) {
			// Arrival means passing the target in the walking direction, so overshooting within
			// one tick still counts.
			boolean arrived = myHorse.getDirection() == 1 ? myHorse.getWorldX() <= myTargetX : myHorse.getWorldX() >= myTargetX;
			if (!arrived) return;
			if (myState == WALK_OUT) {
				myState = IDLE;
				myHost.onExit(this);
				return;
			}
			Horse.TrackStack stack = myHorse.getTrackStack();
			stack.clear();
			stack.add("stop_walk_left");
			// Arriving from the walk-in starts a fresh set of browse periods; arriving from a
			// short walk continues the current set.
			if (myState == WALK_IN) {
				browse();
			} else {
				startBrowsing();
			}
			return;
		}
		if (myState != BROWSE) return;
		myStateTimeLeft -= dt;
		if (myStateTimeLeft > 0) return;
		myBrowseCountLeft--;
		float landWidth = myHost.getLandscapeView().getLand().getWidth();
		if (myBrowseCountLeft > 0) {
			// a few steps along the meadow
			float x = myHorse.getWorldX() + RandomUtil.range(-0.2f, 0.2f) * landWidth;
			// The target is clamped to 5%–95% of the land. A horse at 0.9 of the width stepping
			// +0.15 stops at 0.95.
			walkTo(Math.max(0.05f * landWidth, Math.min(0.95f * landWidth, x)));
			return;
		}
		// leaves by the nearer exit it may use
		boolean toLeft = myArea.leftEntrance && (!myArea.rightEntrance || myHorse.getWorldX() < landWidth / 2);
		float margin = 100 * myHost.getVectorScale();
		walkTo(toLeft ? -margin : landWidth + margin);
		myState = WALK_OUT;
	}

	private void updateColor() {
		float[] ct = myHorse.requestColorTransform();
		stageModel.findColorTransform(ct, myDistance);
		ColorTransform.setMultiplyColor(myTint, myColor);
		// The horse's own colour is multiplied into the light transform for its distance.
		ColorTransform.concat(ct, myTint);
		myHorse.applyColorTransform();
	}
}
