package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.DebugLog;
import rs.lib.util.RandomUtil;
import rs.lib.util.Utils;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.creature.ArmatureBody;

/**
 * Armature-based body for Man. It handles the facing mirror, the umbrella hand, the helmet and
 * random appearance.
 */
public class ManBody extends ArmatureBody {
	public static final String BIKE_ARMATURE = "Bike";
	public static final String SIT_ARMATURE = "Sit";
	public static final String[] ARMATURE_NAMES = {"Profile", "Front", "Back"};
	public static final String[] ADULT_ARMATURE_NAMES = {"Profile", "Front", "Back", "SitFront"};
	/**
	 * Hand behavior ids are allocated in sequence from this counter, so subclasses can extend it.
	 */
	protected static int HAND_BEHAVIOR_COUNT = 0;
	public static final int HAND_MOTION = HAND_BEHAVIOR_COUNT++;
	public static final int HAND_DOWN = HAND_BEHAVIOR_COUNT++;
	protected String myPrimaryHandSide;
	public float[] v = ColorTransform.instance.createIdentity();
	public boolean backpack = false;
	protected boolean myHasHelmet = false;
	public boolean helmetVisor = false;
	public boolean helmetGlass = false;
	public int skinTone = -1;
	public int skinColor = 0xffffff;
	public int hairColor = 0xffffff;
	public int hatIndex = -1;
	public int hatColor = -1;
	public int coatColor = 0xffffff;
	public int shirtColor = 0xffffff;
	public int shoeColor = 0xffffff;
	public int umbrellaBackground = 0xffffff;
	public int umbrellaForeground = 0xffffff;
	public String umbrellaStyle = "plain";
	protected Man myMan;
	public int primaryHandBehavior = -1;
	public boolean invisibleMan = false;
	public int sitFrontPostureCount = 0;
	
	public ManBody(Man man, ArmatureFactory factory) {
		super(man, factory);
		myMan = man;
		myArmatureFactory = factory;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature result = myArmatureFactory.buildArmature(name);
		if (result == null) {
			DebugLog.logSevere("armature missing, name=" + name);
		}
		myPrimaryHandSide = getPrimaryHandSide(result);
		// Profile-style armatures are mirrored horizontally, while Front, Back and SitFront keep
		// their authored orientation.
		if (!Utils.areEqual(name, "Front") && !Utils.areEqual(name, "Back") && !Utils.areEqual(name, "SitFront")) {
			DisplayObjectContainer dp = result.getDisplay();
			dp.setScaleX(dp.getScaleX() * -1);
		}
		return result;
	}
	
	@Override
	protected void doAfterArmatureChange() {
		// The man is notified before the null check, so lighting updates run even when the
		// armature is missing.
		myMan.onArmatureChange();
		
		if (myArmature == null)
			throw new RuntimeException("Armature is null");
		reflectUmbrellaState();
	}
	
	public void selectHelmet()
	{
		hatIndex = 0;
		myHasHelmet = true;
	}
	
	public boolean hasHelmet()
	{
		return myHasHelmet;
	}	
	
	protected void updateHelmet(DisplayObjectContainer dp) {
		
		DisplayObjectContainer helmet = (DisplayObjectContainer)dp.getChildByName("helmet");
		if (helmet == null)
			return;
		
		// Without a helmet the helmet node is removed from the display for good, not just hidden.
		if (myHasHelmet == false)
		{
			dp.removeChild(helmet);
			return;
		}
		DisplayObject color = helmet.getChildByName("color");
		color.setColorLight(hatColor);
		helmet.getChildByName("visor").setVisible(helmetVisor);
		helmet.getChildByName("glass").setVisible(helmetGlass);
	}
	
	public void reflectUmbrellaState() {
		if (myArmature == null)
			return;
		// The umbrella shows only when the man selects the umbrella hand and is allowed to hold
		// one. The normal hand on that side is hidden in exchange.
		boolean umbrellaEnabled = myMan.isUmbrellaHandSelected() && myMan.canHoldUmbrella;
		String umbrellaSideHandName = getUmbrellaSideHandName(myArmature);
		
		Bone soloHand = myArmature.findBone(umbrellaSideHandName);
		if (soloHand != null)
			soloHand.setVisible(!umbrellaEnabled);
		
		Bone umbrellaHand = myArmature.findBone("HandUmbrella");
		if (umbrellaHand == null)
			return;
		
		umbrellaHand.setVisible(umbrellaEnabled);
		
		Bone umbrellaPivot = myArmature.findBone("Umbrella");
		DisplayObjectContainer pivot = null;
		if (umbrellaPivot != null) {
			umbrellaPivot.setVisible(umbrellaEnabled);
			pivot = (DisplayObjectContainer)umbrellaPivot.getDisplay();
		} else {
			 // Armatures without an Umbrella bone carry the umbrella as a child of the umbrella
			 // hand display.
			 pivot = (DisplayObjectContainer)((DisplayObjectContainer)umbrellaHand.getDisplay()).getChildByName("umbrella");
		}
		
		DisplayObjectContainer umbrella = (DisplayObjectContainer)pivot.getChildByName("umbrella");
		// Some assets have no inner umbrella node, and in that case the pivot itself serves as the
		// umbrella.
		if (umbrella == null)
			umbrella = pivot;
		doUpdateUmbrellaContent(pivot, umbrella);
	}

	protected void doUpdateUmbrellaContent(DisplayObjectContainer pivot, DisplayObjectContainer umbrella) {
		
		DisplayObjectContainer body = (DisplayObjectContainer)umbrella.getChildByName("body");
		if (body == null)
			return;
		
		updateUmbrellaBody(body);
	}
	
	protected void updateUmbrellaBody(DisplayObjectContainer body) {
		boolean plain = Utils.areEqual(umbrellaStyle, "plain");
		DisplayObject plainObject = body.getChildByName("plain");
		if (plainObject != null)
			plainObject.setVisible(plain);
		if (plain && plainObject != null) {
			ColorTransform.setMultiplyColor(plainObject.requestColorTransform(), umbrellaBackground);
			plainObject.applyColorTransform();
		}
	}

	protected String getPrimaryHandName(Armature a) {
		return "Hand" + getPrimaryHandSide(a);
	}
	
	protected String getUmbrellaSideHandName(Armature a) {
		// In profile the umbrella goes in the primary hand. Facing front or back it goes in the
		// opposite hand.
		if (Utils.areEqual(a.name, "Profile")) return getPrimaryHandName(a);
		else return "Hand" + (Utils.areEqual(getPrimaryHandSide(myArmature), "Left") ? "Right" : "Left");
	}
	
	protected String getPrimaryHandSide(Armature a) {
		return Utils.areEqual(a.name, "Front") ? "Right" : "Left";
	}
	
	public void randomise() {
		// About 1 in 200 men are invisible.
		invisibleMan = Math.random() < 0.005;
		randomiseSkin();
	}
	
	protected void randomiseSkin() {
		
		// A skin tone of -1 means none is picked yet; a picked tone is kept.
		if (skinTone != -1)
			return;

		skinTone = RandomUtil.randomElement(ManColor.SKIN_TONES);
	}

	
}
