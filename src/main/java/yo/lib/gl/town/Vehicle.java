/*
 * A street vehicle actor that drives horizontally along a lane, spins its wheels, tints its parts
 * by the scene light and plays honks panned by its screen position. The constructor scales the
 * speed range, acceleration and sound fade distance by the view's vector scale. setStreetLocation
 * joins the vehicle to a lane at a depth, direction and x, and registers it with both the street
 * life and the lane's street. Per frame, tickSpeed eases xSpeed toward a target and tickMotion
 * moves the vehicle. Once the vehicle passes myLeft or myRight, exited fires onExit and by default
 * removes and disposes it.
 */
package yo.lib.gl.town;

import java.util.List;

import rs.lib.DebugLog;
import rs.lib.DirectionUtil;
import rs.lib.FloatRange;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import rs.lib.gl.util.DisplayUtil;
import rs.lib.gl.ui.TapListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.sound.Sound;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.texture.RsMotionEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util3.DebugFlags;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class Vehicle extends LandscapeActor {
	public static final String EVENT_START = "start";
	public final static String EVENT_STOP = "stop";
	public static final String EVENT_EXIT = "exit";
	/**
	 * Motion states: a vehicle begins IDLE, start moves it to RUN and stop moves it to STOPPED.
	 */
	public static final int IDLE = 0;
	public static final int RUN = 1;
	public static final int STOPPED = 2;
	/**
	 * Shared across instances and incremented in the constructor, so each vehicle's name gets a
	 * distinct numeric suffix.
	 */
	private static int ourInstanceCounter = 0;

    public String[] tapSoundNames;
    /**
     * Lighting is recomputed only when the stage model delta reports a full change or a light
     * change.
     */
    private EventListener<Event> onStageModelChange = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)event).data;
            if (delta.all || delta.light){
                updateLight();
            }
        }
    };
	protected StreetLane myLane;
    protected DisplayObject myWheel1;
    protected DisplayObject myWheel1RotatedPart;
    protected DisplayObject myWheel2;
    protected DisplayObject myWheel2RotatedPart;
    /**
     * Screen-x bounds, NaN until randomise or the setters fill them; they decide when tickMotion
     * exits, the uniform range for random placement, and the sound fade.
     */
    protected float myLeft = Float.NaN;
	protected float myRight = Float.NaN;
	protected int myState = IDLE;
    public Signal onStart = new Signal();
	public Signal onStop = new Signal();
	public Signal onExit = new Signal();

    private TapListener.Handler onTapHandler = new TapListener.Handler() {
        @Override
        public void onTap(RsMotionEvent touchInfo) {
            Vehicle.this.onTap(touchInfo);
        }
    };
    private TapListener myTapListener;

    protected StreetLife myStreetLife;

    /**
     * Multiply colors for the "colorLayer" and "colorLayer2" children, combined with the scene
     * light in updateLight.
     */
    protected int myColor = -1;
    protected int myColor2 = -1;
    private DisplayObject myGroundLightMask;

    protected DisplayObject myHeadLightMc;
    protected Point2 myGroundLightPoint;

    /**
     * NaN means the wheels are not rotated; setWheelRadius stores it already scaled.
     */
    private float myWheelRadius = Float.NaN;

    private float myIdentityWidth = Float.NaN;

    private FloatRange mySpeedRange;

    protected float myPreferredSpeed = Float.NaN;
    protected float myPreferredAcceleration = Float.NaN;

    public boolean disposeOnExit = true;

    protected static final float DEFAULT_ACCELERATION = 0.0001f;

    protected static final FloatRange DEFAULT_SPEED_RANGE = new FloatRange(0.08f, 0.15f);

    /**
     * Scratch transform, overwritten for each color layer before it is handed to
     * setColorTransform.
     */
    protected float[] tempColorTransform = ColorTransform.instance.createIdentity();
    protected float[] myLight = ColorTransform.instance.createIdentity();
    protected float[] myAirLight = ColorTransform.instance.createIdentity();

    private float myVolumeSpaceFactor = 1;

    public String[] honkSoundNames;

    /**
     * Set to 500 times the vector scale by the constructor; randomise pushes the default bounds
     * this far beyond the land, so vehicles enter and leave off-screen.
     */
    private float mySoundFadeDistance = 0;

    protected float myDxToAngleFactor;

    protected Point2 myTempPoint = new Point2();
    private Sound myEngineSoundLoop;

    protected float mySymbolScale = 1;
    protected boolean myIsDark;

    /**
     * Example: with vectorScale 2, the speed range becomes 0.16..0.30, the acceleration 0.0002 and
     * the fade distance 1000.
     */
    public Vehicle(StreetLife streetLife, String symbolName, float symbolScale) {
        super(streetLife.getLandscapeView(), streetLife.getActorsSpriteTree().buildDob(symbolName));
        mySymbolScale = symbolScale;
        myStreetLife = streetLife;
        setProjector(streetLife.projector);
        streetLife.getActorsSpriteTree();
        name = ((DisplayObject) myContent).name + "-" + ourInstanceCounter++;
        setInteractive(true);
        myTapListener = new TapListener();

        myIdentityWidth = DisplayUtil.INSTANCE.getWidth(myContent);
        xSpeed = 0;
        setZOrderUpdateEnabled(true);
        float vectorScale = myLandscapeView.getVectorScale();
        mySpeedRange = new FloatRange(DEFAULT_SPEED_RANGE.getMin() * vectorScale, DEFAULT_SPEED_RANGE.getMax() * vectorScale);
        myPreferredAcceleration = DEFAULT_ACCELERATION * vectorScale;
        mySoundFadeDistance = 500 * vectorScale;

        SoundManager soundManager = streetLife.getStageModel().soundManager;
    }

    @Override
    public void doDispose(){
        if (myGroundLightMask != null && myGroundLightMask.parent != null){
            myGroundLightMask.parent.removeChild(myGroundLightMask);
            myGroundLightMask = null;
        }
        if (myLane != null){
            myLane.street.remove(this);
            myLane = null;
        }
        if (myEngineSoundLoop != null) {
            myEngineSoundLoop.dispose();
            myEngineSoundLoop = null;
        }
        super.doDispose();
    }

    public void randomise() {
		// Fills only values that are still NaN, so anything set earlier wins. Example: land width
		// 1000 and fade 500 give myLeft -500 and myRight 1500.
		if (Float.isNaN(myPreferredSpeed) && mySpeedRange != null) {
			myPreferredSpeed = RandomUtil.randomInRange(mySpeedRange);
		}
		if (Float.isNaN(myLeft)) {
			myLeft = -mySoundFadeDistance;
		}
		if (Float.isNaN(myRight) && myLandscapeView != null && myLandscapeView.getLand() != null) {
			myRight = myLandscapeView.getLand().getWidth() + mySoundFadeDistance;
		}
	}

    @Override
    protected void doAdded() {
		super.doAdded();
		myWheel1 = getContainer().getChildByName("wheel1");
		myWheel2 = getContainer().getChildByName("wheel2");
        if (!Float.isNaN(myWheelRadius)){
            myWheel1RotatedPart = myWheel1;
            if (myWheel1 instanceof DisplayObjectContainer && ((DisplayObjectContainer)myWheel1).getChildren().size() != 0) myWheel1RotatedPart = ((DisplayObjectContainer)myWheel1).getChildByName("rotatedPart");
            myWheel2RotatedPart = myWheel2;
            if (myWheel2 instanceof DisplayObjectContainer && ((DisplayObjectContainer)myWheel2).getChildren().size() != 0) myWheel2RotatedPart = ((DisplayObjectContainer)myWheel2).getChildByName("rotatedPart");
        }
		doInitVehicle();
        myTapListener.attach(this, onTapHandler);
        getStageModel().onChange.add(onStageModelChange);
        updateLight();
    }

    @Override
    protected void doRemoved() {
        myTapListener.detach();
        getStageModel().onChange.remove(onStageModelChange);
        super.doRemoved();
    }

    @Override
    public void setPlay(boolean value){
        super.setPlay(value);
        if (myEngineSoundLoop != null) {
            myEngineSoundLoop.setPlay(value);
            myEngineSoundLoop.setLooping(true);
        }
    }

	/**
	 * A vehicle that is already running dispatches no second start event.
	 */
	public void start(){
        if (myState == RUN) return;
		myState = RUN;
		SignalEvent e = new SignalEvent(Vehicle.EVENT_START, this);
		onStart.dispatch(e);
    }

	/**
	 * Has no state guard, so each call zeroes the speed and dispatches onStop again.
	 */
	protected void stop(){
        xSpeed = 0;
		myState = STOPPED;
		SignalEvent e = new SignalEvent(Vehicle.EVENT_STOP, this);
		onStop.dispatch(e);
    }
	
	/**
	 * The exit event goes out before removal and disposal, so listeners still see a live vehicle.
	 */
	public void exited(){
		SignalEvent e = new SignalEvent(Vehicle.EVENT_EXIT, this);
		onExit.dispatch(e);
		if (disposeOnExit){
			myStreetLife.removeActor(this);
            dispose();
        }
    }

    /**
     * The depth in meters (world z over pixels per meter) selects the light transform. myLight
     * tints the solid parts, while myAirLight (the "light" variant) tints the lamps and the ground
     * light. Headlight and ground light are visible only when it is dark for humans.
     */
    protected void updateLight() {
        YoStageModel model = myLandscapeView.getStageModel();
        myIsDark = model.light.isDarkForHuman();
        float zScale = getWorldZ() / getLandscapeView().getPixelsPerMeter();
        model.findColorTransform(myLight, zScale);
        model.findColorTransform(myAirLight, zScale, "light");

        DisplayObject mc;
        mc = getContainer().getChildByName("body");
        if (mc != null) mc.setColorTransform(myLight);

        mc = getContainer().getChildByName("front");
        if (mc != null) mc.setColorTransform(myLight);

        mc = getContainer().getChildByName("back");
        if (mc != null) mc.setColorTransform(myLight);

        if (myWheel1 != null) myWheel1.setColorTransform(myLight);

        if (myWheel2 != null) myWheel2.setColorTransform(myLight);

        mc = getContainer().getChildByName("colorLayer");
        if (mc != null){
            ColorTransform.setMultiplyColor(tempColorTransform, myColor);
            ColorTransform.concat(tempColorTransform, myLight);
            mc.setColorTransform(tempColorTransform);
        }

        mc = getContainer().getChildByName("colorLayer2");
        if (mc != null){
            ColorTransform.setMultiplyColor(tempColorTransform, myColor2);
            ColorTransform.concat(tempColorTransform, myLight);
            mc.setColorTransform(tempColorTransform);
        }

        if (myHeadLightMc != null) {
            myHeadLightMc.setVisible(myIsDark);
            myHeadLightMc.setColorTransform(myIsDark ? myAirLight : myLight);
        }

        mc = getContainer().getChildByName("rear_light");
        if (mc != null)  mc.setColorTransform(myAirLight);
        mc = getContainer().getChildByName("shadow");
        if (mc != null) mc.setColorTransform(myLight);

        if (myGroundLightMask != null){
            myGroundLightMask.setVisible(myIsDark);
            myGroundLightMask.setColorTransform(myAirLight);
        }

    }

    protected void onTap(RsMotionEvent ti) {
		doTapSound();
	}
	
	protected void doTapSound() {
        tapSound();
	}

    /**
     * Example: xSpeed 0.1, dt 16 and direction sign +1 move the vehicle 1.6 to the right, and each
     * wheel turns by 1.6 times myDxToAngleFactor. The exit test uses the new x, so the frame that
     * crosses a bound triggers exited.
     */
    protected void tickMotion(float dt) {
		float deltaX = xSpeed * dt;
		float dirSign = getDirectionSign();
		float newX = getScreenX() + deltaX * dirSign;
		setScreenX(newX);
        layoutGroundLight();
			
		if (!Float.isNaN(myWheelRadius)) {
			float deltaAngle = deltaX * myDxToAngleFactor;
			if (myWheel1RotatedPart != null) myWheel1RotatedPart.setRotation(myWheel1RotatedPart.getRotation() + deltaAngle);
			if (myWheel2RotatedPart != null) myWheel2RotatedPart.setRotation(myWheel2RotatedPart.getRotation() + deltaAngle);
		}
		
		if (dirSign > 0 && newX > myRight || dirSign < 0 && newX < myLeft)
			exited();
    }

    protected void tickSpeed(float dt, float preferredSpeed, float acceleration) {
		// Example: xSpeed 0.10, target 0.12, acceleration 0.0001 and dt 100 give a step of 0.01,
		// so the speed becomes 0.11. The next step would land exactly on 0.12, where d times the
		// step is 0, so the speed snaps to the target. Any overshoot also snaps, so xSpeed never
		// passes preferredSpeed.
		if (Float.isNaN(preferredSpeed) || xSpeed == preferredSpeed) return;
		
		float acc = xSpeed < preferredSpeed ? acceleration : -acceleration, dxSpeed = dt * acc;
		float newXSpeed = xSpeed + dxSpeed, d = preferredSpeed - newXSpeed;
		if (d * dxSpeed > 0)
			xSpeed += dxSpeed;
		else
			xSpeed = preferredSpeed;
    }

    /**
     * The reciprocal of the scaled radius turns distance travelled into wheel turn (arc length
     * over radius). A NaN value switches rotation off.
     */
    public void setWheelRadius(float value) {
		if (Float.isNaN(value)) {
			myDxToAngleFactor = Float.NaN;
			myWheelRadius = Float.NaN;
			return;
		}
		myWheelRadius = value * (myLandscapeView.getVectorScale() * mySymbolScale);
		myDxToAngleFactor = (float)(1 / myWheelRadius);
    }

    /**
     * Stored as an offset from the headlight, scaled like the symbol; layoutGroundLight adds it to
     * the headlight position.
     */
    protected  void setGroundLightPoint(float x, float y) {
		float vectorScale = myLandscapeView.getVectorScale() * mySymbolScale;
		if (myGroundLightPoint == null)myGroundLightPoint = new Point2();
		myGroundLightPoint.setX(x * vectorScale);
		myGroundLightPoint.setY(y * vectorScale);
    }

    /**
     * Mutates the existing range and scales by vector scale only, not symbol scale. A preferred
     * speed chosen earlier is kept.
     */
    protected void setSpeedRange(float min, float max) {
        float vectorScale = myLandscapeView.getVectorScale();
        mySpeedRange.setXY(min * vectorScale, max * vectorScale);
    }

    protected void setIdentityWidth(float value) {
		myIdentityWidth = value * (myLandscapeView.getVectorScale() * mySymbolScale);
    }

    /**
     * Both the headlight and the ground light mask become children of this vehicle. The mask is
     * half transparent, and its position is managed by layoutGroundLight.
     */
    protected void addHeadlight(float x, float y) {
		float vectorScale = myLandscapeView.getVectorScale() * mySymbolScale;
		DisplayObject mc = myStreetLife.getActorsSpriteTree().buildDob("HeadLight");
		mc.setX(x * vectorScale);
		mc.setY(y * vectorScale);
		mc.name = "head_light";
		myHeadLightMc = mc;
		addChild(mc);
		
		myGroundLightMask = myStreetLife.getActorsSpriteTree().buildDob("GroundHeadLightMask");
		DisplayObject sMc = myGroundLightMask;
		if (sMc != null) {
			sMc.name = "ground_light_mask";
			sMc.setAlpha(0.5f);
			addChild(sMc);
		}
    }

    /**
     * Runs only once the headlight, offset point and mask all exist. The headlight-plus-offset
     * point is mapped to global coordinates and then into the mask parent's space, reusing
     * myTempPoint for both conversions.
     */
    private void layoutGroundLight() {
		if (myHeadLightMc == null) return;
		if (myGroundLightPoint == null) return;
		if (myGroundLightMask == null) return;
		
		myTempPoint.setX(myHeadLightMc.getX() + myGroundLightPoint.getX());
		myTempPoint.setY(myHeadLightMc.getY() + myGroundLightPoint.getY());
		Point2  p = localToGlobal(myTempPoint, myTempPoint);
		p = myGroundLightMask.parent.globalToLocal(p, p);
		myGroundLightMask.setX(p.getX());
		myGroundLightMask.setY(p.getY());
    }

    public void randomiseLocation(boolean doResetSpeed) {
		randomiseLocation(doResetSpeed, null);
    }

    /**
     * When anchored, the vehicle is placed at a street edge through anchor 1; otherwise x is drawn
     * uniformly between myLeft and myRight. A null lane is replaced by a random one.
     */
    public void randomiseLocation(boolean anchored, StreetLane lane) {
		StreetLocation location = new StreetLocation();
		location.lane = lane == null ? randomiseLane() : lane;
        if (anchored) {
            location.anchor = 1;
        } else {
            location.x = (float)(myLeft + (myRight - myLeft) * Math.random());
        }
        setStreetLocation(location);
    }

    /**
     * Draws an index from carStreetIndices into roads, so an empty index list makes get throw. A
     * street with exactly two lanes gets a 50/50 lane choice; any other street uses lane 0.
     */
    public StreetLane randomiseLane() {
		StreetLane result = null;
		List<Integer> inds = myStreetLife.carStreetIndices;
		int i = inds.get((int) (Math.random() * inds.size()));
		CarStreet street = (CarStreet)myStreetLife.roads.get(i);
		int laneNum = 0;
		if (street.lanes.length == 2) {
			if (Math.random() < 0.5)
				laneNum = 0;
			else
				laneNum = 1;
		}
		result = street.lanes[laneNum];
        return result;
    }

    /**
     * Returning the vehicle to its current lane changes nothing, including x and z. Otherwise it
     * leaves the old street, takes a random depth within the lane's z band when z is NaN, and adds
     * itself to the new street.
     */
    public void setStreetLocation(StreetLocation location) {
		StreetLane lane = location.lane;
		float x = location.x;
		int anchor = location.anchor;
		float z = location.z;
		
		if (myLane == lane) return;
		if (myLane != null) {
			myStreetLife.removeActor(this);
			myLane.street.remove(this);
		}
		myLane = lane;
		if (Float.isNaN(myPreferredSpeed)) {
			myPreferredSpeed = RandomUtil.randomInRange(mySpeedRange);
		}
        float p = (float)Math.random();
        setWorldZ(Float.isNaN(z) ? lane.z1 + (lane.z2 - lane.z1) * p : z);
        int dir = myLane.direction;
        // Outside debug and test modes, a countryTrafficSide of 1 flips the lane direction.
        setDirection(!DebugFlags.isDebug && !DebugFlags.testMode && myStreetLife.countryTrafficSide == 1 ? DirectionUtil.flip(dir) : dir);

        // Anchors 1 and 2 place the vehicle at a street edge instead of at location.x
        if (anchor == 1 || anchor == 2) {
            // Example: anchor 1 with direction 2 starts at myLeft; anchor 1 with any other
            // direction, and anchor 2 in every case, start at myRight.
            x = anchor == 1 && getDirection() == 2 ? myLeft : myRight;
        }

        // The chosen x passes through doFindVacantX, which subclasses may override.
        setScreenX(doFindVacantX(x));
        layoutGroundLight();
        myStreetLife.addActor(this);
        lane.street.add(this);
        updateLight();
    }

    public FloatRange getSpeedRange() {
		return  mySpeedRange;
    }

    public void setAcceleration(float value) {
		if (myPreferredAcceleration == value) return;
		myPreferredAcceleration = value;
    }

    /**
     * Uses the absolute scale, so a mirrored vehicle still reports a positive width.
     */
    public float getBoundsWidth() {
		return myIdentityWidth * Math.abs(getScaleX());
    }

    public void setLeft(float value) {
        myLeft = value;
    }

    public float getLeft() {
		return myLeft;
    }

    public void setRight(float value) {
        myRight = value;
    }

    public float getRight() {
        return myRight;
    }

    @Override
    public void setColor(int value) {
		myColor = value;
    }

    @Override
    public int getColor() {
		return myColor;
    }

    public void setColor2(int value) {
		myColor2 = value;
    }

    public int getColor2() {
		return myColor2;
    }

    public void setPreferredSpeed(float value) {
		myPreferredSpeed = value;
    }

    public float getPreferredSpeed() {
		return myPreferredSpeed;
    }

    public StreetLane getLane() {
		return myLane;
    }

    public void setSoundFadeDistance(float val) {
        mySoundFadeDistance = val;
    }

    /**
     * p is the distance to the nearer bound. Example: fade 500 and x 250 past myLeft give 0.5. It
     * is then scaled by (identityVolumeZ / worldZ)^2, so with identityVolumeZ 100 and worldZ 200
     * the result is 0.125.
     */
    private float findVolumeSpaceFactor() {
        float result = 1;
        float p = Math.min(getScreenX() - myLeft, myRight - getScreenX());
        if (p < -mySoundFadeDistance) {
            result = 0;
        } else if (p < mySoundFadeDistance) {
            result = p / mySoundFadeDistance;
        }

        if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
            float z = myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ / (myWorldZ * myWorldZ);
            result *= z;
        }

        return result;
    }

    private void updateSound() {
    }

	/**
	 * Returns x unchanged here.
	 */
	protected float doFindVacantX(float x) {
		return x;
    }

    protected void honk() {
        honk(null);
    }

    /**
     * With no tap sounds, honk(null) falls back to a random honk sound.
     */
    protected void tapSound() {
        honk(tapSoundNames != null ? RandomUtil.randomElement(tapSoundNames) : null);
    }

    protected void honk(String sound) {
        honk(sound, 1);
    }

    /**
     * A null sound picks from honkSoundNames; if that is also null, nothing plays.
     */
    public void honk(String sound, float volumeFactor) {
        if (sound == null) {
            if (honkSoundNames == null) return;
            sound = RandomUtil.randomElement(honkSoundNames);
        }
        startSound(sound, volumeFactor);
    }

    protected void startSound(String soundName) {
        startSound(soundName, 1);
    }

    /**
     * Nothing plays without a sound manager. Pan maps screen x from 0..width onto -1..1: width 800
     * and x 600 give 0.5. Volume is volumeFactor times the space factor times 0.2, and both values
     * are clamped.
     */
    protected  void startSound(String soundName, float volumeFactor) {
        if (myLandscapeView.getYoStage().getStageModel().soundManager == null) return;
        SoundPool.Item sound = myLandscapeView.getYoStage().getSoundPool().load("yolib/" + soundName);
        float x = getScreenX();
        float panX = x / myLandscapeView.getWidth() * 2 - 1;
        float volume = volumeFactor * myVolumeSpaceFactor * 0.2f;
        sound.pan = Math.min(1, Math.max(-1, panX));
        sound.volume = Math.min(1, Math.max(0, volume));
        sound.play();
	}

	/**
	 * Hook for subclasses; doAdded calls it after the wheels are resolved and before lighting.
	 */
	protected void doInitVehicle() {
	}
}
