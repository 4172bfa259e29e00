/*
 * Connects a door's art to its controller. Tapping the art opens the door, a countdown then closes
 * it, and the door listens to the stage ticker only while the countdown runs or the leaf still
 * moves. detach drops the tap listener, stops ticking and resets the leaf.
 */
package yo.lib.gl.town.house;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.TapListener;
import rs.lib.sound.SoundPool;

/**
 * A door of a room: a tap swings it open with its open sound, and it shuts again with its close
 * sound after CLOSE_DELAY_MS. Men go in and out at enterScreenPoint, within enterRadius.
 */
public class SimpleDoor extends RoomElement {
	private static final float CLOSE_DELAY_MS = 2500;
	public String openSoundName;
	public String closeSoundName;
	public Point2 enterScreenPoint;
	public float enterRadius = 0;
	private final DoorController myController = new DoorController(this);
	private final TapListener myTapListener = new TapListener();
	/**
	 * -1 means no close is pending; otherwise it holds the ms left until the close.
	 */
	private float myCloseTimer = -1;
	private boolean myIsTicking = false;

	private final EventListener<Event> onTick = (event) -> {
		tick(room.house.part.getStageModel().ticker.delta);
	};

	public SimpleDoor(Room room, String name) {
		super(room, name);
	}

	public DoorController getController() {
		return myController;
	}

	@Override
	public void attach() {
		DisplayObject dob = getDob();
		if (dob instanceof DisplayObjectContainer) {
			// Only container art can take taps; other art stays untappable.
			myTapListener.attach((DisplayObjectContainer) dob, (e) -> open());
		}
	}

	@Override
	public void detach() {
		myTapListener.detach();
		setTicking(false);
		myCloseTimer = -1;
		myController.reset();
	}

	public void open() {
		myController.open();
		// Tapping an open door restarts the countdown and plays the open sound again.
		myCloseTimer = CLOSE_DELAY_MS;
		playSound(openSoundName);
		setTicking(true);
	}

	public void close() {
		myController.close();
		myCloseTimer = -1;
		playSound(closeSoundName);
		setTicking(true);
	}

	private void tick(float dt) {
		if (myCloseTimer != -1) {
			myCloseTimer -= dt;
			// For example 2500 ms at 16 ms per tick closes the door on the 157th tick.
			if (myCloseTimer < 0) close();
		}
		myController.tick(dt);
		// Ticking stops once the door is closed and still, so an idle door takes no tick calls.
		if (myCloseTimer == -1 && !myController.isMoving()) setTicking(false);
	}

	private void setTicking(boolean value) {
		// Guards against adding the listener twice or removing one that was never added.
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) room.house.part.getStageModel().ticker.onTick.add(onTick);
		else room.house.part.getStageModel().ticker.onTick.remove(onTick);
	}

	private void playSound(String soundName) {
		SimpleHousePart part = room.house.part;
		if (soundName == null || part.getStageModel().soundManager == null) return;
		SoundPool.Item sound = part.getYoStage().getSoundPool().load("yolib/" + soundName);
		sound.volume = 0.3f;
		sound.play();
	}

	@Override
	public void updateLight(float[] dayColorTransform, float[] nightColorTransform, boolean night, boolean on) {
		DisplayObject dob = getDob();
		if (dob == null) return;
		// Doors take only the day colour transform, whatever the night or room light state.
		dob.setColorTransform(dayColorTransform);
	}
}
