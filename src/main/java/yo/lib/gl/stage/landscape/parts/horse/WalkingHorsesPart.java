package yo.lib.gl.stage.landscape.parts.horse;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.util3.DpiScaleFactor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.gl.movieclip.HorseSource;
import rs.lib.task.ManualTask;
import rs.lib.texture.TextureSet;
import rs.lib.util.RandomUtil;
import rs.lib.util.Utils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * Landscape part that keeps up to two walking animals alive, chosen from two roles (0 and 1) whose
 * sources come from the landscape. Animals are never present while the season is winter.
 */
public class WalkingHorsesPart extends LandscapePart {
	private static final long FIRST_PRELOAD_IGNITION_DELAY = 1000;
	private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000;

	private ManualTask myRolesLoadedTask;
	public ArrayList<HorseWalkingArea> areas;
	/**
	 * Counts ready callbacks for the preload task, which completes only once both role sources (0
	 * and 1) have reported ready.
	 */
	private HorseSource.ReadyCallback onRoleLoaded = new HorseSource.ReadyCallback() {

		@Override
		public void onReady(HorseSource person) {
			myRoleLoadedCount++;
			// Equality check, so extra callbacks past the second never call done() twice.
			if(myRoleLoadedCount == 2){
				myRolesLoadedTask.done();
			}
		}
	};
	private int myRoleLoadedCount = 0;
	private EventListener tickIgnitePreload = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			// Preload was already consumed or never set, so there is nothing to request.
			if (myRoleToPreload == -1) {
				DebugLog.logSevere("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
				return;
			}
			myLandscape.requestHorseSource(myRoleToPreload, onMovieClipVectorSourceReady);
		}
	};
	private HorseSource.ReadyCallback onMovieClipVectorSourceReady = new HorseSource.ReadyCallback() {
		@Override
		public void onReady(HorseSource person) {
			// A late callback after detach must not repopulate sources or restart spawning.
			if (!myIsAttached) return;
			if (person == null) return;
			if (myRoleToPreload == -1) {
				DebugLog.logSevere("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
				return;
			}
			// Store the loaded source before clearing myRoleToPreload, because a later tick reads
			// it to decide whether a request is pending.
			mySources[myRoleToPreload] = person;
			int role = myRoleToPreload;
			myRoleToPreload = -1;
			// The source is still kept in winter, but spawning is skipped until the season
			// changes.
			if (!canLive()) return;
			updateNextSpawn();
		}
	};
	private EventListener tickSpawn = (EventListener<Event>) (e) -> {
		if (DebugFlags.skipTicks) {
			return;
		}
		spawnEntrance();
		updateNextSpawn();
	};
	public float distanceScale = 1;
	/**
	 * Indexed by role: 0 and 1. A null entry means that role's source is not loaded yet.
	 */
	private HorseSource[] mySources = new HorseSource[2];
	/**
	 * -1 means no preload is pending. Any other value is the role the ignition timer will request.
	 */
	private int myRoleToPreload = -1;
	private int myCowCount = 0;
	private int myHorseCount = 0;
	private Timer myPreloadIgnitionTimer;
	private Timer mySpawnTimer;

	public WalkingHorsesPart(String landscapeRole) {
		this(landscapeRole, null);
	}

	public WalkingHorsesPart(String landscapeRole, String parentId) {
		super(landscapeRole, parentId);
		setDistance(1000);
		myPreloadIgnitionTimer  = new Timer(FIRST_PRELOAD_IGNITION_DELAY, 1);
		mySpawnTimer = new Timer(1000, 1);
	}

	@Override
	protected void doDispose() {
		mySources = null;
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		// The preload task is only built when a skip flag is set. Otherwise null is returned and
		// sources are loaded lazily on attach.
		if(!DebugFlags.skipTicks && !DebugFlags.skipPreload) return null;
		myRolesLoadedTask = new ManualTask();
		this.getLandscape().requestHorseSource(0, onRoleLoaded);
		this.getLandscape().requestHorseSource(1, onRoleLoaded);
		return myRolesLoadedTask;
	}

	@Override
	protected void doAttach() {
		// Picks the first role to preload when role 0 is missing, with even odds.
		int role = Math.random() < 0.5 ? 0 : 1;
		if (WalkingHorsePart.DEBUG_WALK_IN) role = 1;
		mySources[0] = myLandscape.getHorseSource(0);
		mySources[1] = myLandscape.getHorseSource(1);

		// Only role 0 being missing triggers the delayed preload. A loaded role 1 alone does not
		// stop it.
		if (mySources[0] == null) {
			if (role == -1) DebugLog.failWithMessage("role is -1");
			myRoleToPreload = role;
			myPreloadIgnitionTimer.getEventDispatcher().add(tickIgnitePreload);
			myPreloadIgnitionTimer.start();
		}
		// Initial population happens only when at least one source is already present. Otherwise
		// spawning waits for the preload callback.
		if (canLive() && haveSource()) {
			if (!DebugFlags.skipTicks) {
				saturate();
			}
		}
		// Listener is added on every attach and removed in doDetach, so attach and detach must
		// stay paired.
		mySpawnTimer.getEventDispatcher().add(tickSpawn);
		updateNextSpawn();
	}

	@Override
	protected void doDetach() {
		this.removeAllChildren();

		myPreloadIgnitionTimer.getEventDispatcher().remove(tickIgnitePreload);
		myPreloadIgnitionTimer.stop();

		mySpawnTimer.getEventDispatcher().remove(tickSpawn);
		mySpawnTimer.stop();

	}

	@Override
	protected void doPlay(boolean value) {
		mySpawnTimer.setRunning(value);
		if(value) {
			updateNextSpawn();
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!haveSource()) return;
		// Only a full or day change can flip the season, and the season decides canLive().
		boolean willTotalUpdate = delta.all || delta.day;
		if (!willTotalUpdate) return;
		totalUpdate();
	}

	/**
	 * Schedules a delayed request for the given role unless the landscape already holds its
	 * source. A pending preload is overwritten and the timer restarts.
	 */
	private void scheduleSecondRolePreload(int role) {
		if (role == -1) {
			DebugLog.failWithMessage("scheduleSecondRolePreload() role is -1, skipped");
			return;
		}
		if (myLandscape.getHorseSource(role) != null) return;
		myRoleToPreload = role;
		long delay = SECOND_PRELOAD_IGNITION_DELAY;
		if (DebugFlags.fastTimers) delay = 100;
		myPreloadIgnitionTimer.setDelay(delay);
		// cancel() before start() resets the countdown so the new delay applies.
		myPreloadIgnitionTimer.cancel();
		myPreloadIgnitionTimer.start();
	}

	@Override
	protected boolean doSpecialEvent(String name) {
		if ("q".equals(name)) {
			spawn();
			return true;
		}
		return false;
	}

	private void totalUpdate() {

		if (!canLive()) {
			removeAllChildren();
		}
		updateNextSpawn();
	}

	private boolean canLive() {
		return !Utils.areEqual(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
	}

	/**
	 * Called by a child when it leaves the scene. Disposal frees a slot, so spawning is
	 * re-evaluated.
	 */
	void onExit(WalkingHorsePart part) {
		part.dispose();
		updateNextSpawn();
	}

	private void spawnEntrance() {
		WalkingHorsePart part =  addHorsePart();
		part.walkIn();
	}

	private void spawn() {
		WalkingHorsePart part =  addHorsePart();
		if (part == null) return;
		part.randomisePositionDirection();
		part.browse();
	}


	/**
	 * Starts or stops the spawn timer to match whether a new animal may appear. The cap is 2
	 * children, or 1 when role 0 is missing or the only area has distinct left and right
	 * entrances.
	 */
	private void updateNextSpawn() {
		int maxChildren = 1;

		boolean canBrowse = mySources[0] != null && !(areas.size() == 1 && areas.get(0).leftEntrance != areas.get(0).rightEntrance);
		if (canBrowse) {
			maxChildren = 2;
		}

		boolean ok = isPlay() && haveSource() && canLive() && myChildren.size() < maxChildren;
		// Already in the desired state, so a running countdown is not reset.
		if (ok == mySpawnTimer.isRunning()) return;
		if (!ok) {
			mySpawnTimer.stop();
			return;
		}

		// First animal appears after 1 s. Later ones wait a random 10–60 s, for example 25 → 25000
		// ms.
		long period = 1000;
		if (myChildren.size() > 0) {
			period = (long) (1000*RandomUtil.range(10, 60));
		}
		if (DebugFlags.skipTicks) return;
		mySpawnTimer.setDelay(period);
		mySpawnTimer.cancel();
		mySpawnTimer.start();

	}

	private void saturate() {
		boolean walkIn = WalkingHorsePart.DEBUG_WALK_IN;
		boolean canBrowse = mySources[0] != null && areas.size() > 0;
		int walkInCount = 1;
		for (int i = 0; i < walkInCount; i++) {
			WalkingHorsePart part = addHorsePart();
			part.walkIn();
		}
		boolean verbose = DebugFlags.verbose;
	}

	private void removeAllChildren() {
		if (!haveSource()) return;
		// Each child's dispose is expected to remove it from myChildren. Otherwise this loop never
		// ends.
		while (myChildren.size() != 0) {
			WalkingHorsePart part = (WalkingHorsePart) myChildren.get(myChildren.size() - 1);
			int role = part.getHorse().getRole();
			// Indexed by the child's role, so that role's source must be non-null here.
			mySources[role].release();
			part.dispose();
		}
	}

	private WalkingHorsePart addHorsePart() {
		int len = myChildren.size();

		// The first existing child's area is used to steer the new one elsewhere when more than
		// one area exists.
		HorseWalkingArea area=len != 0 ? ((WalkingHorsePart) myChildren.get(0)).getArea() : null;

		int areaIndex = RandomUtil.randomInt(0, areas.size() - 1);
		HorseWalkingArea walkingArea = areas.get(areaIndex);
		if (area != null) {
			if (walkingArea == area && areas.size() > 1) {
				// Swapping between indices 0 and 1 only: with three or more areas, a clash on
				// index 2 moves to index 0.
				int anotherAreaIndex = areaIndex == 0 ? 1 : 0;
				walkingArea = areas.get(anotherAreaIndex);
			}
		}

		boolean haveHorse = mySources[0] != null;
		boolean haveCows = mySources[1] != null;
		// At most one role-1 animal is favoured. After the first, role 0 is chosen whenever it is
		// available.
		if (myCowCount == 1) haveCows = false;
		int role = -1;
		// Without role 0, role 1 is used even if its source is null. createHorsePart then reads a
		// null entry.
		if (!haveHorse) {
			role = 1;
		} else {
			if (Math.random() < 0.5 && haveCows) {
				role = 1;
			}else {
				role = 0;
			}
		}
		
		// Counts are never decremented, so the alternate names below apply only to the second
		// role-0 animal created during this part's lifetime.
		if(role == 0){	
			myHorseCount++;
		}else{
			myCowCount++;
		}
		

		WalkingHorsePart part = createHorsePart(role, walkingArea);
		if (part == null) return null;
		this.add(part);

		int color = 0xFFFFFF;
		if(role == 0){
			part.setName("Millie");
			if (myHorseCount == 2) {
				part.setName("Franky");
				color = 0xE5E4E4;
			}
			// Weekend naming below overrides this 5% variant.
			if (Math.random() < 0.05f) {
				part.setName("Oilly");
				color = 0x555555;
			}
			if (stageModel.momentModel.day.isWeekend()) {
				part.setName("Billy");
				color = 0xBF9260;
				if (myHorseCount == 2) {
					part.setName("Washy");
					color = 0xEDBE8A;
				}
			}
		}else if(role == 1){
			part.setName("Marfa");
		}
		part.setColor(color);
		return part;
	}

	public WalkingHorsePart createHorsePart(int role, HorseWalkingArea area) {
		if (!haveSource()) {
			DebugLog.logSevere("WalkingHorsesPart.addHorsePart(), source missing, skipped");
			return null;
		}

		TextureSet[] textureSets = mySources[role].getTextureSets();
		if (textureSets == null)  throw new RuntimeException("mcSet is null");
		int size = myChildren.size();
		WalkingHorsePart part = new WalkingHorsePart(this, area, role, textureSets, "horse" + (size + 1));

		part.setDistance(this.myDistance);
		// Dpi of the first frame scales the animal so textures of any density look the same size.
		// For example, scale(dpi)=2 over scale(1)=1 halves the distance scale.
		int dpiId = textureSets[0].getFrames()[0].getBaseTexture().getDpiId();
		float textureScale = 1.0f;
		if (dpiId != -1) {
			textureScale = DpiScaleFactor.Companion.getScales()[dpiId] / DpiScaleFactor.Companion.getScales()[1];
		}

		Horse horse = part.getHorse();
		part.setDistanceScale(this.distanceScale / textureScale);
		float vectorScale = this.getVectorScale();
		// Area y is in vector units and is converted to world units with the part's vector scale.
		horse.setWorldY(area.y * vectorScale);
		if (area.locationTransform != null) {
			horse.setLocationTransform(area.locationTransform);
		}
		return part;
	}

	private boolean haveSource() {
		return mySources[0] != null || mySources[1] != null;
	}

}
