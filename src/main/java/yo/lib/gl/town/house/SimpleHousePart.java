/*
 * Lights one town house from the stage model. On attach it builds a House, lets the subclass add
 * its rooms, draws each room's wake and sleep hours, attaches the room elements and then colours
 * everything once. A change of day redraws the hours, and a change of light or day recolours.
 * updateLight tints the "body" child with the day transform for the part's distance. It then hands
 * both the day transform and the night ("light") transform to every room element, with that room's
 * on state, and finally passes the same transforms to subclasses through doUpdateLight.
 */
package yo.lib.gl.town.house;

import rs.lib.FloatRange;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.Moment;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A house of the town: its body takes the light of its distance, and the windows of its rooms
 * light up in the dark while their rooms are awake. Subclasses add the rooms in doAddRooms() and
 * may set their hours in doRandomiseWakeSleep().
 */
public class SimpleHousePart extends LandscapePart {
	private static final FloatRange WAKE_RANGE = new FloatRange(6, 8);
	private static final FloatRange SLEEP_RANGE = new FloatRange(22, 24.5f);
	protected House myHouse;
	private final float[] myDayColorTransform = ColorTransform.instance.createIdentity();
	private final float[] myNightColorTransform = ColorTransform.instance.createIdentity();

	public SimpleHousePart(String id, float distance) {
		super(id);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		// The House must exist before doAddRooms, because subclasses fill myHouse through its room
		// factory.
		myHouse = new House(this);
		doAddRooms();
		for (Room room : myHouse.rooms) {
			doRandomiseWakeSleep(room);
			for (RoomElement child : room.children) {
				child.attach();
			}
		}
		updateLight();
	}

	@Override
	protected void doDetach() {
		// A detach that comes before any attach finds no house and does nothing.
		if (myHouse == null) return;
		for (Room room : myHouse.rooms) {
			for (RoomElement child : room.children) {
				child.detach();
			}
		}
		myHouse = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (myHouse == null) return;
		if (delta.all || delta.day) {
			for (Room room : myHouse.rooms) {
				doRandomiseWakeSleep(room);
			}
		}
		if (delta.all || delta.light || delta.day) updateLight();
	}

	protected void doAddRooms() {
	}

	/**
	 * Living rooms wake at 6 to 8 and sleep at 22 to half past midnight; one in twenty keeps its
	 * light on all night.
	 */
	protected void doRandomiseWakeSleep(Room room) {
		if (room.type != Room.LIVING) return;
		RoomLight light = room.light;
		light.timeWake = RandomUtil.randomInRange(WAKE_RANGE) % 24;
		// The modulo wraps draws past midnight: a sleep time of 24.3 becomes 0.3, while wake times
		// in 6 to 8 stay as drawn.
		light.timeSleep = RandomUtil.randomInRange(SLEEP_RANGE) % 24;
		light.noSleep = Math.random() < 0.05f;
	}

	protected void updateLight() {
		stageModel.findColorTransform(myDayColorTransform, myDistance);
		stageModel.findColorTransform(myNightColorTransform, myDistance, "light");
		// Darkness, together with the local hour and time, decides for each room whether its light
		// is on.
		boolean night = stageModel.light.isDarkForHuman();

		DisplayObjectContainer c = getContentContainer();
		DisplayObject body = c.getChildByName("body");
		if (body != null) body.setColorTransform(myDayColorTransform);

		Moment moment = stageModel.momentModel.moment;
		float hour = moment.getLocalRealHour();
		long time = moment.getLocalTime();
		for (Room room : myHouse.rooms) {
			boolean on = room.light.isOn(night, hour, time);
			for (RoomElement child : room.children) {
				child.updateLight(myDayColorTransform, myNightColorTransform, night, on);
			}
		}
		doUpdateLight(myDayColorTransform, myNightColorTransform, night);
	}

	protected void doUpdateLight(float[] dayColorTransform, float[] nightColorTransform, boolean night) {
	}
}
