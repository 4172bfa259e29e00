/*
 * Base for promo steps. start pauses playback, runs onPrepare, then hops through a chain of
 * deferred callbacks: two request a flush and the rest only post again. Then markStart stamps
 * startedAt, resumes playback and subscribes onTick to the stage ticker; finishing or cancelling
 * unsubscribes it. Subclasses call startWithSeason to switch landscape and season; when it goes
 * ahead, the scene is prepared after any landscape selection task and season load finish, and
 * onReady runs last.
 */
package yo.app.promo;

import kotlin.Unit;

import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.script.Script;

import yo.app.AppCore;
import yo.lib.gl.stage.model.StageTicker;
import yo.app.model.LocationHolder;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class PromoStepBase extends Script {
	protected PromoSequence tour;
	private String seasonId;
	/**
	 * Static, so it covers every step; while true, startWithSeason returns at once and
	 * PromoWeatherStep keeps the location name.
	 */
	protected static boolean skipPromo = true;
	protected float startedAt;

	public PromoStepBase(PromoSequence tour) {
		this.tour = tour;
	}

	@Override
	public void start() {
		super.start();
		setPlay(false);
		onPrepare();
		// playback starts only after several deferred passes have gone through
		final Deferrer deferrer = ControllerRegistry.getCurrent().getDeferrer();
		deferrer.requestFlush();
		deferrer.postLater(() -> this.waitForLoad(deferrer));
	}
	
	private Unit waitForLoad(Deferrer deferrer) {
		deferrer.requestFlush();
		deferrer.postLater(() -> this.scheduleWait(deferrer));
		return null;
	}
	
	private Unit scheduleWait(Deferrer deferrer) {
		deferrer.postLater(() -> this.scheduleStartPlay(deferrer));
		return null;
	}
	
	private Unit scheduleStartPlay(Deferrer deferrer) {
		deferrer.postLater(() -> this.scheduleMarkStart(deferrer));
		return null;
	}
	
	private Unit scheduleMarkStart(Deferrer deferrer) {
		deferrer.postLater(() -> this.markStart());
		return null;
	}
	
	private EventListener<Event> finishListener = event -> this.onFinishEvent(event);
	
	/**
	 * Last link of the deferred chain; only from here on does onTick receive ticker events.
	 */
	private Unit markStart() {
		startedAt = System.currentTimeMillis();
		setPlay(true);
		getTicker().onTick.add(tickListener);
		return null;
	}

	private EventListener<Event> tickListener = event -> this.onTick(event);

	/**
	 * Called on each stage tick from the start of playback until the step finishes or is
	 * cancelled.
	 */
	protected void onTick(Event event) {
	}

	@Override
	protected void doFinish() {
		getTicker().onTick.remove(tickListener);
	}

	@Override
	protected void doCancel() {
		getTicker().onTick.remove(tickListener);
	}

	private StageTicker getTicker() {
		return tour.getHost().getView().hud.stage.getModel().ticker;
	}
	
	protected void onPrepare() {
		
	}
	
	protected void onReady() {
		
	}

	protected void startWithSeason(String id, String seasonId) {
		if (skipPromo) return;
		AppCore host = tour.getHost();
		this.seasonId = seasonId;
		// A null id keeps the current landscape. A selection that returns no task is taken as
		// already done, and the scene is prepared right away.
		if (id != null) {
			Task2 task = host.selectLandscape(id, true);
			if (task != null) {
				task.onFinishSignal.add(finishListener);
				return;
			}
		}
		prepareScene();
	}
	
	private void onFinishEvent(Event event) {
		prepareScene();
	}
	
	private void prepareScene() {
		AppCore host = tour.getHost();
		// Only a non-null season id forces the day's season; otherwise the current season stays.
		if (seasonId != null) {
			LocationHolder model = host.getModel();
			Location myLocation = model.getLocation();
			MomentModel local = model.getMomentModel();
			local.day.setDebugSeasonId(seasonId);
		}
		YoStage stage = host.getView().hud.stage;
		stage.getStageModel().apply();
		final Landscape landscape = stage.getLandscape();
		// While the season is still loading, a one-shot listener removes itself and starts
		// playback when loading ends, so beginPlayback runs once on either branch.
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new EventListener<Event>(){
				@Override
				public void onEvent(Event event) {
					landscape.onSeasonLoadFinish.remove(this);
					beginPlayback();
				}				
			});
		}
		else {			
			beginPlayback();
		}
	}
	
	private void beginPlayback() {
		Landscape landscape = tour.getHost().getView().hud.stage.getLandscape();
		landscape.setupVideoCapture("daySwipe");
		onReady();
	}
}
