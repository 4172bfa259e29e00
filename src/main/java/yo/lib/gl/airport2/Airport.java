/*
 * Schedules and spawns plane animations on two child landscape parts: flybys (ground takeoffs or
 * climbing passes) on the take-off part, and slow taxiing planes on the taxi part. The preload
 * task fills the plane atlas, and every spawn goes through runIfReady, which does nothing until
 * that atlas exists. Attach and play arm two timers. A flyby timer tick spawns a plane whose
 * motion script, when it finishes, disposes the plane and schedules the next flyby. The taxi
 * listener spawns a plane and reschedules itself on every tick. Pause stops both timers, and
 * detach also removes their listeners.
 */
package yo.lib.gl.airport2;

import rs.lib.util3.DebugFlags;
import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.gl.sprite.Sprite;
import rs.lib.gl.actor.ActorMoveScript;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsTask;
import rs.lib.texture.Renderer;
import rs.lib.script.Script;
import rs.lib.sound.SoundController;
import rs.lib.util.RandomUtil;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Landscape part that launches planes: takeoffs and flybys on the take-off part,
 * and taxiing planes on the taxi part.
 */
public class Airport extends LandscapePart {
	/**
	 * Static, so it is shared by every Airport; when set, both schedulers return without starting
	 * their timers.
	 */
	public static boolean disabled = false;
	/**
	 * Static counter that gives sprites unique names across all instances, such as plane0_mc, then
	 * plane1_mc.
	 */
	private static long planeCounter;
	/**
	 * createRandomPlane picks from these uniformly; launchTakeoff always uses the first entry.
	 */
	public final static String[] planeNames = {"Aerobus1", "Aerobus2",  "Aerobus3", "Boing1"};
	private SoundController soundController;
	private SpriteTree planeAtlas;
	/**
	 * Both listeners are kept in fields so doDetach can remove the same instances it added.
	 */
	private EventListener<Event> flybyTimerListener = event -> onFlybyTimer(event);
	private EventListener taxiTimerListener;

	public Airport(String name, String dir) {
		super(name, dir);

		// Each tick tries a taxi spawn, then always reschedules, so the taxi chain keeps running
		// while the atlas is still loading.
		this.taxiTimerListener = new EventListener() {

            @Override
            public void onEvent(Object event) {
                onTick((Event)event);
            }

            public void onTick(Event event) {
                runIfReady(spawnTaxi);
                scheduleTaxi();
            }
        };
		this.flybyCount = 0;
		this.firstFlyby = true;
		// The initial 1000 ms delay is replaced by scheduleNextFlyby or scheduleTaxi before each
		// start.
		this.flybyTimer = new Timer(1000L, 1);
		this.taxiTimer = new Timer(1000L, 1);
		// Spawned planes become children of one of these two parts, never of the airport itself.
		this.taxiPart = new LandscapePart("taxi_mc");
		this.add(this.taxiPart);
        
        this.takeoffPart = new LandscapePart("take_off");
        this.add(this.takeoffPart);
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		String dir = this.myLandscape.getAssetsTextureDir() + "/planes";
        Renderer renderer = this.getYoStage().getRenderer();
        final SpriteTreeAssetsTask task = new SpriteTreeAssetsTask(renderer, dir, true);
        // Until this callback stores the sprite tree, planeAtlas is null and runIfReady skips
        // every spawn.
        task.onFinishCallback = event -> onAtlasLoaded(task, event);
        return task;
	}

	private void onAtlasLoaded(SpriteTreeAssetsTask task, AsyncTask2 event) {
		this.planeAtlas = task.getSpriteTree();
	}

	@Override
	protected void doInit() {
		// The sound controller exists only when a sound manager does, so every other use
		// null-checks it.
		if (this.getSoundManager() != null) {
			this.soundController = new SoundController(this.getSoundManager());
		}
	}
	
	@Override
	protected void doDispose() {
		SoundController soundController = this.soundController;
		if (soundController != null) {
			soundController.dispose();
		}
		SpriteTree atlas = this.planeAtlas;
		if (atlas != null) {
			atlas.dispose();
			// Clearing the field makes later runIfReady calls no-ops instead of using a disposed
			// atlas.
			this.planeAtlas = null;
		}
	}

	@Override
	protected void doAttach() {
		// Resetting here makes the first flyby after each attach come after 1 s and restarts the
		// count that lengthens delays.
		this.firstFlyby = true;
		this.flybyCount = 0;
		// Timers start only while playing; a later doPlay(true) starts them otherwise.
		if(this.isPlay()) {
			this.scheduleNextFlyby();
			this.scheduleTaxi();
		}
		
		this.flybyTimer.getEventDispatcher().add(this.flybyTimerListener);
		this.taxiTimer.getEventDispatcher().add(this.taxiTimerListener);
	}
	
