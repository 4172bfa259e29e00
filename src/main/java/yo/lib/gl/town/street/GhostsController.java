/*
 * Spawns short-lived ghost sprites and a single "death" figure on the street, placing each one on
 * a landscape point from vectorPoints. myPointsTaken runs parallel to vectorPoints and records
 * which actor holds each point. takeRandomPoint claims a slot, and the finish listeners and
 * disposeDeath free it again. doStart needs vectorPoints to be set first, because it sizes the
 * occupancy array from it. When the stage model's day changes, the spawn delay range is chosen
 * again and the death figure is created or removed.
 */
package yo.lib.gl.town.street;

import rs.lib.DebugLog;
import rs.lib.Projector;
import rs.lib.FloatRange;
import rs.lib.gl.sprite.Sprite;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class GhostsController extends AbstractStreetSpawnController {
	private static final boolean GHOSTS_ENABLED = false;

	private static final int IDENTITY_VOLUME_Z = 805;
	private static final FloatRange HALLOWEEN_DELAY_RANGE = new FloatRange(1000, 1000);
	/**
	 * Delays are in milliseconds, so a regular spawn waits between 60,000 and 240,000 ms.
	 */
	private static final FloatRange REGULAR_DELAY_RANGE = new FloatRange(60 * 1000, 60 * 4 * 1000);
	private Ghost myDeath;
	private Ghost[] myPointsTaken;
	/**
	 * Removes itself from the ghost before disposing it, frees the ghost's point, and lowers the
	 * live count so doSpawn can add a new ghost under the cap.
	 */
	private EventListener onGhostFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Ghost ghost = (Ghost)((SignalEvent)event).data;
			ghost.onFinish.remove(onGhostFinish);
			ghost.dispose();
			releasePoint(ghost);
			myGhostCount--;
		}	
	};
	/**
	 * After death finishes, its point is freed and the figure disposed. updateDeathLife then
	 * creates a fresh one at a new random point if the day still qualifies, so death keeps
	 * reappearing while the date holds.
	 */
	private EventListener onDeathFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			releasePoint(myDeath);
			disposeDeath();
			updateDeathLife();
		}
	};
	
	public LandscapePoint[] vectorPoints = null;
	private int myGhostCount = 0;
	
	public GhostsController(StreetLife self) {
		super(self);
	}
	
	@Override
	protected void doStart() {
		updateDelayRange();
		// Throws NullPointerException if vectorPoints has not been assigned yet.
		this.myPointsTaken = new Ghost[this.vectorPoints.length];
		updateDeathLife();
	}
	
	private void updateDelayRange() {
		this.myDelayRange = REGULAR_DELAY_RANGE;
		if (this.myHost.getStageModel().getDay().isNotableDate(1)) {
			this.myDelayRange = HALLOWEEN_DELAY_RANGE;
		}
	}
	
	@Override
	protected void doDispose() {
		if (this.myDeath != null) {
			disposeDeath();
		}
	}
	
	@Override
	protected boolean doCanSpawn() {
		YoStageModel model = this.myHost.getStageModel();
		// random ghost spawning is switched off
		return false;
	}
	
	@Override
	protected void doSpawn(boolean force) {
		// At most four ghosts are live at once. spawnGhost raises the count and onGhostFinish
		// lowers it.
		if (this.myGhostCount < 4) {
			spawnGhost();
		}
		
	}
	
	private void spawnGhost() {
		DebugLog.logDebug("spawnGhost()");
		this.myGhostCount++;
		LandscapeView myrender = this.myHost.getLandscapeView();
		
		float vectorScale = this.myHost.getVectorScale();
		
		String sdefinition = (Math.random() < 0.5) ? "Ghost2Symbol" : "Ghost1Symbol";
		
		Sprite sprite = this.myHost.myActorsSpriteTree.createSprite(sdefinition);
		
		Ghost ghost = new Ghost(myrender, sprite, "ghost");
		ghost.autodispose = true;
		
		ghost.setBodyAlpha(0.1f);
		ghost.applyLightToFace = false;
		ghost.applyLightToBody = false;
		ghost.setZOrderUpdateEnabled(true);
		ghost.setProjector(this.myHost.projector);
		// The identity depth scales with the vector scale, so a scale of 2 gives 1610.
		ghost.identityVolumeZ = this.myHost.getVectorScale() * 805;
		ghost.lifeDelayMs = 15000;
		
		
		LandscapePoint p = takeRandomPoint(ghost);
		if (p == null) {
			DebugLog.analyticsAssertNoLabel("Ghost spawn skipped because no spawn points available.");
			return;
		}
		
		ghost.setWorldX(p.x * vectorScale);
		// A point with a NaN y is placed at world y 0.
		ghost.setWorldY((Float.isNaN(p.y)) ? 0 : p.y * vectorScale);
		// Depth goes through the host projector rather than being scaled alone.
		ghost.setWorldZ(ghost.getProjector().projectZ(p.z * vectorScale));
		this.myHost.getContentContainer().addChild(ghost);
		ghost.onFinish.add(this.onGhostFinish);
		ghost.start();
	}
	
	
	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.day) {
			updateDelayRange();
			updateDeathLife();
		}
	}

	// Death is present only while the day is notable date 1
	private void updateDeathLife() {
		boolean enable = this.myHost.getStageModel().getDay().isNotableDate(1);
		// Returns early when the state already matches, meaning death exists and is wanted, or is
		// absent and not wanted.
		if (enable == (this.myDeath != null)) return;
		
		
		if (enable) {
			spawnDeath();
		}
		else {
			disposeDeath();
		}
		
	}
	
	private void spawnDeath() {
		if (this.myDeath != null) {
			DebugLog.analyticsAssertNoLabel("myDeath is not null");
			return;
		}
		
		
		
		Sprite sprite = this.myHost.getActorsSpriteTree().createSprite("DeathSymbol");
		this.myDeath = new Ghost(this.myHost.getLandscapeView(), sprite, "death");
		this.myDeath.setZOrderUpdateEnabled(true);
		this.myDeath.identityVolumeZ = this.myHost.getVectorScale() * 805;
		this.myDeath.setProjector(this.myHost.projector);
		this.myHost.getContentContainer().addChild(this.myDeath);
		this.myDeath.onFinish.add(this.onDeathFinish);
		
		Projector persp = this.myHost.projector;
		float vectorScale = this.myHost.getVectorScale();
		
		LandscapePoint p = takeRandomPoint(this.myDeath);
		if (p == null) {
			DebugLog.analyticsAssertNoLabel("Ghost spawn skipped because no spawn points available.");
			return;
		}
		
		this.myDeath.setWorldX(p.x * vectorScale);
		this.myDeath.setWorldY((Float.isNaN(p.y)) ? 0 : p.y * vectorScale);
		this.myDeath.setWorldZ(persp.projectZ(p.z * vectorScale));
		
		// Picks direction 1 or 2 with equal odds.
		this.myDeath.setDirection((Math.random() < 0.5) ? 1 : 2);
		// Gives a life delay between 10,000 and 25,000 ms.
		this.myDeath.lifeDelayMs = (float) (1000 * (10 + Math.random() * 15));
		YoStageModel model = this.myHost.getStageModel();
		// At night the figure is drawn at double size.
		this.myDeath.setScale((model.momentModel.isNight()) ? 2 : 1);
		this.myDeath.start();
	}
	
	private void disposeDeath() {
		// Returns at once when no death exists, so doDispose and updateDeathLife can both call it.
		if (this.myDeath == null) return;
		releasePoint(this.myDeath);
		if (this.myDeath.parent != null) {
			this.myHost.getContentContainer().removeChild(this.myDeath);
		}
		
		// The listener is detached before dispose, so onDeathFinish is no longer called for this
		// actor.
		this.myDeath.onFinish.remove(this.onDeathFinish);
		this.myDeath.dispose();
		this.myDeath = null;
	}

	private LandscapePoint takeRandomPoint(Ghost item) {
		int i = randomiseVacantPointIndex();
		if (i == -1) return null;
		LandscapePoint value = this.vectorPoints[i];
		takePoint(i, item);
		return value;
	}
	
	// Starts at a random index and walks forward cyclically to the first free point
	private int randomiseVacantPointIndex() {
		int i = RandomUtil.randomIndex(this.vectorPoints);
		int n = this.vectorPoints.length;
		int step = 0;
		while (step < n) {
			if (this.myPointsTaken[i] == null) return i;
			step++;
			i++;
			if (i == n) {
				i = 0;
			}
		}
		// After n steps, i is back at its start index. For example, with n=3, a start of 1 and
		// every point taken, the loop visits 1, 2 and 0, ends on 1, and this returns -1.
		if (this.myPointsTaken[i] != null) return -1;
		return i;
	}
	
	private void takePoint(int index, Ghost item) {
		// A taken slot is only logged and is then overwritten anyway.
		if (this.myPointsTaken[index] != null) {
			DebugLog.logSevere("GhostsController.takePoint(), point already taken" + ", index=" + index + ", ghost=" + item);
		}
		this.myPointsTaken[index] = item;
	}
	
	/**
	 * Compares by identity and clears only the first match. It does nothing if the item holds no
	 * point.
	 */
	private void releasePoint(Ghost item) {
		int length = this.myPointsTaken.length;
		for (int i = 0; i < length; i++) {
			if (item == this.myPointsTaken[i]) {
				this.myPointsTaken[i] = null;
				return;
			}
		}
	}
	@Override
	protected int doProvideSaturateCount() {
		return 1;
	}

}
