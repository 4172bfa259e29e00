/*
 * Keeps a man seated on a bench: on start he is placed at the seat in a random sitting posture,
 * and each tick several timers count down. A random timeout, or an 'enough' countdown that runs
 * only while the bench reports poor conditions, makes him stand up. After a short stand delay an
 * exit is flagged, and the script finishes on the first tick where the man has a street life. A
 * posture timer re-picks the sitting frame at random intervals, and a stage-model listener added
 * in doStart and removed in doFinish re-checks conditions when the whole model or the weather
 * changes.
 */
package yo.lib.gl.town.bench;

import rs.lib.FloatRange;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

/**
 * Bench behavior
 */
public class ManBenchScript extends ManScript {
    /**
     * Ranges for the random timers below, in the same time units as the dt passed to doTick;
     * EXIT_STAND_RANGE has equal bounds, so the stand delay is always 200.
     */
    static private final FloatRange ENOUGH_RANGE = new FloatRange(2000f, 10000f);
    static private final FloatRange TIMEOUT_RANGE = new FloatRange(10000f, 60000f);
    static private final FloatRange CHANGE_POSTURE_RANGE = new FloatRange(5000f, 20000f);
    static private final FloatRange EXIT_STAND_RANGE = new FloatRange(200f, 200f);
    private EventListener onStageModelChange = (event) -> {
        YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)event).data;
        if (delta.all || delta.weather) updateEnough();
    };

    /**
     * Each timer uses -1 to mean 'not running', and doTick only counts down timers that differ
     * from -1.
     */
    private float myTimeoutTimer = -1;
    private float myEnoughTimer = -1;
    private float myChangePostureTimer = -1;
    private boolean myExitPending = false;
    private float myExitStandTimer = -1;
    private BenchSeat mySeat;
    private BenchPart myBench;

    public ManBenchScript(BenchPart bench, BenchSeat seat) {
        super(seat.man);
        mySeat = seat;
        myBench = bench;
    }

    @Override
    protected void doStart() {
        Man man = getMan();
        ManBody body = man.getManBody();
        body.selectArmature("SitFront");
        body.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomInt(0, body.sitFrontPostureCount));

        man.setWorldX(mySeat.getX());
        // Converts the bench's seat screen row into a world Y at the bench depth, so the man sits
        // at seat height.
        man.setWorldY(man.getProjector().screenYToWorldY(myBench.seatScreenY, myBench.z));
        man.setWorldZ(myBench.z);

        man.setDirection(4);

        myTimeoutTimer = RandomUtil.randomInRange(TIMEOUT_RANGE);
        myChangePostureTimer = RandomUtil.randomInRange(CHANGE_POSTURE_RANGE);

        myMan.getStageModel().onChange.add(onStageModelChange);
        updateEnough();
    }

    @Override
    protected void doFinish() {
        myMan.getStageModel().onChange.remove(onStageModelChange);
    }

    @Override
    protected void doTick(float dt) {
        if (myTimeoutTimer != -1) {
            myTimeoutTimer -= dt;
            // Both the timeout and the enough timer lead to requestStandExit; if both fire, the
            // second call restarts the stand delay.
            if (myTimeoutTimer < 0)
            {
                myTimeoutTimer = -1;
                requestStandExit();
            }
        }

        if (myEnoughTimer != -1) {
            myEnoughTimer -= dt;
            if (myEnoughTimer < 0) {
                myEnoughTimer = -1;
                requestStandExit();
            }
        }

        if (myExitStandTimer != -1) {
            myExitStandTimer -= dt;
            if (myExitStandTimer < 0) {
                myExitStandTimer = -1;
                requestExit();
            }
        }

        if (myChangePostureTimer != -1) {
            myChangePostureTimer -= dt;
            if (myChangePostureTimer < 0) {
                // The timer is rescheduled before the posture changes, so posture keeps changing
                // until requestStandExit sets it to -1.
                myChangePostureTimer = RandomUtil.randomInRange(CHANGE_POSTURE_RANGE);
                changePosture();
            }
        }

        // The exit waits for a street life, so while none is set the man keeps standing and the
        // script does not finish.
        if (myExitPending && myMan.getStreetLife() != null) {
            myExitPending = false;
            finish();
        }
    }

    private void requestStandExit() {
        if (myChangePostureTimer != -1) myChangePostureTimer = -1;
        // Standing up drops the man back to world Y 0 and switches him to the front armature.
        myMan.setWorldY(0);
        myMan.getManBody().selectArmature("Front");
        myExitStandTimer = RandomUtil.randomInRange(EXIT_STAND_RANGE);
    }

    private void requestExit() {
        myExitPending = true;
    }

    private void changePosture() {
        ManBody body = myMan.getManBody();
        body.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomInt(0, body.sitFrontPostureCount));
    }

    private void updateEnough() {

        boolean goodCondition = myBench.isGoodCondition();
        // Returns early when nothing would change: good condition with no countdown, or bad
        // condition with one already running, so repeated weather changes do not restart it. Bad
        // weather starts a countdown of 2000 to 10000, and if conditions turn good before it ends,
        // it is cancelled.
        if (goodCondition == (myEnoughTimer == -1)) return;

        if (goodCondition) {
            myEnoughTimer = -1;
        } else {
            myEnoughTimer = RandomUtil.randomInRange(ENOUGH_RANGE);
        }
    }

}
