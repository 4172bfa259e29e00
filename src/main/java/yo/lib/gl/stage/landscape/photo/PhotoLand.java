/*
 * Loads a landscape photo with optional depth, parallax and mask data, builds a rotated sprite
 * from it, and shows it with a light tint and an optional fade-in. Each load runs through a
 * PhotoLoadTask, started either by the preload task or on attach. The task's finish callback
 * installs the textures, sprite, content container, horizon level and vector scale. A GL context
 * restore drops the content and reloads it at once, or on the next attach if the part is detached.
 * Tint and alpha changes all go through updateLight, and parallax settings come from the
 * manifest's parallax info, with debug overrides taking precedence.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.task.ProgressTask;
import rs.lib.texture.Renderer;
import rs.lib.texture.Texture;

import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PhotoLand extends LandPart {
	private static final String LOG_TAG = "PhotoLand";
	private DisplayObject myContent;
	private PhotoLoadTask myPhotoLoadTask;
	private Texture myPhotoTexture;
	private Texture myDepthTexture;
	private Texture myParallaxTexture;
	/**
	 * Mask bitmap taken from the load task; it is recycled, not disposed, in disposeContent.
	 */
	private Bitmap myMaskBitmap8;
	private PhotoSprite myPhotoSprite;
	/**
	 * Replaced in updateLight by the array the content hands out, so the identity made here only
	 * serves until the first light update.
	 */
	private float[] colorTransform = ColorTransform.instance.createIdentity();
	private Point2 myRotationShift = new Point2();
	private LandscapeStubOfSky myLandscapeStub;
	private Timer myFadeInTimer;
	/**
	 * Alpha in the range 0..1 that updateLight multiplies into the tint; fadeIn and onFadeTick
	 * drive it.
	 */
	private float myContentAlpha = 1;
	private boolean myIsParallaxEnabled;
	private Point2 myTempPoint = new Point2();
	/**
	 * Debug overrides: -1, NaN and null each mean no override, so the manifest value is used.
	 */
	private int myDebugParallaxQuality = -1;
	private float myDebugParallaxFocus = Float.NaN;
	private Point2 myDebugParallaxRadius = null;
	/**
	 * Set when a GL context restore arrives while detached, so the next doAttach reloads instead
	 * of re-adding stale content.
	 */
	private boolean myGlContextRestorePending = false;

	public PhotoLand(String id) {
		super(id);
	}

	@Override
	protected Task2 doCreatePreloadTask () {
		CompositeTask preloadTask = new CompositeTask();
		preloadTask.setName("PhotoLand.preloadTask");
		PhotoLandscape landData = (PhotoLandscape)myLandscape;
		// A preload needs the manifest, because the finish callback reads rotation, horizon and
		// parallax info from it.
		if (!landData.isManifestLoaded()) {
		  throw new IllegalStateException("Manifest is not loaded yet");
		}
		// Kept in the field so that doDetach can cancel it and doAttach does not start a second
		// load.
		myPhotoLoadTask = createPhotoLoadTask();
		preloadTask.add(myPhotoLoadTask);
		return new ProgressTask(2000, preloadTask);
	}

	@Override
	protected void doDispose() {
		Renderer renderer = getYoStage().getRenderer();
		// Checked first so that disposing a part that never started does not remove an
		// unregistered listener.
		if (renderer.glContextEvent.contains(this.onGlContextRestored)) {
			renderer.glContextEvent.remove(this.onGlContextRestored);
		}
		if (myContent != null) {
			disposeContent();
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
	}

	@Override
	protected void doStart() {
		Renderer renderer = getYoStage().getRenderer();
		renderer.glContextEvent.add(this.onGlContextRestored);
	}
	
	private EventListener<Event> onGlContextRestored = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (myIsAttached) {
				reloadContent();
			}
			else {
				myGlContextRestorePending = true;
			}
		}
	};

	@Override
	protected void doAttach() {
		super.doAttach();

		boolean debug = DebugFlags.enabled;

		// A pending restore wins over re-adding content, because reloadContent discards the old
		// content and the finish callback adds the new content.
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadContent();
			return;
		}

		// Content built earlier is only re-added and re-lit; otherwise a load starts unless one is
		// already running, for example from preload.
		if (myContent != null) {
			getContentContainer().addChild(myContent);
			updateLight();
		}
		else {
			if (myPhotoLoadTask == null) {
				myPhotoLoadTask = createPhotoLoadTask();
				myPhotoLoadTask.start();
			}
		}
	}

	@Override
	protected void doDetach () {
		// Nulling the field lets the next doAttach start a fresh load.
		if (myPhotoLoadTask == null) return;
		myPhotoLoadTask.cancel();
		myPhotoLoadTask = null;
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}
	
	@Override
	protected void doReflectParallax() {
		if (myContent == null) return;
		
		LandscapeView landscapeView = getLandscapeView();
		Point2 radius = getLandscapeView().getLandParallaxRadiusVector();
		
		// Parallax needs both the stage-wide flag and this part's own flag.
		boolean isParallax = getYoStage().isParallaxEnabled() && myIsParallaxEnabled;
		
		if (isParallax) {
			float scale = getVectorScale();
			Point2 parallaxVector = landscapeView.getLandParallaxVector();
			
			// The offset is scaled by the distance factor and the vector scale, and its y is
			// negated; for a vector of (2, 3), scale 1.5 and m 0.5, the offset is (1.5, -2.25).
			float m = landscapeView.findParallaxFactorAtDistance(myParallaxDistance);
			float px = 0;
			float py = 0;
			if (parallaxVector != null) {
				px = parallaxVector.getX() * scale * m;
				py = -parallaxVector.getY() * scale * m;
			}
			myPhotoSprite.setParallaxOffset(px, py);
			float rx = radius.getX() * scale * m;
			float ry = radius.getY() * scale * m;
			myPhotoSprite.setParallaxRadius(rx, ry);
		}
		else {
			// Zero radius and offset leave the photo static.
			myPhotoSprite.setParallaxRadius(0, 0);
			myPhotoSprite.setParallaxOffset(0, 0);
		}
	}

	private void reloadContent() {
		// Old content and its textures are freed before the new load, and a load still running is
		// cancelled so its result is not installed.
		if (myContent != null) {
			disposeContent();
		}
		
		if (myPhotoLoadTask != null) {
			myPhotoLoadTask.cancel();
		}
		myPhotoLoadTask = createPhotoLoadTask();
		myPhotoLoadTask.start();
	}

	private void disposeContent() {
		if (myContent == null) {
			throw new IllegalStateException("myContent is null");
		}
		// The fade timer is stopped and unhooked so that no further ticks change alpha or dispose
		// the stub after this point.
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.getEventDispatcher().remove(this.onFadeTick);
			myFadeInTimer = null;
		}

		if (myLandscapeStub != null) {
			detachLandscapeStub();
		}

		// The content is removed from its parent before dispose so that the container holds no
		// disposed child.
		if (myContent.parent != null) {
			myContent.parent.removeChild(myContent);
		}
		myContent.dispose();
		myContent = null;

		if (myPhotoTexture != null) {
			myPhotoTexture.dispose();
			myPhotoTexture = null;
		}

		if (myMaskBitmap8 != null) {
			myMaskBitmap8.recycle();
			myMaskBitmap8 = null;
		}

		if (myDepthTexture != null) {
			myDepthTexture.dispose();
			myDepthTexture = null;
		}

		if (myParallaxTexture != null) {
			myParallaxTexture.dispose();
			myParallaxTexture = null;
		}

	}

	private void detachLandscapeStub() {
		if (myLandscapeStub == null) {
			throw new IllegalStateException("myLandscapeStub is null");
		}
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}

	/**
	 * When the landscape does not play (animation is off), the photo appears at full alpha at once
	 * and any stub is removed. Otherwise alpha starts at 0 and the timer raises it.
	 */
	public void fadeIn () {
		if (!myLandscape.isPlay()) {
			if (myLandscapeStub != null) {
				detachLandscapeStub();
			}
			myContentAlpha = 1;
			updateLight();
		}
		else {
			myContentAlpha = 0;
			updateLight();
			// Each tick adds delay/600 to alpha; with a delay of 16, alpha reaches about 0.987
			// after 37 ticks and passes 1 on the 38th tick, where it is clamped.
			myFadeInTimer = new Timer(16);
			myFadeInTimer.getEventDispatcher().add(this.onFadeTick);
			myFadeInTimer.start();

			// The sky stub fills the area below the horizon until the photo has faded in
			myLandscapeStub = new LandscapeStubOfSky(getLandscapeView());
			// The stub starts one vector-scale unit above the horizon and its height is measured
			// from the horizon, so it overlaps the horizon edge.
			float y = getSkyHorizonLevel() - 1 * getVectorScale();
			myLandscapeStub.setY(y);
			myLandscapeStub.setWidth(getWidth());
			myLandscapeStub.setHeight(getHeight() - getSkyHorizonLevel());
			// Index 0 puts the stub behind the photo content.
			getContentContainer().addChildAt(myLandscapeStub, 0);
		}
	}

	private PhotoLoadTask createPhotoLoadTask() {
		PhotoLandscapeView lv = (PhotoLandscapeView)getLandscapeView();
		PhotoLoadTask task = new PhotoLoadTask(lv);
		task.onStartSignal.add(this.onPhotoLoadStart);
		// Only one finish callback is held, which onPhotoLoadFinish clears again.
		task.onFinishCallback = this.onPhotoLoadFinish;
		return task;
	}

	private EventListener<Event> onFadeTick = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			myContentAlpha += myFadeInTimer.getDelay() / 600f;
			if (myContentAlpha > 1) {
				myContentAlpha = 1;
				myFadeInTimer.stop();
				myFadeInTimer.getEventDispatcher().remove(this);
				myFadeInTimer = null;

				if (myLandscapeStub != null) {
					myLandscapeStub.dispose();
					myLandscapeStub = null;
				}
			}
			updateLight();
		}
	};
	
	private EventListener<Event> onPhotoLoadStart = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The start event is the async task itself; the landscape is told about the wrapped
			// target task.
			AsyncTask2 task = (AsyncTask2)e;
			Task2 targetTask = task.getTargetTask();
			myLandscape.contentLoadTaskStart(targetTask);
		}
	};
	
	private Task2.OnFinishCallback onPhotoLoadFinish = new Task2.OnFinishCallback() {
		@Override
		public void onFinish(AsyncTask2 task2) {
			if (myPhotoLoadTask == null) {
				DebugLog.logSevere("myPhotoLoadTask is null, id=" + getLandscape().info.getId());
			}
			// Listeners are unhooked and the field is cleared before the success check, so a
			// failed or cancelled load leaves no task behind and doAttach can start another one.
			myPhotoLoadTask.onStartSignal.remove(onPhotoLoadStart);
			myPhotoLoadTask.onFinishCallback = null;
			PhotoLoadTask task = myPhotoLoadTask;
			myPhotoLoadTask = null;
			if (!task.isSuccess()) {
				return;
			}
			// A result that arrives after dispose is logged with the attach and cancel state and
			// then dropped.
			if (myIsDisposed) {
				Crashlytics.setBool("attached", isAttached());
				Crashlytics.setBool("cancelled", task.isCancelled());
				Crashlytics.logException(new IllegalStateException("PhotoLand is already disposed"));
				return;
			}
			// From here this part owns the textures and the mask, and disposeContent frees them.
			myPhotoTexture = task.getTexture();
			myMaskBitmap8 = task.getMaskBitmap8();
			myDepthTexture = task.getDepthTexture();
			Texture depthTexture = myDepthTexture;
			myParallaxTexture = task.getParallaxTexture();
			Texture parallaxTexture = myParallaxTexture;
			DepthInfo depthInfo = getLandscapeView().getInfo().getManifest().getDepthInfo();
			
			PhotoSprite sprite = new PhotoSprite(
				getYoStage().getRenderer(),
				stageModel,
				depthInfo,
				myPhotoTexture,
				myDepthTexture,
				myParallaxTexture
			);
			myPhotoSprite = sprite;
			int quality = findQuality();
			myPhotoSprite.setParallaxQuality(quality);
			float focus = findFocus();
			myPhotoSprite.setParallaxFocus(focus);
			// This must follow the sprite assignment, because the radius computation returns early
			// while myPhotoSprite is null.
			updateLandscapeParallaxRadius();

			DisplayObjectContainer content = new DisplayObjectContainer();
			content.name = "land.content";
			myContent = content;
			content.addChild(sprite);
			LandscapeViewInfo info = getLandscapeView().getInfo();
			LandscapeViewManifest manifest = info.getManifest();
			int facing = manifest.getRotation();
			// The check passes multiples such as 450 or -90, but those still reach the default
			// branch and throw.
			if (facing % 90 != 0) throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + facing);
			// The shift depends on the texture size; for an 800x600 texture, 90 gives (600, 0) and
			// 180 gives (800, 600).
			switch (facing) {
				case 0:
					myRotationShift.setX(0);
					myRotationShift.setY(0);
					break;
				case 90:
					myRotationShift.setX(myPhotoTexture.getHeight());
					myRotationShift.setY(0);
					break;
				case 180:
					myRotationShift.setX(myPhotoTexture.getWidth());
					myRotationShift.setY(myPhotoTexture.getHeight());
					break;
				case 270:
					myRotationShift.setX(0);
					myRotationShift.setY(myPhotoTexture.getWidth());
					break;
				case 360:
					myRotationShift.setX(0);
					myRotationShift.setY(0);
					break;
				default:
					throw new RuntimeException("Unexpected rotation value=" + facing);
			}
			// Degrees become radians, so 90 gives π/2.
			double facingRadians = Math.PI * facing / 180;

			myContent.setRotation((float)facingRadians);
			
			// The part's size is the texture's unrotated width and height.
			setSize(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());

			float scale = task.scale;
			
			manifest = info.getManifest();
			
			// The manifest horizon is scaled and truncated; 501 at scale 0.5 gives 250.
			setSkyHorizonLevel((int)(manifest.getHorizonLevel() * scale));

			LandscapeView lv = getLandscapeView();
			
			lv.setVectorScale(scale);
			
			lv.setWantSky(manifest.wantSky());
			lv.setReadyToTransform(true);
			
			// When detached, the content is kept but not added; doAttach adds it later because
			// myContent is non-null.
			if (!myIsAttached) {
				return;
			}

			getContentContainer().addChild(myContent);

			myLandscape.invalidate();
			getYoStage().invalidate();
			fadeIn();
		}
	};

	private void updateLight() {
		if (myContent == null) {
			return;
		}
		LandscapeView landData = getLandscapeView();
		// At night the multiply color is white, so the ambient light does not tint the photo.
		boolean isNight = landData.getInfo().isNight();

		int landscapeColor = stageModel.light.getAmbientLightColor();

		if (isNight) {
			landscapeColor = 0xffffff;
		}

		// The content's own array is edited and then applied; alpha goes in as the multiplier's
		// alpha.
		this.colorTransform = myContent.requestColorTransform();
		ColorTransform.instance.setMultiplyColor(this.colorTransform, landscapeColor, myContentAlpha);

		myContent.applyColorTransform();
	}

	@Override
	public void setScale (float s) {
		super.setScale(s);
	}

	private ParallaxInfo getParallaxInfo() {
		return getLandscapeView().getInfo().getManifest().getParallaxInfo();
	}

	public void setDebugParallaxQuality(int debugParallaxQuality) {
		if (myDebugParallaxQuality == debugParallaxQuality) return;
		myDebugParallaxQuality = debugParallaxQuality;
		updateParallaxQuality();
	}

	public void setDebugParallaxFocus(float debugParallaxFocus) {
		if (myDebugParallaxFocus == debugParallaxFocus) return;
		myDebugParallaxFocus = debugParallaxFocus;
		updateFocus();
	}

	private void updateParallaxQuality() {
		if (myPhotoSprite == null)	return;
		int quality = findQuality();
		myPhotoSprite.setParallaxQuality(quality);
	}

	private void updateFocus() {
		if (myPhotoSprite == null) return;
		float focus = findFocus();
		// A NaN focus from the manifest becomes 0 here; the first setup in onPhotoLoadFinish
		// passes focus through without this check.
		if (Float.isNaN(focus)) {
			focus = 0;
		}
		myPhotoSprite.setParallaxFocus(focus);
	}

	private int findQuality() {
		ParallaxInfo parallaxInfo = getParallaxInfo();
		// Stays -1 when there is no parallax info and no debug override.
		int quality = -1;
		if (parallaxInfo != null) {
			quality = parallaxInfo.getQuality();
		}
		if (myDebugParallaxQuality != -1) {
			quality = myDebugParallaxQuality;
		}
		return quality;
	}

	private float findFocus() {
		ParallaxInfo parallaxInfo = getParallaxInfo();
		float focus = 0;
		if (parallaxInfo != null) {
			focus = parallaxInfo.getFocus();
		}
		if (!Float.isNaN(myDebugParallaxFocus)) {
			focus = myDebugParallaxFocus;
		}
		return focus;
	}

	private void updateLandscapeParallaxRadius() {
		findLandscapeParallaxRadiusVector(myTempPoint);
		getLandscapeView().setLandParallaxRadiusVector(myTempPoint.getX(), myTempPoint.getY());
		doReflectParallax();
	}

	private void findLandscapeParallaxRadiusVector(Point2 p) {
		// Without a sprite, p is left unchanged, so the caller passes on whatever values the point
		// already held.
		if (myPhotoSprite == null) {
			return;
		}
		float scale = getVectorScale();
		// For a texture width of 2000 and scale 2, pixScale is 1000 × 0.05 = 50; a radius factor
		// of (1, 0.5) then gives (50, 25).
		float pixScale = myPhotoTexture.getWidth() / scale;
		pixScale *= 0.05f;
		float rx = 0;
		float ry = 0;
		ParallaxInfo parallaxInfo = getParallaxInfo();
		if (parallaxInfo != null) {
			Point2 radiusFactor = parallaxInfo.getRadiusFactor();
			rx = pixScale * radiusFactor.getX();
			ry = pixScale * radiusFactor.getY();
		}
		// A debug radius replaces the manifest factor but still uses the same pixel scale.
		if (myDebugParallaxRadius != null) {
			rx = pixScale * myDebugParallaxRadius.getX();
			ry = pixScale * myDebugParallaxRadius.getY();
		}
		p.setX(rx);
		p.setY(ry);
	}

	public void setParallaxEnabled (boolean flag) {
		// Nothing happens when the flag is unchanged, so repeated calls do not re-run
		// doReflectParallax.
		if (myIsParallaxEnabled == flag) return;
		myIsParallaxEnabled = flag;
		doReflectParallax();
	}

	public void setDebugParallaxRadius (Point2 debugParallaxRadius) {
		if (debugParallaxRadius == null) {
			myDebugParallaxRadius = null;
		}
		else {
			// The values are copied into this part's own point, so later changes to the caller's
			// point do not affect the override.
			if (myDebugParallaxRadius == null) {
				myDebugParallaxRadius = new Point2();
			}
			myDebugParallaxRadius.setX(debugParallaxRadius.getX());
			myDebugParallaxRadius.setY(debugParallaxRadius.getY());
		}
		updateLandscapeParallaxRadius();
	}

	public PhotoSprite getPhotoSprite () {
		return myPhotoSprite;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	/**
	 * True only while installed content has a parallax texture; disposeContent clears it.
	 */
	public boolean haveParallaxTexture () {
		return myParallaxTexture != null;
	}
	
	/**
	 * True from the successful finish of a load until disposeContent.
	 */
	public boolean isContentInstalled() {
		return myContent != null;
	}
}
