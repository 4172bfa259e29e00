/*
 * A Plane is not a display object itself. It builds a sprite from the aircraft body out of the
 * stage's aircraft sprite tree plus a trail quad. It registers with its PlaneBox when constructed
 * and unregisters on dispose. The sprite is rotated along the segment and placed by myDistance
 * along it. While playing, each tick adds speed times elapsed time, and the plane disposes itself
 * once it is past the exit by the trail's width. Its colour changes only when updateLight is
 * called, which happens once at construction.
 */
package yo.lib.gl.stage.sky.planes;

import rs.lib.color.ColorUtil;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Segment;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.TexturedShape;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * A jet high in the sky with its contrail, flying from the entry to the exit point of its
 * segment. High up it is lit by the sun after sunset too. It disposes itself once it and its
 * trail have left the segment.
 */
public class Plane {
	private static final float TRACE_HEIGHT = 2;
	private final PlaneBox myBox;
	private final DisplayObjectContainer mySprite = new DisplayObjectContainer();
	private final DisplayObject myBody;
	private final ColorQuad myTrace = new ColorQuad();
	private final float[] myColorTransform = ColorTransform.instance.createIdentity();
	private Segment mySegment;
	/**
	 * Segment length in pixels. myDistance runs from 0 up to myLength plus the trail width.
	 */
	private float myLength;
	private float myDistance;
	/**
	 * Pixels per second until setSpeed is called.
	 */
	private float mySpeed = 10;
	private boolean myIsPlay;
	private boolean myIsDisposed;

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			advance(getStageModel().ticker.delta);
		}
	};

	public Plane(PlaneBox box, String symbolName) {
		myBox = box;
		myBody = box.getClassicSky().getYoStage().getTextureController().aircraftsTask.getSpriteTree().buildDob(symbolName);
		myBody.name = "body";
		myTrace.name = "trace";
		myTrace.setSize(100, TRACE_HEIGHT);
		myTrace.setAlpha(0.6f);
		mySprite.name = "plane";
		mySprite.addChild(myTrace);
		mySprite.addChild(myBody);
		box.planeAdded(this);
		updateLight();
	}

	private YoStageModel getStageModel() {
		return myBox.getStageModel();
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		setPlay(false);
		// Guarded so that a sprite already disposed elsewhere is not disposed again.
		if (!mySprite.isDisposed()) mySprite.dispose();
		myBox.planeRemoved(this);
	}

	public DisplayObject getSprite() {
		return mySprite;
	}

	public TexturedShape getTrace() {
		return myTrace;
	}

	public void setEntryExitSegment(Segment segment) {
		mySegment = segment;
		float dx = segment.x2 - segment.x1;
		float dy = segment.y2 - segment.y1;
		myLength = (float) Math.sqrt(dx * dx + dy * dy);
		// Rotation in radians from atan2; for example, a segment going straight down the screen
		// gives pi/2.
		mySprite.setRotation((float) Math.atan2(dy, dx));
		update();
	}

	public void setPlaneScale(float value) {
		myBody.setScaleX(value);
		myBody.setScaleY(value);
	}

	/**
	 * Pixels per second.
	 */
	public void setSpeed(float value) {
		mySpeed = value;
	}

	/**
	 * Puts the plane at that part of its way, 0 at the entry and 1 at the exit.
	 */
	public void setPhase(float value) {
		// Before setEntryExitSegment, myLength is 0, so any phase puts the plane at distance 0.
		myDistance = value * myLength;
		update();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) {
			getStageModel().ticker.onTick.add(onTick);
		} else {
			getStageModel().ticker.onTick.remove(onTick);
		}
	}

	private void advance(long deltaMs) {
		// Example: at speed 10, a 50 ms tick adds 0.5 px.
		myDistance += mySpeed * deltaMs / 1000;
		// The plane is gone when its trail's end has passed the exit too.
		if (myDistance > myLength + myTrace.getWidth()) {
			dispose();
			return;
		}
		update();
	}

	private void update() {
		if (mySegment == null) return;
		// k above 1 puts the sprite beyond the exit so the trail can follow it out. A zero-length
		// segment keeps the plane at the entry.
		float k = myLength == 0 ? 0 : myDistance / myLength;
		mySprite.setX(mySegment.x1 + (mySegment.x2 - mySegment.x1) * k);
		mySprite.setY(mySegment.y1 + (mySegment.y2 - mySegment.y1) * k);
		// The trail lies behind the plane along its way.
		myTrace.setX(-myTrace.getWidth());
		myTrace.setY(-TRACE_HEIGHT / 2);
	}

	/**
	 * Colours the plane and its trail by the sunlight at its height: the sun is seen from up
	 * there down to a few degrees below the horizon.
	 */
	public void updateLight() {
		SkyModel sky = myBox.getSkyModel();
		// The 4-degree shift lights the plane as if the sun stood 4 degrees higher; for example, a
		// sun at -3 reads the colour for 1.
		float elevation = sky.getSunScreenElevation() + 4;
		int color = (Integer) myBox.getSunlightColorInterpolator().get(elevation);
		YoStageModel stageModel = getStageModel();
		int mist = stageModel.air.mistColor;
		// The colour is then blended toward the mist by the air alpha at the sky top's distance.
		color = ColorUtil.blendAlpha(color, stageModel.air.distanceAirAlpha(SkyModel.TOP_DISTANCE), mist);
		ColorTransform.setMultiplyColor(myColorTransform, color, 1);
		mySprite.setColorTransform(myColorTransform);
	}
}