	@Override
	protected void doDetach() {
		this.flybyTimer.getEventDispatcher().remove(this.flybyTimerListener);
		this.taxiTimer.getEventDispatcher().remove(this.taxiTimerListener);
		this.flybyTimer.stop();
		this.taxiTimer.stop();
	}

	@Override
	protected void doStart() {
		
	}
	
	@Override
	protected void doPlay(boolean value) {
		SoundController soundController = this.soundController;
		if (soundController != null) {
			soundController.setPlay(value);
		}
		
		// Resuming draws fresh random delays instead of continuing the time left before the pause.
		if(!value) {
			this.flybyTimer.stop();
			this.taxiTimer.stop();
		} else {
			this.scheduleNextFlyby();
			this.scheduleTaxi();
		}
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		// Debug triggers: q for a ground flyby, w for a high flyby, e for a taxi. The disabled
		// flags do not block them, but the atlas must be loaded.
		if (Utils.areEqual(event, "q")) {
			this.runIfReady(this.spawnFlyby);
			return true;
		}
		if (Utils.areEqual(event, "w")) {
			this.runIfReady(this.spawnHighFlyby);
			return true;
		}
		if (Utils.areEqual(event, "e")) {
			this.runIfReady(this.spawnTaxi);
			return true;
		}
		
		return false;
	}

	public SpriteTree getPlaneAtlas() {
		return this.planeAtlas;
	}

	private void onFlybyTimer(Event event) {
		this.startRandomFlyby();
	}

	private void startRandomFlyby() {
		// Counts every tick, including ticks skipped because the atlas is missing; once the count
		// passes 5, both schedulers use the longer 20 to 60 s range.
		++this.flybyCount;
		if (this.planeAtlas == null) {
			this.scheduleNextFlyby();
			return;
		}
		// Ground flyby and high flyby are equally likely.
		if (Math.random() < 0.5) {
			this.runIfReady(this.spawnFlyby);
		} else {
			this.runIfReady(this.spawnHighFlyby);
		}
	}

	private boolean isWindRight() {
		// A positive 2D wind speed makes flybys start at the right edge and move left.
		return this.stageModel.getWindSpeed2d() > 0.0f;
	}

	private PlanePart createRandomPlane(LandscapePart part) {
		// The floor of random times 4 gives an index from 0 to 3, always in bounds.
		int index = (int) Math.floor(Math.random() * (double) planeNames.length);
		String typeName = planeNames[index];
		return this.createPlane(part, typeName);
	}

	/**
	 * Runs a fixed takeoff of the first plane type starting at x 400 and y 18 (scaled), moving at
	 * speed 595, with lift distance -400. Its end callback disposes the plane and schedules
	 * another flyby.
	 */
	public void launchTakeoff() {
		String typeName = Airport.planeNames[0];
		PlanePart plane = this.createPlane(this.takeoffPart, typeName);
		Sprite sprite = plane.getSprite();
		sprite.setScaleX(-1.0f);
		sprite.setWorldX(this.getVectorScale() * 400.0f);
		sprite.setWorldY(this.getVectorScale() * 18.0f);
		sprite.xSpeed = this.getVectorScale() * 595.0f;
		sprite.ySpeed = 0.0f;
		JetTakeoffPart motionPart = new JetTakeoffPart(plane);
		motionPart.setLiftDistance(-400.0f);
		
		motionPart.getTimer().setDelay(10L);
		motionPart.startX = -sprite.getWidth() / 2.0f;
		motionPart.endX = sprite.getWidth() / 2.0f + this.getLandscapeView().getLand().getWidth();
		motionPart.takeoffX = this.getVectorScale() * 200.0f;
		motionPart.onFinishCallback = this.takeoffEndCallback;
		plane.setAnimation(motionPart);
	}

	private Runnable spawnFlyby = new Runnable() {

        @Override
		public void run() {
            // A null plane means the sprite could not be created; rescheduling keeps the flyby
            // chain alive.
            PlanePart plane = Airport.this.createRandomPlane(Airport.this.takeoffPart);
            if (plane == null) {
                Airport.this.scheduleNextFlyby();
                return;
            }
            Airport.this.flyPlaneAcross(plane);
        }
    };

	private Script.Callback takeoffEndCallback = widget -> onTakeoffEnded(widget);

