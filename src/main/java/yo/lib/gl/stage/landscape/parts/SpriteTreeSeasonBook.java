/*
 * Loads a season-specific sprite tree for a landscape part, either from app assets or downloaded
 * from the appdata server, and swaps it into the display tree when loading succeeds.
 * doCreatePreloadTask, updateSeasonLoading and reloadSeason each build a SpriteTreeTask through
 * createSeasonLoadTask, which hooks up onSeasonLoadStart and onSeasonLoadFinish. The finish
 * callback installs the new tree and re-attaches it if the book is attached. mySeasonLoadTask and
 * myLoadingSeasonId are set and cleared together, and mySeasonId names the installed tree. While
 * no tree is installed, a sky stub stands in, and the first attached tree fades in over it.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import java.io.File;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util3.DebugFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsTask;
import rs.lib.gl.spritetree.SpriteTreeDownloadTask;
import rs.lib.gl.spritetree.SpriteTreeTask;
import rs.lib.task.ProgressTask;
import rs.lib.texture.Renderer;
import rs.lib.util.Utils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import yo.lib.model.server.YoServer;

public class SpriteTreeSeasonBook extends SeasonBook {
	/**
	 * If attached, reloads the season at once; otherwise sets a flag so the next doAttach reloads
	 * instead of attaching the existing tree.
	 */
	private EventListener<Event> onGlContextRestored = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			if (myIsAttached) {
				reloadSeason();
			}
			else {
				myGlContextRestorePending = true;
			}
		}
	};
	/**
	 * Records that the start signal fired so the finish callback can check the order, then tells
	 * the landscape unless the book is already disposed.
	 */
	private EventListener<Event> onSeasonLoadStart = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			mySeasonLoadStarted = true;
			if (myIsDisposed) {
				DebugLog.analyticsAssertNoLabel("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
				return;
			}
			myLandscape.notifyOnSeasonLoadStart();
		}
	};
	private boolean mySeasonLoadStarted = false;

	/**
	 * onFinish2 runs first so the book's state is settled before the landscape is notified; a null
	 * landscape throws with the load state attached for diagnosis.
	 */
	private Task2.OnFinishCallback onSeasonLoadFinish = new Task2.OnFinishCallback() {
		@Override
		public void onFinish(AsyncTask2 task) {
			SpriteTreeTask loadTask = (SpriteTreeTask)task.getTargetTask();
			if (!mySeasonLoadStarted) {
				DebugLog.logSevere("Season load start is not recorded, myPath=" + myPath);
			}
			mySeasonLoadStarted = false;
			onFinish2();
			if (myLandscape == null) {
				String warning = "myLandscape is null, isDisposed()=" + myIsDisposed + ", isAttached=" + myIsAttached + ", this=" + this + ", myPath=" + myPath + ", mySeasonLoadTask=" + mySeasonLoadTask;
				if (mySeasonLoadTask != null) {
					warning += ", mySeasonLoadTask.isCancelled()=" + mySeasonLoadTask.isCancelled() + ", mySeasonLoadTask.getError()=" + mySeasonLoadTask.getError() + ", mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning();
				}
				throw new IllegalStateException(warning);
			}
			myLandscape.notifyOnSeasonLoadFinish(loadTask);
		}
		// Task and loading id are cleared before the success check, so a failed or cancelled load
		// keeps the previous tree. A tree finished after dispose has no owner and is disposed
		// here. On success the old tree is detached and disposed, then the new one is installed
		// and re-attached.
		private void onFinish2() {
			if (mySeasonLoadTask.isRunning()) throw new IllegalStateException("mySeasonLoadTask is running");
			if (!mySeasonLoadTask.isStarted()) throw new IllegalStateException("mySeasonLoadTask was not started");
			if (myLoadingSeasonId == null) throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);
			SpriteTreeTask loadTask = mySeasonLoadTask;
			String assignSeasonId = myLoadingSeasonId;
			mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
			mySeasonLoadTask.onFinishCallback = null;
			mySeasonLoadTask = null;
			myLoadingSeasonId = null;
			if (!loadTask.isSuccess()) {
				return;
			}
			
			if (myIsDisposed) {
				loadTask.getSpriteTree().dispose();
				return;
			}
			
			// mySeasonId changes only after a successful load, so it always names the installed
			// tree.
			mySeasonId = assignSeasonId;
			if (myIsAttached) detachSeason();
			
			if (mySeasonSpriteTree != null) {
				mySeasonSpriteTree.dispose();
			}
			mySeasonSpriteTree = loadTask.getSpriteTree();
			if (mySeasonSpriteTree == null) {
				throw new IllegalStateException("spriteTree is null, loadedSeasonId=" + mySeasonId + ", landscape=" + myLandscape.info.getId() + ", task.error=" + loadTask.getError());
			}
			if (myIsAttached) {
				attachSeason();
			}
		}
	};
	/**
	 * Selects the createSeasonLoadTask branch; any other fileResidence value throws there.
	 */
	public static final int RESIDENCE_ASSETS = 1;
	public static final int RESIDENCE_SERVER = 2;
	
	private EventListener<Event> onHalfDayTick = event -> markUsedFiles();
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, so file usage is re-marked every twelve hours while
	 * attached.
	 */
	private Timer myHalfDayTimer = new Timer(12 * 60 * 60 * 1000L);
	private LandscapeStubOfSky myLandscapeStub;
	private Timer mySeasonFadeInTimer;
	private float mySeasonAlpha;
	private EventListener<Event> onFadeTick = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// With the 16 ms timer, each tick adds 16/600 ≈ 0.027, so alpha passes 1 after 38
			// ticks, about 600 ms. Alpha is then clamped, the timer is released and the stub is
			// removed.
			mySeasonAlpha += mySeasonFadeInTimer.getDelay() / (float)600;
			if (mySeasonAlpha > 1) {
				mySeasonAlpha = 1;
				mySeasonFadeInTimer.stop();
				mySeasonFadeInTimer.getEventDispatcher().remove(this);
				mySeasonFadeInTimer = null;
				if (myLandscapeStub != null) {
					detachLandscapeStub();
				}
			}
			reflectSeasonAlpha();
		}
	};
		
	public int fileResidence = RESIDENCE_ASSETS;
	public int fileVersionIndex = 0;
	public String serverPath = null;
	/**
	 * Owned by this book: disposed when a new tree replaces it and in doDispose.
	 */
	protected SpriteTree mySeasonSpriteTree;
	/**
	 * When true, a sky stub is shown while no sprite tree is loaded.
	 */
	protected boolean myIsLandRole = true;
	private String myLoadingSeasonId = null;
	private SpriteTreeTask mySeasonLoadTask;
	private boolean myGlContextRestorePending = false;
	
	public SpriteTreeSeasonBook(String name) {
		super(name);
	}
	
	public SpriteTreeSeasonBook(String name, String path) {
		super(name, path);
	}
	
	@Override
	protected void doInit() {
		getYoStage().getRenderer().glContextEvent.add(onGlContextRestored);
	}
	
	/**
	 * A running load is cancelled, while a finished one is only unhooked so that no late callback
	 * reaches a disposed book.
	 */
	@Override
	protected void doDispose() {
		getYoStage().getRenderer().glContextEvent.remove(onGlContextRestored);
		if (mySeasonLoadTask != null) {
			DebugLog.logDebug("mySeasonLoadTask.isRunning()=" +  mySeasonLoadTask.isRunning());
			if (mySeasonLoadTask.isRunning()) {
				mySeasonLoadTask.cancel();
			}
			else {
				mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
				mySeasonLoadTask.onFinishCallback = null;
			}
			mySeasonLoadTask = null;
		}
		if (mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getEventDispatcher().remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		super.doDispose();
	}
	
	/**
	 * Throws if a load is already pending, so only one load task exists at a time. The load is
	 * wrapped in a ProgressTask, and that wrapper is what the caller gets back.
	 */
	@Override
	protected Task2 doCreatePreloadTask() {
		YoStage stage = getYoStage();
		Renderer renderer = stage.getRenderer();
		String seasonId = resolveSeasonId();
		if (seasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
		if (mySeasonLoadTask != null) throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		ProgressTask timeoutTask = new ProgressTask(2000, mySeasonLoadTask);
		timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
		return timeoutTask;
	}
	
	/**
	 * A pending GL reload takes precedence. With no tree yet, only the stub is shown and the usage
	 * timer is not started. updateSeasonLoading runs last to catch a season change made while
	 * detached.
	 */
	@Override
	protected void doAttach() {
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadSeason();
			return;
		}
		if (mySeasonSpriteTree == null) {
			if (myIsLandRole) attachLandscapeStub();
			return;
		}
		if (mySeasonSpriteTree.getRoot() == null) {
			throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + myPath);
		}
		myHalfDayTimer.getEventDispatcher().add(onHalfDayTick);
		myHalfDayTimer.start();
		attachSeason();
		updateSeasonLoading();
	}
	
	@Override
	protected void doDetach() {
		if (myLandscapeStub != null) {
			detachLandscapeStub();
		}
		myHalfDayTimer.stop();
		myHalfDayTimer.getEventDispatcher().remove(onHalfDayTick);
		detachSeason();
	}
	
	/**
	 * Unlike updateSeasonLoading, this always starts a fresh load even when the season id is
	 * unchanged, cancelling any pending one.
	 */
	private void reloadSeason() {
		Renderer renderer = getYoStage().getRenderer();
		if (myContentContainer != null) detachSeason();
		if (myLandscapeStub == null && myIsLandRole) attachLandscapeStub();
		if (mySeasonLoadTask != null) {
			mySeasonLoadTask.cancel();
		}
		String seasonId = resolveSeasonId();
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}
	
	/**
	 * The stub spans from the sky horizon to the bottom of the land, raised by one vector-scale
	 * unit. For example, horizon 400 and land height 1000 give height 600 at y = 400 - scale.
	 */
	private void attachLandscapeStub() {
		if (myLandscapeStub != null) {
			throw new RuntimeException("myLandscapeStub is not null");
		}
		myLandscapeStub = new LandscapeStubOfSky(getLandscapeView());
		LandPart land = getLandscapeView().getLand();
		int horizonLevel = land.getSkyHorizonLevel();
		((DisplayObjectContainer)getDob()).addChild(myLandscapeStub);
		myLandscapeStub.setY(horizonLevel - getVectorScale() * 1.0f);
		myLandscapeStub.setWidth(land.getWidth());
		myLandscapeStub.setHeight(land.getHeight() - horizonLevel);
	}
	
	private void detachLandscapeStub() {
		((DisplayObjectContainer)getDob()).removeChild(myLandscapeStub);
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}
	
	/**
	 * The fade-in runs only when the stub is present, which means the book is leaving the no-tree
	 * state; plain season swaps appear at once.
	 */
	private void attachSeason() {
		DisplayObjectContainer tree = mySeasonSpriteTree.getRoot();
		((DisplayObjectContainer)getDob()).addChild(tree);
		setContentContainer(tree);
		if (myLandscapeStub != null) {
			fadeInSeason();
		}
		doAfterAttachSeason();
		getLandscape().invalidate();
		getLandscape().apply();
	}
	
	/**
	 * The fade timer is stopped first because onFadeTick writes alpha to myContentContainer, which
	 * becomes null here.
	 */
	private void detachSeason() {
		doBeforeDetachSeason();
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getEventDispatcher().remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		if (myContentContainer != null) {
			((DisplayObjectContainer)getDob()).removeChild(myContentContainer);
			setContentContainer(null);
		}
	}
	
	protected void doAfterAttachSeason() {
		
	}
	
	protected void doBeforeDetachSeason() {
		
	}

	@Override
	protected void doPossibleSeasonChange() {
		updateSeasonLoading();
	}
	
	/**
	 * Requires an attached book with an installed tree; both missing cases throw.
	 */
	@Override
	public DisplayObject buildDobForKey(String name) {
		if (!myIsAttached) throw new RuntimeException("SeasonBook is not attached");
		SpriteTree spriteTree = mySeasonSpriteTree;
		if (spriteTree == null) {
			throw new RuntimeException("myCurrentSpriteTree is null, name=" + name + ", seasonBook is attached");
		}
		return spriteTree.buildDob(name);
	}
	
	/**
	 * If the pending load already targets the resolved season, it is kept. Otherwise it is
	 * cancelled. Example: loading "summer" while "autumn" is now resolved cancels that load, then
	 * returns if "autumn" is already installed, else starts loading it.
	 */
	private void updateSeasonLoading() {
		String seasonId = resolveSeasonId();
		if (myLoadingSeasonId != null) {
			if (Utils.areEqual(myLoadingSeasonId, seasonId)) return;
			mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
		}
		if (Utils.areEqual(mySeasonId, seasonId)) return;
		Renderer renderer = getYoStage().getRenderer();
		if (mySeasonLoadTask != null) throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}
	
	/**
	 * The book's own assetsDir overrides the landscape's, so dir "a/b" and season "winter" give
	 * "assets:a/b/winter".
	 */
	private String resolveAssetsUrlForSeasonId(String seasonId) {
		String landscapeAssetsDir = getLandscape().assetsDir;
		String path = "assets:" + (assetsDir != null ? assetsDir : landscapeAssetsDir) + "/" + seasonId;
		return path;
	}
	
	/**
	 * Every task receives the start and finish hooks, and onFinish2 or doDispose removes them
	 * again.
	 */
	private SpriteTreeTask createSeasonLoadTask(Renderer renderer, String seasonId) {
		SpriteTreeTask loadTask;
		if (fileResidence == RESIDENCE_SERVER) {
			loadTask = createDownloadTask(renderer, seasonId);
		}
		else if (fileResidence == RESIDENCE_ASSETS) {
			loadTask = createAssetsLoadTask(renderer, seasonId);
		}
		else {
			throw new IllegalStateException("Unexpected fileResidence=" + fileResidence);
		}
		loadTask.onStartSignal.add(onSeasonLoadStart);
		loadTask.onFinishCallback = onSeasonLoadFinish;
	
		return loadTask;
	}

	/**
	 * Usage is recorded on the task runner, and the work is skipped if the book was disposed
	 * before it ran.
	 */
	private void markUsedFiles() {
		if (mySeasonId == null) return;
		String filePath = serverPath + "/" + mySeasonId;
		String relativePath = AppdataServer.buildRelativePathForLandscapeResource(filePath);
		SystemContext.getInstance().taskRunner.post(() -> {
			if (myIsDisposed) {
				return null;
			}
			mainMarkUsedFiles(relativePath);
			return null;
		});
	}

	/**
	 * The last path segment must be a known season id; otherwise the season and path are set as
	 * crash keys and an exception is thrown. Under debug flags the expiry shrinks to 12 hours.
	 */
	private void mainMarkUsedFiles(String relativePath) {
		int index = relativePath.lastIndexOf("/");
		if (index == -1) {
			throw new IllegalStateException("slash missing in path");		
		}
		String seasonId = relativePath.substring(index + 1);
		if (!SeasonMap.SEASONS.contains(seasonId)) {
			com.crashlytics.android.Crashlytics.setString("season", seasonId);
			com.crashlytics.android.Crashlytics.setString("filePath", relativePath);
			throw new IllegalStateException("File name is not a season");
		}
		
		long usageExpireAge = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
		if (DebugFlags.enabled) usageExpireAge = 1000 * 60 * 60 * 12;
		YoRepository repository = YoRepository.geti();
		repository.getAppDataRepository().markFileUsage(relativePath, usageExpireAge);
	}
	
	/**
	 * The server URL, the internal files directory and the cache directory all end in serverPath.
	 * The once-only signal listener marks the file as used, and the start listener reports the
	 * task to the landscape.
	 */
	private SpriteTreeTask createDownloadTask(Renderer renderer, String seasonId) {
		final Context context = SystemContext.getInstance().getContext();
		String server = YoServer.geti().appdataServerUrl + "/landscape/" + serverPath;
		String filePath = serverPath + "/" + seasonId;
		final String relativePath = AppdataServer.buildRelativePathForLandscapeResource(filePath);
		final String dataDir = "appdata/landscape/" + serverPath;
		File internalDir = new File(context.getFilesDir(), dataDir);
		final SpriteTreeDownloadTask task = new SpriteTreeDownloadTask(seasonId, fileVersionIndex, (Renderer)renderer, internalDir, server);
		task.setCacheDir(new File(ActivityLauncher.getStorageDir(context), dataDir));
		
		task.signal.addOnce(event -> {
			mainMarkUsedFiles(relativePath);
		});
		task.onStartSignal.addOnce(event -> {
			getLandscape().contentLoadTaskStart(task);
		});

		return task;
	}
	
	/**
	 * resolveAssetsUrlForSeasonId always prepends "assets:", so the 7-character prefix is stripped
	 * and the asset flag is set.
	 */
	private SpriteTreeTask createAssetsLoadTask(Renderer renderer, String seasonId) {
		String contentUri = resolveAssetsUrlForSeasonId(seasonId);
		if (contentUri == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
		boolean assets = false;
		if (contentUri != null && contentUri.startsWith("assets:")) {
			assets = true;
			String path = contentUri.substring(7);
			contentUri = path;
		}
		SpriteTreeAssetsTask task = new SpriteTreeAssetsTask((Renderer)renderer, contentUri, assets);
		
		return task;
	}
	
	/**
	 * With suppressAnimation, the tree is shown fully at once and the stub is removed right away.
	 */
	public void fadeInSeason() {
		if (DebugFlags.suppressAnimation) {
			if (myLandscapeStub != null) detachLandscapeStub();
			mySeasonAlpha = 1;
			reflectSeasonAlpha();
			return;
		}
		mySeasonAlpha = 0;
		reflectSeasonAlpha();
		if (mySeasonFadeInTimer != null) DebugLog.reportAssertNoDetail("mySeasonFadeInTimer != null");
		mySeasonFadeInTimer = new Timer(16);
		mySeasonFadeInTimer.getEventDispatcher().add(onFadeTick);
		mySeasonFadeInTimer.start();
	}
	
	/**
	 * Assumes a content container is set; callers run it only after attachSeason.
	 */
	private void reflectSeasonAlpha() {
		myContentContainer.setAlpha(mySeasonAlpha);
	}
	
	public void setServerResidenceForNativeLandscape(Landscape landscape, int serverFileVersionIndex) {
		fileResidence = RESIDENCE_SERVER;
		serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
		fileVersionIndex = serverFileVersionIndex;
	}
}
