/*
 * Dresses a man as a bike rider and drives the bike's visuals. build() switches his body to the
 * bike armature and inserts the bike graphic into it. It then moves the lamp onto the man, adds a
 * road head light when a landscape view exists, sets bell tap sounds, and registers listeners for
 * light changes, taps and disposal. setSpeed ties the man's speed to the animation rate and to
 * shatunRotationSpeed, which BikeRideScript reads each tick to rotate the shatun child. Listeners
 * added in build are removed when the man is disposed.
 */
package yo.lib.gl.town.bike;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.TapListener;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.RsMotionEvent;
import rs.lib.util.CharUtils;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.LightModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;

public class Bike {
    /**
     * Multiplier on the shatun rotation computed in setSpeed; build lowers it to 0.95 for a Boy.
     * shatunRotationSpeed is in radians per dt unit.
     */
    public float shatunFactor = 1;
    public float shatunRotationSpeed = 1;

    private SpriteTree mySpriteTree;
    private LandscapeView myLandscapeView;
    private Man myMan;
    private DisplayObjectContainer myMc;
    private DisplayObject myHeadLightMc;
    private DisplayObject myLampMc;
    private Point2 myTempPoint = new Point2();
    private int myTapCount = 0;
    private TapListener myTapListener = new TapListener();

    public Bike(SpriteTree spriteTree, LandscapeView landscapeView, Man man, DisplayObjectContainer bikeMc) {
        mySpriteTree = spriteTree;
        myLandscapeView = landscapeView;
        myMan = man;
        myMc = bikeMc;
        // Kept as its own reference because build later moves the lamp onto the man, and
        // updateLight still tints it through this field.
        myLampMc = myMc.getChildByName("lamp");

        myTapListener.enabled = false;
    }

    public void build() {
        if (myMan instanceof Boy) {
            shatunFactor = 0.95f;
            myMc.setScaleX(0.7214391f);
            myMc.setScaleY(0.7214391f);
        }

        // put on new dress
        ManBody body = (ManBody)myMan.getBody();
        body.selectArmature("Bike");
        body.setAnimationName("default");
        myMc.setX(0);
        myMc.setY(0);

        // The bike graphic goes one slot after the right leg's display in the armature container's
        // child order; if the leg is not found, indexOf gives -1 and the bike goes to index 0.
        DisplayObject legR = (DisplayObject)body.getCurrentArmature().findBone("LegRight").getDisplay();
        DisplayObjectContainer armatureContainer = body.getCurrentArmature().getDisplay();
        int index = armatureContainer.getChildren().indexOf(legR) + 1;

        armatureContainer.addChildAt(myMc, index);

        // move lamp to man to make head light
        DisplayObject lampMc = myMc.getChildByName("lamp");
        // The lamp position is mapped from bike space to global and then into the man's space, so
        // it keeps its screen position after moving to the man; myTempPoint serves as both input
        // and output.
        myTempPoint.setX(lampMc.getX());
        myTempPoint.setY(lampMc.getY());
        Point2 point = myMc.localToGlobal(myTempPoint, myTempPoint);
        point = myMan.globalToLocal(point, point);
        lampMc.setX(point.getX());
        lampMc.setY(point.getY());
        myMan.addChild(lampMc);

        // make some light on the road
        if (myLandscapeView != null) {
            // The head light anchor is a fixed offset in bike space scaled by vectorScale,
            // converted into man space the same way as the lamp.
            myTempPoint.setX(-47.5f * myMan.vectorScale);
            myTempPoint.setY(-82 * myMan.vectorScale);
            point = myMc.localToGlobal(myTempPoint, myTempPoint);
            point = myMan.globalToLocal(point, point);

            DisplayObject mc = mySpriteTree.buildDob("HeadLight");
            mc.setScaleX(myMan.vectorScale);
            mc.setScaleY(myMan.vectorScale);
            mc.setX(point.getX());
            mc.setY(point.getY());
            mc.name = "head_light";
            mc.setAlpha(0.7f);
            myMan.addChild(mc);
            myHeadLightMc = mc;
        }

        updateLight();

        // Produces two names, bike_bell-01 and bike_bell-02.
        myMan.tapSoundNames = new String[2];
        for (int i = 0; i < myMan.tapSoundNames.length; i++) {
            myMan.tapSoundNames[i] = "bike_bell-" + CharUtils.INSTANCE.padTwoDigits(i + 1);
        }

        if (myLandscapeView != null) {
            myLandscapeView.getStageModel().onChange.add(onStageModelChange);
        }

        myMan.onDisposed.add(onManDisposed);
        myTapListener.attach(myMan, onTap);
    }

    /**
     * Undoes every registration made in build, so the disposed man is no longer held by the tap
     * listener or the stage model signal.
     */
    private EventListener onManDisposed = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            myTapListener.detach();
            myMan.onDisposed.remove(onManDisposed);
            if (myLandscapeView != null) {
                myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
            }
        }
    };

    private EventListener onStageModelChange = (event) -> {
        YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)event).data;
        if (delta.all || delta.light) updateLight();
    };

    protected void updateLight() {
        if (myLandscapeView == null)
            return;

        // The man's depth in meters, used to pick the colour transform for his distance.
        float m = myMan.getWorldZ() / myLandscapeView.getPixelsPerMeter();
        LightModel light = myLandscapeView.getStageModel().light;
        if (myHeadLightMc != null) {
            // The head light shows only when it is dark for humans; the lamp is tinted as a light
            // then and as ground otherwise.
            myHeadLightMc.setVisible(light.isDarkForHuman());
            float[] ct = myHeadLightMc.requestColorTransform();
            myLandscapeView.getStageModel().findColorTransform(ct, m, "light");
            myHeadLightMc.applyColorTransform();
        }
        float[] ct = myLampMc.requestColorTransform();
        myLandscapeView.getStageModel().findColorTransform(ct, m, light.isDarkForHuman() ? "light" : "ground");
        myLampMc.applyColorTransform();
    }

    private TapListener.Handler onTap = new TapListener.Handler() {

        @Override
        public void onTap(RsMotionEvent e) {
            float speed = 0;

            // Taps cycle halve, halve, quadruple, so every third tap restores the starting speed:
            // 40 becomes 20, then 10, then 40 again.
            if (myTapCount % 3 == 0) {
                speed = myMan.getSpeed() * 0.5f;
            }

            if (myTapCount % 3 == 1) {
                speed = myMan.getSpeed() * 0.5f;
            }

            if (myTapCount % 3 == 2) {
                speed = myMan.getSpeed() * 4;
            }

            setSpeed(speed);

            myTapCount++;
        }
    };

    public void setSpeed(float value) {
        myMan.setSpeed(value);

        // Divides out the man's scale and vectorScale, so the animation rate and rotation follow
        // the unscaled speed.
        float scale = 1.f / myMan.getScale() / myMan.vectorScale;

        myMan.getBody().getCurrentArmature().getAnimation().setTimeScale(3.81f * value * scale);

        // Example: value 10 with all scales 1 and shatunFactor 1 gives -10 degrees, about -0.175
        // radians per dt unit, and an animation time scale of 38.1.
        float degrees = -1 * value * 1 * scale / myMc.getScaleX() * shatunFactor;
        shatunRotationSpeed = (float)(degrees * Math.PI / 180);

        myMan.updateXSpeed();
    }

    public DisplayObjectContainer getMc() {
        return myMc;
    }
}