    private Runnable spawnHighFlyby = new Runnable() {

        @Override
        public void run() {
            PlanePart plane = Airport.this.createRandomPlane(Airport.this.takeoffPart);
            if (plane == null) {
                Airport.this.scheduleNextFlyby();
                return;
            }
            Sprite sprite = plane.getSprite();
            boolean windRight = Airport.this.isWindRight();
            sprite.setScaleX(-1.0f);
            sprite.setWorldX(-sprite.getWidth() / 2.0f);
            double random = Math.random();
            double scale = (double)Airport.this.getVectorScale();
            // Altitude is 50 to 120 units, scaled, above y 18. For example, with scale 1 and
            // random 0.5 the result is 18 - 85 = -67.
            double worldY = 18.0 - (50.0 + random * 70.0) * scale;
            sprite.setWorldY((float)worldY);
            sprite.setFlipX(windRight);
            // Boing types move slower: 1.5 × 250 × 0.7 = 262.5 against 2 × 250 × 0.7 = 350 for the
            // others, before scaling.
            float speed = (plane.isBoing() ? 1.5f : 2.0f) * 250.0f * 0.7f;
            sprite.xSpeed = speed * Airport.this.getVectorScale();
            sprite.ySpeed = 56.0f * Airport.this.getVectorScale();
            if (windRight) {
                sprite.setWorldX(Airport.this.getLandscapeView().getLand().getWidth() + sprite.getWidth() / 2.0f);
                sprite.xSpeed = -sprite.xSpeed;
            }
            PlaneClimbPart motionPart = new PlaneClimbPart(plane);
            motionPart.getTimer().setDelay(10L);
            // The climb range starts 200 scaled units farther left than the sprite's own
            // half-width margin.
            motionPart.startX = -sprite.getWidth() / 2.0f - Airport.this.getVectorScale() * 200.0f;
            motionPart.endX = Airport.this.getLandscapeView().getLand().getWidth() + sprite.getWidth() / 2.0f;
            motionPart.groundY = Airport.this.getVectorScale() * 18.0f;
            motionPart.onFinishCallback = Airport.this.flybyEndCallback;
            plane.setAnimation(motionPart);
        }
    };

	private Script.Callback flybyEndCallback = widget -> onFlybyEnded(widget);

	private Runnable spawnTaxi = new Runnable() {

        @Override
        public void run() {
            // No reschedule on failure here, because the taxi timer listener already reschedules
            // after every tick.
            PlanePart plane = Airport.this.createRandomPlane(Airport.this.taxiPart);
            if (plane == null) {
                return;
            }
            Sprite sprite = plane.getSprite();
            // Taxiing planes are drawn at two-thirds size, and the negative X scale is kept as for
            // flybys.
            sprite.setScaleX(-0.6666667f);
            sprite.setScaleY(0.6666667f);
            // Taxi direction is a coin flip and does not depend on wind.
            boolean flipped = Math.random() < 0.5;
            float extraDist = 100.0f * Airport.this.getVectorScale();
            ActorMoveScript mover = new ActorMoveScript(sprite);
            mover.startX = -sprite.getWidth() / 2.0f - extraDist;
            // The path runs from half a sprite width plus 100 scaled units beyond the left edge to
            // the same distance beyond the right edge.
            mover.endX = Airport.this.getLandscapeView().getLand().getWidth() + sprite.getWidth() / 2.0f + extraDist;
            mover.landWidth = Airport.this.getLandscapeView().getLand().getWidth();
            mover.margin = extraDist;
            sprite.setWorldX(mover.startX);
            sprite.xSpeed = 80.0f * Airport.this.getVectorScale();
            if (flipped) {
                sprite.setWorldX(mover.endX);
                sprite.xSpeed = -sprite.xSpeed;
            }
            sprite.setWorldY(5.0f * Airport.this.getVectorScale());
            sprite.setFlipX(flipped);
            mover.onFinishCallback = Airport.this.taxiEndCallback;
            plane.setAnimation(mover);
        }
    };

	/**
	 * Only disposes the plane; the next taxi comes from the taxi timer, not from this callback.
	 */
	private Script.Callback taxiEndCallback = widget -> disposePlane(widget);

	private int flybyCount;

	private boolean firstFlyby;

	private Timer flybyTimer;

	private Timer taxiTimer;

	private LandscapePart taxiPart;

	private LandscapePart takeoffPart;

	/**
	 * Disposing and then scheduling keeps exactly one flyby pending after each finished takeoff.
	 */
	private void onTakeoffEnded(Script event) {
		PlaneMotionPart motionPart = (PlaneMotionPart)event;
		PlanePart plane = motionPart.getPlane();
		plane.dispose();
		this.scheduleNextFlyby();
	}

