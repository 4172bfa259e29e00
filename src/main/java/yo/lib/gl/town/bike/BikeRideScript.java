/*
 * Runs a man's bike ride: each tick he moves by his x speed, and while pedalling the bike's shatun
 * child rotates by the Bike's rotation speed. Pedalling switches on and off on a random timer of
 * 2000 to 8000. The body animation plays only while the script is playing and the man is
 * pedalling. When a target x is set, the ride finishes once he passes it, and a finish that was
 * not cancelled reports the man as exited.
 */
package yo.lib.gl.town.bike;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class BikeRideScript extends ManScript {
    private DisplayObject myShatun;
    private float myTargetX = Float.NaN;
    private float myShatunRotationSpeed = 1;
    private float myCycleTimer = -1;
    private boolean myIsCycling = true;
    private Bike myBike;

    public BikeRideScript(Man man, Bike bike) {
        super(man);

        myBike = bike;
    }

    @Override
    protected void doStart() {
        myShatun = myBike.getMc().getChildByName("shatun");

        ((ManBody)myMan.getBody()).startAnimation();

        updateBodyPlay();

        // A man with positive speed gets the switching timer with 80% chance; otherwise he pedals
        // for the whole ride.
        if (Math.random() < 0.8 && myMan.getSpeed() > myMan.vectorScale * 0 * myMan.getScale()) {
            scheduleCycleTimer();
        }
    }

    @Override
    protected void doFinish() {
        if (myIsCancelled)
            return;

        myMan.exited();
    }

    @Override
    protected void doTick(float dt) {
        myCreature.setWorldX(myCreature.getWorldX() + myCreature.xSpeed * dt);

        if (myIsCycling) myShatun.setRotation(myShatun.getRotation() + myBike.shatunRotationSpeed * dt);

        if (myCycleTimer != -1) {
            myCycleTimer -= dt;
            if (myCycleTimer < 0) {
                ManBody body = (ManBody)myMan.getBody();
                myIsCycling = !myIsCycling;
                updateBodyPlay();
                scheduleCycleTimer();
            }
        }

        // NaN means no target, so position never ends the ride.
        if (Float.isNaN(myTargetX))
            return;

        // With direction 1 the ride ends once x falls below the target, and with any other
        // direction once x exceeds it; x is clamped to the target before finishing.
        if (myCreature.getDirection() == 1) {
            if (myCreature.getWorldX() < myTargetX) {
                myCreature.setWorldX(myTargetX);
            } else
                return;
        } else {
            if (myCreature.getWorldX() > myTargetX) {
                myCreature.setWorldX(myTargetX);
            } else
                return;
        }

        finish();
    }

    private void scheduleCycleTimer() {
        (myIsCycling ? (Runnable)() -> {
            myCycleTimer = RandomUtil.range(2, 8) * 1000;
        } : (Runnable)() -> {
            myCycleTimer = RandomUtil.range(2, 8) * 1000;
        }).run();
    }

    @Override
    protected void doPlay(boolean value) {
        if (myCreature.isDisposed())
            return;
        updateBodyPlay();

    }

    private void updateBodyPlay() {
        myCreature.getBody().setPlay(myIsPlay && myIsCycling ? true : false);
    }

    public void setTargetX(float value) {
        myTargetX = value;
    }
}
