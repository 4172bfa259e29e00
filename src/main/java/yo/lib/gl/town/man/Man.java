/*
 * Man is a town pedestrian that places itself on a street location, keeps its umbrella hand in
 * step with the weather and can grow large when tapped. Moving to a location detaches it from the
 * old road and street life, then either hands it to a gate or sets position, direction and
 * armature and joins the new road. Each tick advances the body animation, eases the scale toward
 * the big or normal size, counts down the tap reset and drives an optional hearts controller.
 * Weather events and the outside flag decide whether the umbrella hand shows.
 */
package yo.lib.gl.town.man;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.signal.SignalEvent;
import rs.lib.sound.SoundPool;
import rs.lib.texture.RsMotionEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util3.DebugFlags;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class Man extends Creature {
	public static final float SYMBOL_SCALE = 0.35f;

	public StreetLocation streetLocation;
	public int role = NO;
	public float age = Float.NaN;
	public boolean canHoldUmbrella = true;
	public boolean canBeBig = true;
	public boolean randomHeight = true;
	public boolean requireSit = false;
	public boolean canSitFront = false;
	
	private boolean myIsOutside = true;
	private boolean myIsUmbrellaHandSelected = false;
	
	private int myTapCounter = 0;
	/**
	 * -1 means no reset is pending; otherwise it holds the milliseconds left before the tap count
	 * clears.
	 */
	private float myTapCounterResetMs = -1;
	
	private boolean myIsBig = false; 
	private boolean myIsBigThreat = false;
	private boolean myIsBigRequest = false;
	/**
	 * Runs from 0 to 1 and sets the scale to (1 + phase) times the identity scale, so phase 1
	 * doubles the size.
	 */
	private float myBigPhase = 0;
	/**
	 * At 1/1000 per millisecond a full grow or shrink takes 1000 ms.
	 */
	private float myBigPhaseSpeed = 1f / 1000f;
	
	private ManHeartsController myHeartsController;
	/**
	 * Links form a chain that findInPreviousMen walks.
	 */
	private Man myPreviousMan;
	
	static protected int NO = 0;

	public Man(CreatureContext context) {
		super(context);

		// The shared counter goes up after each use, so names run man-0, man-1 and so on.
		name = "man-" + ourNameCounter;
		ourNameCounter++;
		
		autoDisposeOnExit = true;
	}

	@Override
	protected void doDispose() {
		if (myHeartsController != null) myHeartsController.dispose();
		
		// Takes the man off its road so the road no longer holds a disposed actor, then drops the
		// location.
		if (streetLocation != null) {
			if (streetLocation.road != null)
				streetLocation.road.remove(this);
			streetLocation = null;
		}
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// Refreshes the umbrella on arrival, so it matches the current sky before any weather
		// event comes.
		reflectWeather();
	}
	
	@Override
	protected void doRemoved() {
		// Unlike dispose, this keeps streetLocation and only leaves the road.
		if (streetLocation != null && streetLocation.road != null)
			streetLocation.road.remove(this);
		super.doRemoved();
	}
	
	@Override
	public void tick(float deltaMs) {
		if (isDisposed())
			return;
		// With a disposed landscape view, debug builds throw a diagnostic message and other builds
		// skip the whole tick.
		if (myLandscapeView != null && myLandscapeView.isDisposed()) {
			if (DebugFlags.debug) {
				String msg = "Man.tick(), Landscape is disposed, myLandscape=" + myLandscapeView.getLandscape();
				msg += ", man.name=" + this.name;
				msg += ", parent=" + parent;
				if (parent != null)
					msg += ", parent.name=" + ((DisplayObjectContainer)parent).name;
				throw new RuntimeException(msg);
			}
			else return;
		}
		// The body animation takes seconds; everything else here uses milliseconds.
		float dt = deltaMs/1000;
		if (myBody == null) {
			DebugLog.logSevere("myBody is null");
		}
		myBody.advanceTime(dt);
		// Example: identity scale 0.5, growing from phase 0 with deltaMs 250 gives phase 0.25 and
		// scale 0.625. Nothing changes once the phase sits at its target.
		if (myIsBig && myBigPhase != 1) {
			myBigPhase += deltaMs * myBigPhaseSpeed;
			if (myBigPhase > 1) myBigPhase = 1;
			setScale((1 + myBigPhase * 1) * getIdentityScale());
		} else if (!myIsBig && myBigPhase != 0) {
			myBigPhase -= deltaMs * myBigPhaseSpeed;
			if (myBigPhase < 0) myBigPhase = 0;
			setScale((1 + myBigPhase * 1) * getIdentityScale());			
		}
		// Each tap sets this to 10000, so taps more than ten seconds apart never add up.
		if (myTapCounterResetMs != -1) {
			myTapCounterResetMs -= deltaMs;
			if (myTapCounterResetMs < 0) {
				myTapCounterResetMs = -1;
				myTapCounter = 0;
			}
		}
		if (myHeartsController != null)
			myHeartsController.tick(deltaMs);
		super.tick(deltaMs);
	}
	
	@Override
	public void onStageModelChange(Event event) {
		if (isDisposed())
			return;
		// The debug build throws; the release build ignores the event.
		if (getLandscapeView() == null || getLandscapeView().getYoStage() == null || getLandscapeView().getYoStage().isDisposed()) {
			if (DebugFlags.debug) {
				String msg = "problem, name=" + name + ", this=" + this + ", landscape=" + getLandscapeView().getLandscape();
				msg += ", parent=" + parent;
				if (parent != null)
					msg += ", parent.name=" + parent.name;
				if (getLandscapeView() != null) {
					msg += ", getLandscape().isDisposed()=" + getLandscapeView().getLandscape().isDisposed();
					msg += ", yostage=" + getLandscapeView().getYoStage();
					if (getLandscapeView().getYoStage() != null)
						msg += ", yostage.isDisposed()=" + getLandscapeView().getYoStage().isDisposed();
				}
				throw new RuntimeException(msg);
			}
			else return;
		}
		// Only full or weather changes re-evaluate the umbrella; the base class always gets the
		// event.
		YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)event).data;
		if (delta.all || delta.weather) {
			reflectWeather();
		}
		super.onStageModelChange(event);
	}

	private void reflectWeather() {
		updateUmbrellaHand();
	}
	
	private void updateUmbrellaHand() {
		
		Precipitation precipitation = getWeather().sky.precipitation;
		// The subclass hook can force the umbrella hand even when no rain or hail falls, but it
		// only shows outside.
		boolean rain = precipitation.isRain() || precipitation.isHail() || doNeedUmbrellaHand();
		selectUmbrellaHand(rain && myIsOutside);
		
	}

	public void selectStreetLocation(StreetLocation location) {
		// Choosing the same location again does nothing, so the man is never re-added to the same
		// road.
		if (streetLocation == location)
			return;
		
		if (streetLocation != null) {
			// A disposed man that has a location returns here and keeps its old streetLocation.
			if (isDisposed())
				return;
			if (streetLocation.road != null) {
				streetLocation.road.remove(this);
			}
			if (myStreetLife.isChild(this))
				myStreetLife.removeActor(this);
		}
			
		
		if (location != null) {
			// A gate location does its own placement, and the man is not added to street life on
			// this path.
			if (location instanceof GateLocation)
				((GateLocation)location).add(this);
			else {
				if (location.road != null) {
					addToRoad(location);
				}
				else {
					// NaN coordinates and direction 0 leave the current value unchanged.
					if (!Float.isNaN(location.z))
						setWorldZ(location.z);
					if (!Float.isNaN(location.x))
						setScreenX(location.x);
					if (!Float.isNaN(location.y))
						setScreenY(location.y);
					if (location.direction != 0) {
						setDirection(location.direction);
					}
				}
				// Checks membership first so the actor is not added to street life twice.
				if (!myStreetLife.isChild(this))
					myStreetLife.addActor(this);
			}
		}
		streetLocation = location;
	}
	
	private void addToRoad(StreetLocation location) {
		if (isDisposed())
			return;
		// World z is set before x because an Avenue works out x from the current world z.
		if (!Float.isNaN(location.z)) {
			setWorldZ(location.z);
		}
		float x = location.x;
		// With no explicit x on an Avenue, x comes from the avenue's line at this z for the given
		// direction.
		if (Float.isNaN(x) && location.road instanceof Avenue) {
			Avenue aveneu = (Avenue)location.road;
			x = aveneu.getXForZ(getWorldZ(), location.direction);			
		}
		if (!Float.isNaN(x)) {
			setScreenX(x);
		}
		if (location.direction != 0) {
			setDirection(location.direction);
		}
		// Joins the road only after position and direction are set.
		if (location.road != null)
			location.road.add(this);

		// Streets use the side-view Profile armature; on an Avenue direction 4 picks Front and any
		// other value picks Back.
		if (location.road instanceof Street) {
			Street street = (Street)location.road;
			myBody.selectArmature("Profile");		
			if (location.anchor == 1) {
				getWidth();
				float x1 = location.road.x1;
				getWidth();				
			}
			else if (location.anchor == 2) {
				getWidth();
				float x2 = location.road.x2;
				getWidth();				
			}
		}
		else if (location.road instanceof Avenue) {
			Avenue avenue = (Avenue)location.road;
			myBody.selectArmature(location.direction == 4 ? "Front" : "Back");
		}
	}
	
	private void removeFromRoad(StreetLocation location) {
		if (isDisposed())
			return;
		if (location.road != null)
			location.road.remove(this);
	}
	
	@Override
	protected void doTap(RsMotionEvent touch) {
		// Example: taps one and two play the tap sound. Tap three within the window, with no
		// threat, resets the counter, turns the big request on and plays only the power-up sound.
		// The next tap, whatever the count, turns the request off and plays the tap sound.
		myTapCounter++;
		myTapCounterResetMs = 10000;
		boolean canEnterBigState = canBeBig && (myTapCounter >= 3 && !myIsBigThreat);
		if (canBeBig && (canEnterBigState || myIsBigRequest)) {
			if (canEnterBigState)
				myTapCounter = 0;
			bigAction();
			if (!myIsBigRequest)
				makeTapSound();
		} else {
			makeTapSound();
		}
	}

	private void bigAction() {
		// The power-up sound plays only when the request turns on.
		if (!myIsBigRequest)
			makeMarioSound("mario_powerup");
		myIsBigRequest = !myIsBigRequest;
		
		validateBig();
	}
	
	private void makeMarioSound(String sound)
	{
		if (myLandscapeView == null)
			return;
		
		SoundPool.Item info = myLandscapeView.getYoStage().getSoundPool().load("yolib/" + sound);
		float xImpact = getScreenX();
		// Pan maps screen x across the landscape width to -1..1: x 0 gives -1, half the width
		// gives 0, the full width gives 1, clamped below.
		float pan = xImpact / myLandscapeView.getWidth() * 2 - 1;
		float volume = 0.4f;
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			// Volume falls with the square of the world z relative to the identity z: at twice
			// that depth 0.4 becomes 0.1.
			volume *= (myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ) / (myWorldZ * myWorldZ);
		}
		info.pan = Math.min(1, Math.max(-1, pan));
		info.volume = Math.min(1, Math.max(0, volume));
		info.play();
	}
	
	public void requestToast() {
		// Forwards to the overridable doToast hook, which does nothing in this class.
		doToast();
	}
	
	// Man virtual stubs
	protected void doToast() {		
	}
	
	public void onArmatureChange() {
		updateLight();
	}

	public ManBody getManBody() {
		return (ManBody)myBody;
	}

	public void setOutside(boolean value) {
		// Only a real change re-evaluates the umbrella.
		if(myIsOutside == value)return;
		myIsOutside = value;
		updateUmbrellaHand();
	}

	public void selectUmbrellaHand(boolean value) {
		// The body is refreshed only when the selection actually changes.
		if (myIsUmbrellaHandSelected == value)
			return;
		myIsUmbrellaHandSelected = value;
		getManBody().reflectUmbrellaState();
	}
	
	protected boolean doNeedUmbrellaHand() {
		return false;
	}
	
	public boolean isUmbrellaHandSelected()
	{
		return myIsUmbrellaHandSelected;
	}

	public void randomise() {
		// Animation speeds are divided by the vector scale, while the walking speed is multiplied
		// by it; preferred and current speed get the same random value.
		animationXSpeed = 13 / vectorScale;
		animationZSpeed = 30 / vectorScale; 
		float speed = RandomUtil.range(20, 27) / 1000 / SYMBOL_SCALE * vectorScale;
		setPreferredSpeed(speed);
		setSpeed(speed);
		getManBody().randomise();
	}
	
	@Override
	public MomentWeather getWeather() {
		// Falls back to the test weather when the base class supplies none.
		MomentWeather result = super.getWeather();
		if (result != null)
			return result;
		return myTestWeather;
	}
	
	public boolean getBig() {
		return myIsBig;
	}

	public void setBigRequest(boolean value) {
		if (myIsBigRequest == value)
			return;
		myIsBigRequest = value;
		validateBig();
	}
	
	public void setBigThreat(boolean value) {
		if (myIsBigThreat == value)
			return;
		myIsBigThreat = value;
		validateBig();		
	}
	
	private void validateBig() {
		// A threat hides the big state without clearing the request, so the man grows again once
		// the threat ends.
		myIsBig = myIsBigRequest && !myIsBigThreat;
	}

	public void setPreviousMan(Man man) {
		myPreviousMan = man;
	}
	
	public Man getPreviousMan() {
		return myPreviousMan;
	}
	
	public boolean findInPreviousMen(Man man, int level) {
		// Caps the walk at depth 20, so a cycle in the chain ends with a logged error and false,
		// not a stack overflow.
		if (level > 20) {
			DebugLog.logSevere("findInPreviousMen(), stack overflow");
			return false;
		}
		Man previousMan = getPreviousMan();
		if (previousMan == null)
			return false;
		
		if (previousMan == man)
			return true;
		
		return previousMan.findInPreviousMen(man, level + 1);
	}

	public void setHeartsController(ManHeartsController heartsController) {
		// The controller can be set only once; a second call throws.
		if (myHeartsController != null) throw new Error("myHeartsController is not null");
		myHeartsController = heartsController;		
	}
}