	/**
	 * A ground-level run at y 18 with speed 595, lifting off at takeoffX 400 (all scaled), and
	 * moving in the direction the wind selects.
	 */
	private void flyPlaneAcross(PlanePart plane) {
		Sprite sprite = plane.getSprite();
		boolean windRight = this.isWindRight();
		sprite.setScaleX(-1.0f);
		sprite.setWorldX(-sprite.getWidth() / 2.0f);
		sprite.setWorldY(this.getVectorScale() * 18.0f);
		sprite.setFlipX(windRight);
		sprite.xSpeed = this.getVectorScale() * 595.0f;
		sprite.ySpeed = 0.0f;
		LandPart land = this.getLandscapeView().getLand();
		if (windRight) {
			sprite.setWorldX(land.getWidth() + sprite.getWidth() / 2.0f);
			sprite.xSpeed = -sprite.xSpeed;
		}
		JetTakeoffPart motionPart = new JetTakeoffPart(plane);
		motionPart.getTimer().setDelay(10L);
		motionPart.startX = -sprite.getWidth() / 2.0f;
		motionPart.endX = land.getWidth() + sprite.getWidth() / 2.0f;
		motionPart.takeoffX = this.getVectorScale() * 400.0f;
		motionPart.onFinishCallback = this.takeoffEndCallback;
		plane.setAnimation(motionPart);
	}

	/**
	 * Ends a high flyby the same way as a takeoff: dispose, then schedule the next flyby.
	 */
	private void onFlybyEnded(Script e) {
		PlaneMotionPart motionPart = (PlaneMotionPart)e;
		PlanePart plane = motionPart.getPlane();
		plane.dispose();
		this.scheduleNextFlyby();
	}

	private void scheduleNextFlyby() {
		// Flybys stay off while the part is paused, the class flag or either debug suppression is
		// set; taxiing ignores suppressFlyby.
		if (!isPlay() || disabled || DebugFlags.suppressAnimation || DebugFlags.suppressFlyby) {
			return;
		}

		// The delay is 5 to 20 s normally, 20 to 60 s after more than 5 flybys, and 1 s for the
		// first flyby after attach.
		long delay = (long)RandomUtil.range(5000.0f, 20000.0f);

		if (flybyCount > 5) {
			delay = (long)RandomUtil.range(20000.0f, 60000.0f);
		}

		// the first flyby after attach comes almost immediately
		if (this.firstFlyby) {
			this.firstFlyby = false;
			delay = 1000L;
		}

		this.flybyTimer.setDelay(delay);
		this.flybyTimer.start();
	}

	private void scheduleTaxi() {
		// Unlike flybys, this is not gated on isPlay or suppressFlyby.
		if (disabled || DebugFlags.suppressAnimation) {
			return;
		}
		
		// The normal taxi delay is 30 to 120 s; past 5 flybys it switches to 20 to 60 s, which can
		// be shorter.
		long delay = (long)RandomUtil.range(30000.0f, 120000.0f);

		if (flybyCount > 5) {
			delay = (long)RandomUtil.range(20000.0f, 60000.0f);
		}

		this.taxiTimer.setDelay(delay);
		this.taxiTimer.start();
	}

	/**
	 * Finds the plane through the actor sprite's data field, so that field must hold the
	 * PlanePart.
	 */
	private static void disposePlane(Script e) {
		ActorMoveScript mover = (ActorMoveScript)e;
		Sprite actor = mover.getActor();
		PlanePart plane = (PlanePart)actor.data;
		plane.dispose();
	}

	public PlanePart createPlane(LandscapePart part, String typeName) {
		// The counter advances even when the plane is discarded below, so sprite names can skip
		// numbers.
		String spriteName = "plane" + planeCounter++ + "_mc";
		PlanePart plane = new PlanePart(typeName);
		// The plane is attached before its sprite is checked, and it is removed again when there
		// is none; callers must handle null.
		part.add(plane);
		Sprite sprite = plane.getSprite();
		if (sprite == null) {
			part.remove(plane);
			return null;
		}
		sprite.name = spriteName;
		return plane;
	}

	private void runIfReady(Runnable r) {
		// Every spawn path goes through here, so nothing is created before the atlas has loaded or
		// after dispose.
		if (this.planeAtlas == null) {
			return;
		}
		r.run();
	}

	public LandscapePart getTakeoffPart() {
		return this.takeoffPart;
	}

	public SoundController getSoundController() {
		return this.soundController;
	}
}
