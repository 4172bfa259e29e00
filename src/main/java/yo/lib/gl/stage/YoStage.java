/*
 * Builds the stage model and texture controller at construction and hooks the renderer's frame
 * signal. While the stage plays, each frame becomes a ticker tick of the elapsed milliseconds.
 * Landscapes live in a dedicated container: setLandscape detaches and removes the old one,
 * attaches the new one and pushes the play state, parallax and viewport into it. It then announces
 * the change and only afterwards disposes the old landscape. Play, parallax and HUD values are
 * kept on the stage, and each is either reapplied to every new landscape or invalidates the
 * current one.
 */
package yo.lib.gl.stage;

import android.content.Context;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.signal.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.Renderer;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

/**
 * The live scene: a landscape shown with the weather of a moment model. It owns the stage model
 * that turns the moment into light, air and thunder, and the textures the landscapes share. The
 * stage model's ticker ticks once a frame while the stage plays.
 */
public class YoStage extends Control {
	public Context activityContext;
	public TextFormat mediumFontStyle;
	public TextFormat smallFontStyle;
	/**
	 * True while the landscape shown is only previewed, not chosen.
	 */
	public boolean landscapePreview;
	/**
	 * Dispatched with a LandscapeChangeEvent after the landscape changed.
	 */
	public final Signal<Event> onLandscapeChange = new Signal<>();
	private final Renderer myRenderer;
	private final YoStageModel myModel;
	private final YoStageTextureController myTextureController;
	private final DisplayObjectContainer myLandscapeContainer = new DisplayObjectContainer();
	private Landscape myLandscape;
	/**
	 * The stage starts playing, and this value is handed to every landscape shown.
	 */
	private boolean myIsPlay = true;
	private boolean myIsParallaxEnabled = true;
	private float myParallaxRotationX = 0;
	private float myParallaxRotationY = 0;
	private int myHudDisclosureY = 0;
	/**
	 * -1 marks that no frame has been timed yet.
	 */
	private long myLastFrameMs = -1;

	private final EventListener<Event> onFrame = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			long now = System.currentTimeMillis();
			// The first frame after construction or a pause has no previous time and ticks 0 ms;
			// later frames tick the wall-clock gap, for example about 16 ms at 60 frames per
			// second.
			long delta = myLastFrameMs == -1 ? 0 : now - myLastFrameMs;
			myLastFrameMs = now;
			// While paused, the timestamp still advances but the ticker is not ticked.
			if (myIsPlay) myModel.ticker.tick(delta);
		}
	};

	public YoStage(MomentModel momentModel, Renderer renderer, SoundManager soundManager) {
		myRenderer = renderer;
		myModel = new YoStageModel(momentModel, soundManager);
		myTextureController = new YoStageTextureController(renderer);
		myLandscapeContainer.name = "landscapeContainer";
		addChild(myLandscapeContainer);
		renderer.onFrame.add(onFrame);
	}

	@Override
	protected void doInit() {
		// A stage whose owner did not ask for the shared images loads them itself.
		if (!myTextureController.isLoadRequested()) {
			myTextureController.requestLoadTask().start();
		}
	}

	/**
	 * The landscape is detached, unannounced, before the children, the landscape among them, are disposed.
	 */
	@Override
	protected void doBeforeChildrenDispose() {
		if (myLandscape != null) myLandscape.detach();
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doDispose() {
		// The frame listener is unhooked first, so no tick reaches the model while it and the
		// textures are being disposed below.
		myRenderer.onFrame.remove(onFrame);
		myTextureController.dispose();
		myModel.dispose();
		super.doDispose();
	}

	public YoStageModel getModel() {
		return myModel;
	}

	public YoStageModel getStageModel() {
		return myModel;
	}

	public Renderer getRenderer() {
		return myRenderer;
	}

	public YoStageTextureController getTextureController() {
		return myTextureController;
	}

	/**
	 * Null when the stage has no sound.
	 */
	public SoundPool getSoundPool() {
		SoundManager soundManager = myModel.soundManager;
		return soundManager == null ? null : soundManager.getSoundPool();
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public DisplayObjectContainer getLandscapeContainer() {
		return myLandscapeContainer;
	}

	/**
	 * Shows the landscape, which must be initialised for this stage; the previous landscape is
	 * detached and disposed. A null landscape leaves the stage empty.
	 */
	public void setLandscape(Landscape landscape) {
		Landscape oldLandscape = myLandscape;
		// Setting the same landscape again does nothing, so a landscape is never detached and
		// disposed while it is still shown.
		if (oldLandscape == landscape) return;
		if (oldLandscape != null) {
			oldLandscape.detach();
			myLandscapeContainer.removeChild(oldLandscape);
		}
		myLandscape = landscape;
		if (landscape != null) {
			myLandscapeContainer.addChild(landscape);
			// Attach comes after addChild, so the landscape is already in the display tree. Play,
			// parallax and viewport follow, so it starts in the stage's current state.
			landscape.attach(landscape.info);
			landscape.setPlay(myIsPlay);
			reflectParallax();
			layoutLandscape();
		}
		// The event goes out before disposal, so listeners can still read the old landscape's
		// info.
		onLandscapeChange.dispatch(new LandscapeChangeEvent(oldLandscape, landscape));
		if (oldLandscape != null) oldLandscape.dispose();
	}

	public void closeLandscape() {
		setLandscape(null);
	}

	/**
	 * Shows a landscape of only the sky, above an empty land.
	 */
	public void setStubLandscape() {
		LandscapeInfo info = new LandscapeInfo("stub");
		info.setManifest(new LandscapeManifest());
		Landscape landscape = new SkyLandscape();
		// Init must run before setLandscape, which attaches the landscape with its info.
		landscape.init(this, info);
		setLandscape(landscape);
	}

	@Override
	protected void doLayout() {
		layoutLandscape();
	}

	private void layoutLandscape() {
		if (myLandscape == null) return;
		// The stage size is truncated to whole pixels, so 720.6 by 1280.9 becomes 720 by 1280.
		myLandscape.setViewport((int) getWidth(), (int) getHeight());
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// The first frame after a pause does not count the pause.
		myLastFrameMs = -1;
		if (myLandscape != null) myLandscape.setPlay(value);
	}

	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		if (myLandscape != null) myLandscape.invalidate();
		reflectParallax();
	}

	/**
	 * The device's rotation, in radians, that moves near things of the landscape against far
	 * ones.
	 */
	public void setParallaxRotation(float x, float y) {
		myParallaxRotationX = x;
		myParallaxRotationY = y;
		reflectParallax();
	}

	private void reflectParallax() {
		// Nothing is pushed while there is no landscape or view; setLandscape applies the stored
		// rotation later.
		if (myLandscape == null || myLandscape.getView() == null) return;
		myLandscape.getView().setParallaxRotation(myParallaxRotationX, myParallaxRotationY);
	}

	/**
	 * The y, in stage pixels, below which the HUD covers the stage.
	 */
	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}

	public void setHudDisclosureY(int value) {
		if (myHudDisclosureY == value) return;
		myHudDisclosureY = value;
		if (myLandscape != null) myLandscape.invalidate();
	}
}
