/*
 * Landscape is an Actor that hosts a part tree rooted at a LandscapeRootPart, with a precipitation
 * box layered over it. The constructor builds the root part and a watcher task that collects
 * failed content loads. init binds the stage and info, prepares the horse and cow atlas tasks, and
 * runs the subclass and root-part setup. attach and detach add and remove the precipitation box
 * and the stage-model and info listeners; attach reads the stage that init stored. Season loads
 * are counted, and horse sources are built lazily from the atlas tasks when requested.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.movieclip.HorseSource;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.spritetree.TextureAtlasLoadTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Landscape extends Actor {
	public static final float DEFAULT_FLASH_SCALE = 640f/480;
	public String assetsDir;
	public LandscapeInfo info;
	public Signal<Event> onInit = new Signal<Event>();
	public Signal<Event> onHostEvent = new Signal<Event>();
	public Signal<Event> onSeasonLoadFinish = new Signal<Event>();
	public Signal<Event> onViewChange = new Signal<Event>(); 
	protected YoStage myYoStage;
	/**
	 * Static, so it applies to every landscape; when true, addHouseSmokePart adds nothing.
	 */
	public static boolean DISABLE_SMOKE = false;
	/**
	 * Created in the constructor only to capture the stack at construction time; it is never
	 * thrown here.
	 */
	public Exception constructionStack = null;
	private LandscapeView myView;
	protected LandscapeRootPart myRootPart;
	private boolean myIsInitialised = false;
	protected int myViewportWidth = -1;
	protected int myViewportHeight = -1;
	/**
	 * Failed tasks reported by the content watcher, held until resumeContentTasks calls them back.
	 */
	private ArrayList<AsyncTask2> myContentErrorEvents = new ArrayList<AsyncTask2>();
	private CompositeTask myContentTask;
	/**
	 * Both arrays have two slots indexed by role: slot 0 holds the "horse" atlas and slot 1 the
	 * "cow" atlas; sources stay null until requested.
	 */
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	private HorseSource[] myHorseSources;
	private String myClimateId = null;
	/**
	 * Incremented by notifyOnSeasonLoadStart and decremented by notifyOnSeasonLoadFinish; nonzero
	 * means a season load is in progress.
	 */
	private int mySeasonLoadRequestCounter = 0;
	private PrecipiBox myPrecipiBox;
	protected Point2 myTempPoint = new Point2();


	/**
	 * Copies the view's size into this actor and re-dispatches it as this actor's onResize.
	 */
	private EventListener<Event> onViewResize = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			myWidth = myView.getWidth();
			myHeight = myView.getHeight();
			onResize.dispatch(null);
		}
	};

	/**
	 * The change is handled on the next frame of this actor's thread; only a delta with all set
	 * leads to invalidate, and other fields are ignored here.
	 */
	private EventListener onInfoChange = event-> {
        final LandscapeInfoDelta delta = (LandscapeInfoDelta) ((SignalEvent) event).data;

        getThreadController().postNextFrame(() -> {
            if (delta.all) {
                invalidate();
            }

            return null;
        });
    };

	/**
	 * The subclass hook sees the stage-model change before the root part does.
	 */
	private EventListener onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta d = (YoStageModelDelta)((SignalEvent)event).data;
			doStageModelChange(d);
			myRootPart.stageModelChange(d);
		}
	};

	/**
	 * Failed tasks are flagged and stored instead of being handled at once, so haveContentTasks
	 * stays true until resumeContentTasks runs.
	 */
	private final EventListener onContentError = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			AsyncTask2 errorEvent = (AsyncTask2)event;
			myContentErrorEvents.add(errorEvent);
			errorEvent.markFlagged();
		}
	};
	
	/**
	 * Play starts off. The content task acts as a watcher whose errors go to onContentError,
	 * covering every task later added through contentLoadTaskStart.
	 */
	public Landscape() {
		this.myIsPlay = false;
		myRootPart = new LandscapeRootPart(this);
		myContentTask = new CompositeTask();
		myContentTask.setName("Landscape content watcher");
		myContentTask.setWatcher(true);
		myContentTask.onErrorSignal.add(onContentError);
		this.constructionStack = new Exception();
	}

	/**
	 * Stage and info are stored before doInit and the root part's init run, so both can use them;
	 * onInit fires last.
	 */
	public final void init(YoStage stage, LandscapeInfo info) {
		myIsInitialised = true;
		this.myYoStage = stage;
		this.setStage(stage.getStage());
		this.info = info;
		this.assetsDir = info.getLocalPath();
		initHorseTasks(stage);

		doInit();
		this.myRootPart.init();
        this.onInit.dispatch(null);
	}
	
	private void initHorseTasks(YoStage stage) {
        // dpiId stays 3 only when the device's uiDpiId is 2, 3 or 4; any other value, such as 5,
        // sets it to -1.
        int dpiId = 3;
        if (DeviceConfig.uiDpiId != 4 && DeviceConfig.uiDpiId != 3 && DeviceConfig.uiDpiId != 2) {
            dpiId = -1;
        }
		// The tasks are only created here; requestHorseSource starts one when it is first needed.
		myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		myHorseSources = new HorseSource[2];
		TextureAtlasLoadTask task = new TextureAtlasLoadTask(stage.getRenderer(), "horse");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[0] = task;
		task = new TextureAtlasLoadTask(stage.getRenderer(), "cow");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[1] = task;
	}

	@Override
	protected void doDispose() {
		this.myContentTask.onErrorSignal.remove(onContentError);
	
		if (myHorseAtlasTasks != null) {
			TextureAtlasLoadTask task = myHorseAtlasTasks[0];
			if (!task.isFinished()) {
				task.cancel();
			}
			TextureAtlas atlas = task.getAtlas();
			if (atlas != null) atlas.dispose();
			task = myHorseAtlasTasks[1];
            if (!task.isFinished()) {
                task.cancel();
            }
			atlas = task.getAtlas();
            if (atlas != null) atlas.dispose();
			myHorseAtlasTasks = null;
		}
		if (myHorseSources != null) {
			HorseSource source = myHorseSources[0];
			if (source != null) {
				source.dispose();
			}
            source = myHorseSources[1];
			if (source != null) {
				source.dispose();
			}
			myHorseSources = null;
		}
		myYoStage = null;
		super.doDispose();
	}

	
	protected void doInit() {
		
	}
	
	/**
	 * The result holds whatever the subclass contributes plus the root part's composite task when
	 * it has one; otherwise it can be an empty composite.
	 */
	public final Task2 createPreloadTask(YoStage stage) {
		CompositeTask task = new CompositeTask();
		task.setName("Landscape preload, landscape=" + this);
		doContributePreloadTask(task, stage);
		Task2 rootTask = this.myRootPart.requestCompositePreloadTask();
		if (rootTask != null) {
			task.add(rootTask);
		}
		return task;
	}
	
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		
	}
	
	@Override
	protected void doContentPlay(boolean b) {
		this.myRootPart.setPlay(b);
		this.myPrecipiBox.setPlay(b);		
	}
	
	public final void attach() {
		attach(null);
	}

	/**
	 * The root part attaches before the subclass hook. A non-null info replaces this.info and
	 * subscribes to its changes; with null, the current info is kept and no info listener is
	 * added. A new precipitation box is created on each attach and sized to the current size.
	 */
	public final void attach(LandscapeInfo info) {
		myRootPart.attach();
		doAttach();
		if (info != null) {
			this.info = info;
			info.onChange.add(onInfoChange);
		}
		this.myPrecipiBox = new PrecipiBox(myYoStage);
		myPrecipiBox.setPlay(isPlay());
		myPrecipiBox.setSize(getWidth(), getHeight());
		this.addChild(myPrecipiBox);
		getStageModel().onChange.add(onStageModelChange);
	}

	/**
	 * Listeners are removed first, so no change events reach parts while they are being torn down;
	 * the root part detaches before the subclass hook.
	 */
	public final void detach() {
		getStageModel().onChange.remove(onStageModelChange);
		if (info != null) {
			info.onChange.remove(onInfoChange);
		}
		myPrecipiBox.dispose();
		myRootPart.detach();
		doDetach();
	}
	
	protected void doDetach() {
	}

	protected void doAttach() {
	}

	@Override
	protected void doBeforeChildrenDispose() {
		this.myRootPart.dispose();
	}

	@Override
	protected void doLayout() {
		this.myRootPart.layout();
		// The box is null until the first attach.
		if (myPrecipiBox != null) {
			myPrecipiBox.setSize(getWidth(), getHeight());
		}
	}
	
	/**
	 * An unchanged size returns early without invalidating. Because both fields start at -1, the
	 * first call stores any size except (-1, -1).
	 */
	public final void setViewport(int viewportWidth, int viewportHeight) {
		if (this.myViewportWidth == viewportWidth && myViewportHeight == viewportHeight) return; 
		if (!Float.isNaN(viewportWidth) && !Float.isNaN(viewportHeight)) {
			this.myViewportWidth = viewportWidth;
			this.myViewportHeight = viewportHeight;
			invalidate();
		}
		else {
			DebugLog.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight);
		}
	}

	public int getViewportWidth() {
		return myViewportWidth;
	}

	public int getViewportHeight() {
		return myViewportHeight;
	}

	public boolean haveContentTasks() {
		return myContentErrorEvents.size() != 0;
	}

	/**
	 * The list is swapped for a fresh one before the callbacks run, so tasks that fail again
	 * during a callback go into the new list rather than the one being looped over. Each stored
	 * task's callback receives the two wifi flags.
	 */
	public void resumeContentTasks(boolean bWifiOnly, boolean bWifiWarning) {
		if (myContentErrorEvents.size() == 0) return;
		ArrayList<AsyncTask2> errorEvents = myContentErrorEvents;
		myContentErrorEvents = new ArrayList<AsyncTask2>();
		int n = errorEvents.size();
		for (int i = 0; i < n; i++) {
			AsyncTask2 errorEvent = errorEvents.get(i);
			errorEvent.getCallback().onCompleted(bWifiOnly, bWifiWarning);
		}
	}

	public boolean isSeasonLoading() {
		return mySeasonLoadRequestCounter != 0;
	}

	public void notifyOnSeasonLoadStart() {
		mySeasonLoadRequestCounter++;
	}

	/**
	 * For example, two starts followed by two finishes dispatch onSeasonLoadFinish once, after the
	 * second finish. A finish without a matching start drives the counter below zero and throws,
	 * attaching the debug log buffer.
	 */
	public void notifyOnSeasonLoadFinish(Task2 task) {
		mySeasonLoadRequestCounter--;
		if (mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0, log...\n" + DebugLog.logBuffer);
		}
		if (mySeasonLoadRequestCounter == 0) {
			onSeasonLoadFinish.dispatch(null);
		}
	}

	public String getAssetsTextureDir() {
		return assetsDir;
	}

	public void contentLoadTaskStart(Task2 seasonLoadTask) {
		// The task joins the content watcher on the landscape's thread only.
		getThreadController().flush();
		myContentTask.add(seasonLoadTask);
	}

	public void dispatchHostEvent(LandscapeHostEvent e) {
		onHostEvent.dispatch(e);
	}
	
	public CompositeTask getContentTask() {
		return this.myContentTask;
	}
	
	public boolean isInitialised() {
		return myIsInitialised;
	}
	
	public static void addHouseSmokePart(LandscapePart owner, float x, float y, float size) {
		if (Landscape.DISABLE_SMOKE) return;
		HouseSmokePart p = new HouseSmokePart(size);
		p.setLocation(x, y);
		owner.add(p);
		return;
	}

	public void setClimateId(String climateId) {
		myClimateId = climateId;
	}

	public String getClimateId() {
		return myClimateId;
	}
	
	/**
	 * Returns null until requestHorseSource has built the source for that role; role must be 0 or
	 * 1.
	 */
	public HorseSource getHorseSource(int role) {
		return myHorseSources[role];
	}
	
	/**
	 * Three paths: a cached source is returned at once; a finished atlas task builds the source
	 * now; otherwise a one-shot listener waits for the task to finish, and the task is started if
	 * it isn't already running.
	 */
	public void requestHorseSource(final int role, final HorseSource.ReadyCallback callback) {
        if (myHorseSources[role] != null) {
            callback.onReady(myHorseSources[role]);
            return;
        }
		
        final TextureAtlasLoadTask task = myHorseAtlasTasks[role];
		if (task.isFinished()) {
			requestHorseSource(role, task, callback);
		}
		else {
			task.onFinishSignal.add(new EventListener<Event>() {

				@Override
				public void onEvent(Event event) {
					task.onFinishSignal.remove(this);
					requestHorseSource(role, task, callback);
				}
			});
			if (!task.isRunning()) {
				task.start();
			}
		}
	}

	/**
	 * A null atlas yields a null source. If the landscape was disposed in the meantime, the arrays
	 * are gone, so a failure is logged and null is passed on. Otherwise the built source is cached
	 * under its role before the callback runs.
	 */
	private void requestHorseSource(final int role, final TextureAtlasLoadTask textureAtlasTask, final HorseSource.ReadyCallback callback) {
		textureAtlasTask.handleChildError(textureAtlas -> {
			if (textureAtlas == null) {
				callback.onReady(null);
				return;
			}
			if (myHorseSources == null) {
				DebugLog.failWithMessage("myHorseSources is null");
				callback.onReady(null);
				return;
			}
			myHorseSources[role] = Horse.createHorseSource(role, textureAtlas);
			callback.onReady(myHorseSources[role]);
		});
	}

	public void specialEvent(String id) {
		this.myRootPart.specialEvent(id);
	}
	
	public final YoStage getHost() {
		return myYoStage;
	}
	
	public final LandscapeRootPart getRootPart() {
		return this.myRootPart;
	}
	
	/**
	 * The previous view leaves the root part and loses the resize listener. The new view is added
	 * unless the root part already holds it, and its size is copied into this actor. The view must
	 * not be null.
	 */
	public void setView(LandscapeView view) {
		if (myView == view) return;
		if (myView != null) {
			this.myRootPart.remove(myView);
			myView.onResize.remove(onViewResize);
		}
		if (myRootPart != view.getParent()) {
			this.myRootPart.add(view);
		}
		view.onResize.add(onViewResize);
		myView = view;
		myWidth = myView.getWidth();
		myHeight = myView.getHeight();
		onViewChange.dispatch(null);
	}

	public final LandscapeView getView() {
		return myView;
	}
	public final LandPart getLand() {
		return myView.getLand();
	}

	public final YoStageModel getStageModel() {
		return myYoStage.getModel();
	}


	public void setupVideoCapture(String path) {
	}

	public void setupScreenshot(String path) {
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * A visible child's distance is child.distance, unless pseudoZ is set, in which case it is
	 * pseudoZ divided by the view's pixels per meter. The object goes before the first visible
	 * child nearer than distance. For example, with children at 100, 50 and 10 and a distance of
	 * 30, the scan stops at index 2. Invisible children are passed over but still counted, and if
	 * no child is nearer, the object is appended at index n.
	 */
	public void nestAtDistance(DisplayObjectContainer container, DisplayObject object, float distance) {
		
		int n = container.getChildren().size();
		
		int index = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject child = container.getChildAt(i);
			if (child.isVisible()) {
				float d = child.distance;
				if (!Float.isNaN(child.pseudoZ)) {
					d = child.pseudoZ / myView.getPixelsPerMeter();
				}
				if (d < distance) break;
			}
			index++;
		}
		
		container.addChildAt(object, index);
	}

	public YoStage getYoStage() {
		return myYoStage;
	}
	protected void doStageModelChange(YoStageModelDelta d) {

	}
}
