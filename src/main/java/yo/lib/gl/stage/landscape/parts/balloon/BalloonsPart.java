/*
 * Spawns and tracks balloon display objects drifting across the sky of a landscape stage. doInit
 * must run before any spawn because randomiseBalloon needs the factory it creates. doAttach sets
 * up the projector, computes the spawn bounds, may place one balloon at once, then arms a timer
 * whose handler spawns a balloon at the upwind edge and rearms it. canSpawn gates the timer on
 * play state, wind, precipitation, temperature and haveFun, while myCount, raised on creation and
 * lowered on disposal, lets startFiesta refuse when the sky is already busy.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.DebugLog;
import rs.lib.FloatRange;
import rs.lib.Projector;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;

import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.util.RandomUtil;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.MomentWeather;

public class BalloonsPart extends LandscapePart {
    /**
     * Picks a fiesta launch x uniformly across the host's current bounds; the field holding it is
     * public, so another instance can be assigned in its place.
     */
    public static class FiestaSpawnScreenXRandomizer {
        protected final BalloonsPart myHost;

        public FiestaSpawnScreenXRandomizer(BalloonsPart host) {
            myHost = host;
        }

        public float randomize() {
            Rectangle bounds = myHost.getBounds();
            return bounds.getX() + RandomUtil.range(0, bounds.getWidth());
        }
    }

    /**
     * Only a full change or a size change can move the sky rectangle, so other deltas skip the
     * relayout.
     */
    private EventListener<Event> onSkyChange = (event) -> {
        SkyModelDelta delta = (SkyModelDelta)((SignalEvent) event).data;
        if (!delta.all && !delta.size) {
            return;
        }
        layoutBounds();
    };
    /**
     * Spawns off-screen at the edge the wind blows from, then asks updateNextSpawn to start the
     * timer again if it is not running and spawning is still allowed.
     */
    private EventListener<Event> tickSpawn = (event) -> {
        spawnBalloon(true);
        updateNextSpawn();
    };
    /**
     * An anonymous class rather than a lambda, so that this names the listener itself and it can
     * remove itself from the disposed balloon, balancing the increment in randomiseBalloon.
     */
    private EventListener<Event> onBalloonDisposed = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            SignalEvent event = (SignalEvent) e;
            ((Balloon) event.data).onDisposed.remove(this);
            myCount -= 1;
        }
    };
    public FloatRange zRange = new FloatRange(600f, 1200f);
    public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);

    private BalloonFactory myBalloonFactory;
    private Projector myProjector;
    /**
     * NaN means no ground level was set, and layoutBounds then leaves the height unextended.
     */
    private float myGroundLevel = Float.NaN;
    /**
     * Holds the balloon most recently placed through the three-argument spawnBalloon, which is the
     * one debugZoomIn and debugZoomOut move; fiesta balloons never land here.
     */
    private Balloon myDebugBalloon;
    private ColorQuad debugQuad;
    private int myCount = 0;
	/**
	 * layoutBounds rewrites this one instance in place and getBounds hands out the same object, so
	 * callers see later relayouts.
	 */
	private Rectangle myBounds = new Rectangle(0, 0, 200f, 200f);
	private Timer mySpawnTimer;

    //====================================================
	// CONSTRUCTOR
	//====================================================
	public BalloonsPart(String name){
		this(name, null);
    }

	public BalloonsPart(String name, String path) {
	    super(name, path);
        // The 1000 ms delay is a placeholder; updateNextSpawn sets the real delay before each
        // start.
        mySpawnTimer = new Timer(1000, 1);
    }

    //====================================================
	// OVERRIDE METHODS
	//====================================================
    @Override
    protected void doInit() {
        if (stageModel == null) throw new RuntimeException("this.stageModel is null");
        myBalloonFactory = new BalloonFactory(stageModel);
    }

	@Override
	protected void doAttach(){
		myProjector = new Projector();
        // The viewport side scales with the vector scale, for example 2 × 1024 = 2048.
        myProjector.setViewport((int)(getVectorScale() * 1024), (int)(getVectorScale() * 1024), 500f);
        myProjector.setDistance(400f);
        myProjector.setPerspective(false);
        myProjector.setInverted(false);
        SkyModel skyModel = getLandscapeView().getSkyModel();
        // Bounds must be computed before saturate, because a spawn places the balloon inside them.
        layoutBounds();
        saturate();
        updateNextSpawn();
        skyModel.onChange.add(onSkyChange);
        mySpawnTimer.getEventDispatcher().add(tickSpawn);
    }

    @Override
    protected void doDetach() {
        getLandscapeView().getSkyModel().onChange.remove(onSkyChange);
        mySpawnTimer.getEventDispatcher().remove(tickSpawn);
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        if (Utils.areEqual(name, "fiesta")) {
            startFiesta();
            return true;
        } else if (Utils.areEqual(name, "spawnBalloon")) {
            spawnBalloon(false);
            return true;
        } else if (Utils.areEqual(name, "spawnDebugBalloon")) {
            spawnDebugBalloon();
            return true;
        }
        return false;
    }

    @Override
    protected void doPlay(boolean value) {
        super.doPlay(value);
        // Stopping first means updateNextSpawn finds no running timer and, if spawning is allowed,
        // arms a fresh random delay.
        if (!value) mySpawnTimer.stop();
        updateNextSpawn();
    }

    //====================================================
	// METHODS
	//====================================================
    private void saturate() {
        // On attach there is a 10% chance of one balloon at a random spot, so the sky is not
        // always empty at first.
        if (!stageModel.haveFun() || !canSpawn()) return;
        if (Math.random() < 0.1) {
            spawnBalloon(false);
        }
    }

    private void layoutBounds() {
        SkyModel skyModel = getLandscapeView().getSkyModel();
        Rectangle bounds = myBounds;
        bounds.setX(0);
        bounds.setY(0);
        bounds.setWidth(skyModel.getWidth() * skyModel.getScale());
        bounds.setHeight(skyModel.getHeight() * skyModel.getScale());
        // Converts the sky-sized rectangle from landscape space to global space and then into the
        // parent's content container space, reusing the same rectangle as output.
        bounds = getLandscape().rectLocalToGlobal(bounds, bounds);
        bounds = myParent.getContentContainer().rectGlobalToLocal(bounds, bounds);
        float land = getLandscapeView().getLand().getSkyHorizonLevel();
        if (!Float.isNaN(myGroundLevel)) {
            // Extends the area down to the ground level, for example ground 500 with horizon 450
            // adds 50 to the height.
            bounds.setHeight(bounds.getHeight() + (myGroundLevel - land));
        }
    }

    public void setGroundLevel(float value) {
        myGroundLevel = value;
        // Before attach the value is only stored; doAttach's layoutBounds applies it.
        if (!myIsAttached) return;
        layoutBounds();
    }

    private void debugZoomIn() {
        myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() - 10f);
    }

    private void debugZoomOut() {
        myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() + 10f);
    }

    private void updateNextSpawn() {
        if (!canSpawn()) {
            mySpawnTimer.stop();
            return;
        }
        // A pending spawn keeps its delay instead of being pushed back.
        if (mySpawnTimer.isRunning()) return;
        // random delay between 5 and 2700 seconds
        float delay = RandomUtil.range(5f, 2700f) * 1000f;
        // RandomUtil gives seconds, multiplied to milliseconds here.
        mySpawnTimer.setDelay((long) delay);
        mySpawnTimer.start();
    }

    private boolean canSpawn() {
        float windSpeed = stageModel.getWindSpeed2d();
        boolean out = isPlay();
        // Absolute values make the 2 to 15 wind window hold for either direction.
        if (Math.abs(windSpeed) < 2 || Math.abs(windSpeed) > 15) {
            out = false;
        }
        MomentWeather weather = stageModel.momentModel.weather;
        if (weather.sky.precipitation.isRain() || weather.sky.precipitation.isSnow() || weather.sky.precipitation.isHail()) {
            out = false;
        }
        if (weather.temperature.value < -15 || !stageModel.haveFun()) {
            out = false;
        }
        return out;
    }

    public void startFiesta() {
        // No content container exists to add balloons to, so nothing is spawned.
        if (getContentContainer() == null) return;
        // Only more than 5 blocks it, so with exactly 5 present the fiesta raises the count to 17.
        if (myCount > 5) {
            DebugLog.logDebug("Fiesta skipped because there are more than 5 balloons");
            return;
        }
        int count = 12;
        for (int i = 0; i < count; i++) {
            spawnFiestaBalloon();
        }
    }

    public void spawnBalloon(boolean nearEdges) {
        Balloon balloon = randomiseBalloon();
        float balloonX;
        if (nearEdges) {
            // Starts half a scaled width past the left edge, for example width 100 at scale 0.5
            // gives x = -25, so the balloon drifts in rather than popping up.
            balloonX = 0f - balloon.getWidth() * balloon.getDobScale() / 2;
            if (stageModel.getWindSpeed2d() < 0) {
                // Negative wind blows leftward, so the balloon enters from beyond the right edge
                // instead.
                balloonX = myBounds.getWidth() + balloon.getWidth() * balloon.getDobScale() / 2;
            }
        } else {
            balloonX = (float) (myBounds.getX() + Math.random() * myBounds.getWidth());
        }
        float y = (float) (myBounds.getY() + Math.random() * myBounds.getHeight());
        // The chosen x and y are passed on as screen coordinates with this balloon, and the
        // overload below places it on the stage.
        spawnBalloon(balloon, balloonX, y);
    }

    private void spawnBalloon(Balloon balloon, float x, float y) {
        balloon.setScreenX(x);
        balloon.setScreenY(y);
        balloon.setScale(getVectorScale());
        float targetZ = randomiseTargetZ();
        balloon.setWorldZ(targetZ);
        getContentContainer().addChild(balloon);
        myDebugBalloon = balloon;
    }

    public void spawnDebugBalloon() {
        // Centres the debug balloon horizontally, with only y random.
        spawnBalloon(randomiseBalloon(), myBounds.getX() + myBounds.getWidth() / 2, (float) (myBounds.getY() + Math.random() * myBounds.getHeight()));
    }

    private void spawnFiestaBalloon() {
	    Balloon balloon = randomiseBalloon();
	    balloon.fiestaLaunch = true;
	    // Negative y speed sends it upward at 15 to 40 units scaled, for example a random 0.5
	    // gives -27.5 times the vector scale.
	    balloon.ySpeed = (float) ((-15 - 25 * Math.random()) * getVectorScale());
	    float z = randomiseTargetZ();
	    balloon.setWorldZ(z);
        float x = fiestaSpawnScreenXRandomizer.randomize();
	    balloon.setScreenX(x);
	    // Placed one scaled balloon height below the bottom of the bounds, so it rises into view.
	    balloon.setScreenY(myBounds.getY() + myBounds.getHeight() + balloon.getHeight() * balloon.getDobScale());
	    getContentContainer().addChild(balloon);
    }

    private Balloon randomiseBalloon() {
        // Requires myBalloonFactory from doInit; a new symbol tree is built for each balloon and
        // then randomised by the factory.
        DisplayObjectContainer symbol = (DisplayObjectContainer) getYoStage().getTextureController().aircraftsTask.getSpriteTree().buildDob(Balloon.SYMBOL_ID);
        myBalloonFactory.randomiseBalloon(symbol);
        Balloon balloon = new Balloon(this, symbol);
        // Counted at creation, before it is added to the stage, and uncounted only through
        // onBalloonDisposed.
        myCount += 1;
        balloon.onDisposed.add(onBalloonDisposed);
        balloon.setProjector(myProjector);
        balloon.autodispose = true;
        balloon.autoHeatControl = true;
        balloon.autoZFloat = true;
        return balloon;
    }

    public float randomiseTargetZ() {
        // Each balloon gets its own depth drawn from zRange, 600 to 1200 unless the field is
        // replaced.
        return RandomUtil.randomInRange(zRange);
    }

    public Rectangle getBounds() {
        return myBounds;
    }
}
